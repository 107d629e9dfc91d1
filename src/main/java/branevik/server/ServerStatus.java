package branevik.server;

import CrushTask.Start;

import branevik.handlers.Common;

import java.beans.XMLDecoder;
import java.beans.XMLEncoder;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Date;
import java.util.Properties;
import java.util.Vector;

/**
 * The running server: its settings, the command processor that serves CrushController, and the
 * listeners of the settings' server items.
 */
public class ServerStatus{
    /**
     * Set by the constructor so code that only knows the class, such as the SSH session listener,
     * can reach remove_user. A later construction replaces it.
     */
    public static ServerStatus thisObj=null;
    /**
     * Static and replaced wholesale when the constructor loads or creates settings, so SG always
     * reads the current table.
     */
    public static Properties server_settings=new Properties();
    /**
     * Runtime state that save never writes. user_list holds the logged-in users' entries.
     */
    public Properties server_info=new Properties();
    public Common common_code=new Common();
    public PreviewWorker preview=new PreviewWorker();
    String settings_file=null;
    /**
     * The command queue. Other code adds to it through the system property, and the processor
     * thread removes index 0, so commands run one at a time in arrival order.
     */
    Vector commands=new Vector();
    /**
     * The running Server objects. Each is tied to its Properties in server_list by identity, not
     * by equal contents.
     */
    Vector servers=new Vector();

    /**
     * Properties.getProperty yields null for non-String values, so keys such as "server_list" that
     * hold a Vector give "" here, as missing keys do.
     */
    public static String SG(String key){
        return server_settings.getProperty(key, "");
    }

    public ServerStatus(String settings_file) throws Exception{
        // Assigned first, so it is already set while the servers below start.
        thisObj=this;
        this.settings_file=settings_file;
        // Published before the processor thread starts, so commands queued early are not lost.
        System.getProperties().put("branevik.commands", commands);
        server_info.put("user_list", new Vector());
        if(new File(settings_file).exists()){
            // The file must hold the single Properties object that save wrote. Any other root
            // object fails the cast.
            XMLDecoder d=new XMLDecoder(new FileInputStream(settings_file));
            server_settings=(Properties)d.readObject();
            d.close();
        }else{
            // A first run creates one SFTP item and empty users, tunnels and schedules, then saves
            // at once so later starts read the file.
            server_settings=new Properties();
            Vector server_list=new Vector();
            server_list.addElement(newServerItem("127.0.0.1", "2222", "SFTP"));
            server_settings.put("server_list", server_list);
            server_settings.put("users", new Vector());
            server_settings.put("tunnels", new Vector());
            server_settings.put("schedules", new Vector());
            save();
        }
        // Polls every 100 ms while the queue is empty. A command that throws is logged at level 1
        // and the loop moves on to the next one.
        new Thread(new Runnable(){
            public void run(){
                while(true){
                    try{
                        if(commands.size()==0)
                            Thread.sleep(100);
                        else
                            process((Properties)commands.remove(0));
                    }catch(Exception e){
                        Common.debug(1, e);
                    }
                }
            }
        }, "Command processor").start();
        // A server that fails to start is logged and left out of servers. Its item stays in
        // server_list, so a later "start" action can try again.
        Vector server_list=(Vector)server_settings.get("server_list");
        for(int x=0; x<server_list.size(); x++){
            try{
                servers.addElement(new Server((Properties)server_list.elementAt(x)));
            }catch(Exception e){
                Common.debug(0, "Could not start server "+server_list.elementAt(x)+":"+e);
            }
        }
    }

    Properties newServerItem(String ip, String port, String protocol){
        Properties server_item=new Properties();
        server_item.put("ip", ip);
        server_item.put("port", port);
        server_item.put("protocol", protocol);
        // Values are kept as strings because everything else reads them with getProperty.
        server_item.put("ssh_session_timeout", "300");
        return server_item;
    }

    /**
     * Writes all of server_settings, including edits made by doServerAction, which are not saved
     * until this runs.
     */
    public void save() throws Exception{
        XMLEncoder e=new XMLEncoder(new FileOutputStream(settings_file));
        e.writeObject(server_settings);
        e.close();
    }

    /**
     * Removes the first entry equal to user_info. Properties compare by contents, not identity.
     */
    public void remove_user(Properties user_info){
        ((Vector)server_info.get("user_list")).removeElement(user_info);
    }

    void process(Properties command) throws Exception{
        String name=command.getProperty("name", "");
        // Answers go into the caller's data object. When the command has no data Properties, a
        // fresh one is used, and its answers are not visible to the sender.
        Properties data=command.get("data") instanceof Properties?(Properties)command.get("data"):new Properties();
        if(name.equals("getServerInfoAndSettings")){
            // The live tables are handed over, not copies.
            data.put("server_info", server_info);
            data.put("server_settings", server_settings);
        }else if(name.equals("save_server_settings")){
            save();
        }else if(name.equals("encodePass")){
            data.put("encryptedPassword", Common.encode_pass(data.getProperty("password", "")));
        }else if(name.equals("doServerAction")){
            // Only this command reports its failure in "error". The other commands' exceptions
            // reach the processor thread's log instead.
            try{
                doServerAction(data);
            }catch(Exception e){
                data.put("error", e.toString());
            }
        }else if(name.equals("runSchedule")){
            runSchedule(data);
        }else{
            Common.debug(0, "Unknown command:"+name);
        }
        // Set last, after the answers are in place, so a sender waiting for "complete" finds them
        // filled.
        if(data.getProperty("type", "").equals("method_return"))
            data.put("complete", "true");
    }

    void doServerAction(Properties data) throws Exception{
        String ip=data.getProperty("ip", "0.0.0.0");
        String port=data.getProperty("port", "");
        String protocol=data.getProperty("protocol", "");
        String action=data.getProperty("action", "");
        if(!protocol.equalsIgnoreCase("SFTP"))
            throw new Exception("Unknown protocol:"+protocol);
        Vector server_list=(Vector)server_settings.get("server_list");
        Properties server_item=null;
        // With duplicate items the last match wins.
        for(int x=0; x<server_list.size(); x++){
            Properties p=(Properties)server_list.elementAt(x);
            if(p.getProperty("ip", "").equals(ip) && p.getProperty("port", "").equals(port) && p.getProperty("protocol", "").equalsIgnoreCase(protocol))
                server_item=p;
        }
        // "create" adds an item only when none matches. On an existing item it just returns that
        // item, and the new item is in memory until save_server_settings runs.
        if(action.equals("create") && server_item==null){
            server_item=newServerItem(ip, port, protocol);
            server_list.addElement(server_item);
        }
        if(server_item==null)
            throw new Exception("No server "+ip+":"+port+" "+protocol);
        Server server=null;
        // Matched with ==, so the Server must hold the very item found in server_list.
        for(int x=0; x<servers.size(); x++){
            if(((Server)servers.elementAt(x)).server_item==server_item)
                server=(Server)servers.elementAt(x);
        }
        if(action.equals("create") || action.equals("query")){
            data.put("server_item", server_item);
        }else if(action.equals("start")){
            // "start" on a running server reuses it rather than opening a second listener.
            if(server==null){
                server=new Server(server_item);
                servers.addElement(server);
            }
            data.put("thread", server.thread);
        }else if(action.equals("stop") || action.equals("delete")){
            if(server!=null){
                server.stop();
                servers.removeElement(server);
                data.put("thread", server.thread);
            }
            if(action.equals("delete"))
                server_list.removeElement(server_item);
        }else{
            throw new Exception("Unknown action:"+action);
        }
    }

    /**
     * Each schedule runs on its own thread named after scheduleName. doTasks starts from empty
     * state, and any exception is only logged.
     */
    void runSchedule(final Properties schedule){
        new Thread(new Runnable(){
            public void run(){
                try{
                    new Start().doTasks(0, (Vector)schedule.get("tasks"), new Properties(), new Vector(), new Properties(), new Vector(), new Date());
                }catch(Exception e){
                    Common.debug(1, e);
                }
            }
        }, "Job:"+schedule.getProperty("scheduleName", "")).start();
    }
}
