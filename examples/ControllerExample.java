/*
 * Writes an empty settings file (empty server, user, tunnel and schedule lists) with XMLEncoder
 * into a temporary folder, starts the server in this process from it, and then drives it through
 * CrushController. It creates, queries, starts, stops and deletes an SFTP listener on a free port,
 * runs a two-task copy job, and rewrites the settings with savePrefs. ServerStatus is built before
 * the controller, so the server is running before any controller call. Results that appear later
 * are awaited by polling, not by a signal.
 */
import branevik.CrushController;
import branevik.server.ServerStatus;

import java.beans.XMLEncoder;
import java.io.File;
import java.io.FileOutputStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Properties;
import java.util.Vector;

/**
 * Starts the server in this process from a settings file in a temporary folder and makes each
 * CrushController call, printing what comes back.
 * Run from the project folder: java -cp target/branevik.jar examples/ControllerExample.java
 */
public class ControllerExample{
    /**
     * Builds Properties from alternating key and value arguments; an odd count makes kv[x+1] read
     * past the end and throw.
     */
    static Properties props(Object... kv){
        Properties p=new Properties();
        for(int x=0; x<kv.length; x+=2)
            p.put(kv[x], kv[x+1]);
        return p;
    }

    public static void main(String[] args) throws Exception{
        File dir=Files.createTempDirectory("branevik-example").toFile();
        File settings=new File(dir, "prefs.XML");
        // Each list starts as an empty Vector, the type the server reads them as;
        // ServerSession.verify_user, for one, casts users to Vector.
        Properties s=props("server_list", new Vector(), "users", new Vector(), "tunnels", new Vector(), "schedules", new Vector());
        XMLEncoder e=new XMLEncoder(new FileOutputStream(settings));
        e.writeObject(s);
        e.close();
        new ServerStatus(settings.getPath());

        CrushController c=new CrushController();
        System.out.println("getServerInfo: "+c.getServerInfo());
        System.out.println("getServerSettings: "+c.getServerSettings());
        System.out.println("encodePass(secret): "+c.encodePass("secret"));
        // Binding port 0 lets the system pick a free port, and the socket is closed at once so
        // createServer can bind that port.
        ServerSocket free=new ServerSocket(0);
        int port=free.getLocalPort();
        free.close();
        System.out.println("createServer: "+c.createServer("127.0.0.1", port, "SFTP"));
        System.out.println("queryServer: "+c.queryServer("127.0.0.1", port, "SFTP"));
        System.out.println("startServer: "+c.startServer("127.0.0.1", port, "SFTP"));
        System.out.println("stopServer: "+c.stopServer("127.0.0.1", port, "SFTP"));
        System.out.println("deleteServer: "+c.deleteServer("127.0.0.1", port, "SFTP"));
        // The query after the delete is wrapped because it may throw; its message is printed
        // instead.
        try{
            c.queryServer("127.0.0.1", port, "SFTP");
        }catch(Exception ex){
            System.out.println("queryServer after delete: "+ex.getMessage());
        }

        File in=new File(dir, "in");
        File out=new File(dir, "out");
        in.mkdirs();
        out.mkdirs();
        Files.write(new File(in, "a.txt").toPath(), "first file".getBytes());
        Files.write(new File(in, "b.txt").toPath(), "second file".getBytes());
        Vector tasks=new Vector();
        // The Find task's new items become the Copy task's items, since Start.doTasks hands each
        // task's newItems on to the next task.
        tasks.addElement(props("type", "Find", "name", "find", "findUrl", "file://"+in+"/", "depth", "1", "changing", "false"));
        tasks.addElement(props("type", "Copy", "name", "copy", "destPath", out+"/{name}", "preserveModifiedDate", "false", "changed", "0", "changedTimeout", "0"));
        c.runTask(props("scheduleName", "example copy", "tasks", tasks));
        // Polls up to 100 times at 100 ms, about 10 seconds, until out holds both files.
        for(int x=0; x<100 && out.list().length<2; x++)
            Thread.sleep(100);
        System.out.println("runTask: "+out+" now holds "+java.util.Arrays.toString(out.list()));

        // The one-second sleep lets a rewrite show up even where modification times have
        // one-second steps; the loop then polls about 10 seconds for lastModified to change.
        long before=settings.lastModified();
        Thread.sleep(1000);
        c.savePrefs();
        for(int x=0; x<100 && settings.lastModified()==before; x++)
            Thread.sleep(100);
        System.out.println("savePrefs: "+settings+" written, "+settings.length()+" bytes");
        // Ends the process, which the server's own threads would otherwise keep running.
        System.exit(0);
    }
}
