/*
 * Turns calls into command records added to a shared Vector kept in the JVM system properties
 * under "branevik.commands", for another part of the program to process. Each waiting call builds
 * a request Properties with a timestamped id, type "method_return" and complete "false", queues it
 * through addCommand, then polls every 100 ms with no timeout until the processor changes
 * complete, and reads its result from that same object. savePrefs and runTask queue their command
 * without waiting.
 */
package branevik;

import java.util.Date;
import java.util.Properties;
import java.util.Vector;

public class CrushController
{
    public CrushController(){
    }

    /**
     * Sends the same getServerInfoAndSettings command as getServerSettings and keeps only the
     * server_info entry, returning null if the processor stored none.
     */
    public Properties getServerInfo() throws Exception{
        Properties cmdItem=new Properties();
        cmdItem.put("id", new Date().getTime()+":"+makeBoundary());
        cmdItem.put("type", "method_return");
        cmdItem.put("complete", "false");
        addCommand("getServerInfoAndSettings", cmdItem);
        while(cmdItem.getProperty("complete", "false").equals("false")){
            try{Thread.sleep(100);}catch(Exception e){}
        }
        return (Properties)cmdItem.get("server_info");
    }

    public Properties getServerSettings() throws Exception{
        Properties cmdItem=new Properties();
        cmdItem.put("id", new Date().getTime()+":"+makeBoundary());
        cmdItem.put("type", "method_return");
        cmdItem.put("complete", "false");
        addCommand("getServerInfoAndSettings", cmdItem);
        while(cmdItem.getProperty("complete", "false").equals("false")){
            try{Thread.sleep(100);}catch(Exception e){}
        }
        return (Properties)cmdItem.get("server_settings");
    }

    public void savePrefs() throws Exception{
        addCommand("save_server_settings", null);
    }

    /**
     * The raw password travels inside the request object, and "" comes back when the processor
     * completes the request without setting encryptedPassword.
     */
    public String encodePass(String raw){
        Properties cmdItem=new Properties();
        cmdItem.put("id", new Date().getTime()+":"+makeBoundary());
        cmdItem.put("type", "method_return");
        cmdItem.put("complete", "false");
        cmdItem.put("password", raw);
        addCommand("encodePass", cmdItem);
        while(cmdItem.getProperty("complete", "false").equals("false")){
            try{Thread.sleep(100);}catch(Exception e){}
        }
        return cmdItem.getProperty("encryptedPassword", "");
    }

    public Properties createServer(String ip, int port, String protocol) throws Exception{
        return (Properties)doServerAction(ip, port, protocol, "create");
    }

    public Properties queryServer(String ip, int port, String protocol) throws Exception{
        return (Properties)doServerAction(ip, port, protocol, "query");
    }

    /**
     * Delete, start and stop return the Thread stored under "thread", while create and query
     * return the "server_item" Properties, so these casts depend on doServerAction choosing its
     * result by action name.
     */
    public Thread deleteServer(String ip, int port, String protocol) throws Exception{
        return (Thread)doServerAction(ip, port, protocol, "delete");
    }

    public Thread startServer(String ip, int port, String protocol) throws Exception{
        return (Thread)doServerAction(ip, port, protocol, "start");
    }

    public Thread stopServer(String ip, int port, String protocol) throws Exception{
        return (Thread)doServerAction(ip, port, protocol, "stop");
    }

    /**
     * taskProps itself becomes the command data, and the call returns at once with no id or
     * completion wait.
     */
    public void runTask(Properties taskProps) throws Exception{
        addCommand("runSchedule", taskProps);
    }

    private Object doServerAction(String ip, int port, String protocol, String action) throws Exception{
        Properties cmdItem=new Properties();
        cmdItem.put("id", new Date().getTime()+":"+makeBoundary());
        cmdItem.put("type", "method_return");
        cmdItem.put("complete", "false");
        // ip is left out when null, while port is always stored as text, e.g. 21 becomes "21".
        if(ip!=null)
            cmdItem.put("ip", ip);
        cmdItem.put("port", ""+port);
        cmdItem.put("protocol", protocol);
        cmdItem.put("action", action);
        addCommand("doServerAction", cmdItem);
        // poll until the command processor marks the request complete
        while(cmdItem.getProperty("complete", "false").equals("false")){
            try{Thread.sleep(100);}catch(Exception e){}
        }
        // A non-empty error set by the processor becomes an exception whose message is the action,
        // "failed." and the error text.
        if(!cmdItem.getProperty("error", "").equals(""))
            throw new Exception(action+" failed."+cmdItem.getProperty("error", ""));
        if(action.equals("create") || action.equals("query"))
            return cmdItem.get("server_item");
        else
            return cmdItem.get("thread");
    }

    // queues a command for the server's command processor
    private Properties addCommand(String command, Object data){
        // The Vector must already be in the system properties, or commands is null and addElement
        // throws. Callers keep their reference to data, which is how results reach them.
        Vector commands=(Vector)System.getProperties().get("branevik.commands");
        Properties commandItem=new Properties();
        commandItem.put("type", "method");
        commandItem.put("name", command);
        if(data!=null)
            commandItem.put("data", data);
        commands.addElement(commandItem);
        return commandItem;
    }

    /**
     * Picks 11 characters from the pattern with Math.random. Appended to the millisecond time,
     * this makes request ids unlikely to collide.
     */
    private String makeBoundary() {
        String pattern = "1234567890abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ";
        String randomString = "";
        for(int x=0;x<11;x++) {
            randomString += pattern.charAt((int)(Math.random() * (pattern.length() - 1)));
        }
        return randomString;
    }

}
