/*
 * Starts one server from a settings file for the whole class and reaches it the way clients do:
 * CrushController calls, a task run, an SFTP session through Apache MINA SSHD, and a remote-admin
 * socket. start() picks a free port and creates a home folder holding hello.txt. It defines two
 * users, admin with site (CONNECT) and guest with an empty site, and loading the file brings the
 * SFTP listener up. The tests share that server and the static user list, so each test waits for
 * its sessions to end before it finishes.
 */
package branevik.server;

import static org.junit.Assert.*;

import CrushTask.Start;

import branevik.CrushController;
import branevik.handlers.Common;

import java.beans.XMLEncoder;
import java.io.*;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Date;
import java.util.Properties;
import java.util.Vector;
import java.util.concurrent.Callable;

import javax.net.ssl.SSLSocket;

import org.apache.sshd.client.SshClient;
import org.apache.sshd.client.session.ClientSession;
import org.apache.sshd.sftp.client.SftpClient;
import org.apache.sshd.sftp.client.SftpClientFactory;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The server as its users reach it: CrushController calls, a schedule, SFTP and remote admin
 * through a started listener, and the licence.
 */
public class ServerTest{
    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Port of the SFTP listener in the settings file, chosen once by start().
     */
    static int port;
    static File settings, home;
    static CrushController c = new CrushController();

    static Properties props(Object... kv){
        Properties p = new Properties();
        // Arguments alternate key and value; an odd count fails on kv[x+1].
        for(int x=0; x<kv.length; x+=2)
            p.put(kv[x], kv[x+1]);
        return p;
    }

    static Vector vector(Object... o){
        Vector v = new Vector();
        for(Object x : o)
            v.addElement(x);
        return v;
    }

    static int freePort() throws Exception{
        // Binding to port 0 lets the system choose a free port, and the socket is closed at once
        // so the server under test can bind that port.
        ServerSocket ss = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        ss.close();
        return ss.getLocalPort();
    }

    static void waitFor(Callable<Boolean> c) throws Exception{
        // Polls up to 100 times, 100 ms apart, then asserts once more so a timeout fails on the
        // condition's last value.
        for(int x=0; x<100 && !c.call(); x++)
            Thread.sleep(100);
        assertTrue(c.call());
    }

    static void fails(String msg, Callable c){
        try{
            c.call();
            fail("no error");
        }catch(Exception e){
            // fail() throws an AssertionError, which is not an Exception, so a call that succeeds
            // still fails the test. A prefix of "" matches any message, including a null one,
            // which becomes the text null.
            assertTrue(e.toString(), (""+e.getMessage()).startsWith(msg));
        }
    }

    static Vector users(){
        return (Vector)ServerStatus.thisObj.server_info.get("user_list");
    }

    @BeforeClass
    public static void start() throws Exception{
        port = freePort();
        home = tmp.newFolder("home");
        Files.write(new File(home, "hello.txt").toPath(), "hello".getBytes());
        Properties s = props("server_list", vector(props("ip", "127.0.0.1", "port", ""+port, "protocol", "SFTP")),
                "users", vector(props("user_name", "admin", "password", Common.encode_pass("pw"), "site", "(CONNECT)", "home", home.getPath()),
                        props("user_name", "guest", "password", Common.encode_pass("pw"), "site", "", "home", home.getPath())),
                "schedules", new Vector());
        settings = tmp.newFile("prefs.XML");
        XMLEncoder e = new XMLEncoder(new FileOutputStream(settings));
        e.writeObject(s);
        e.close();
        // Loading the settings starts the listener in server_list, the one sftpThroughRelay and
        // admin() connect to.
        new ServerStatus(settings.getPath());
    }

    @Test
    public void controllerCalls() throws Exception{
        assertSame(users(), c.getServerInfo().get("user_list"));
        assertSame(ServerStatus.server_settings, c.getServerSettings());
        assertEquals("SHA256:MMlS+rEiw/l1nwKm2Vw3WLJGtP7iOZV7LU/uRuJhcMQ=", c.encodePass("pw"));
        int p = freePort();
        // Server entries are keyed by ip, port and protocol. create returns the entry that query
        // then finds, start returns the listener thread, and stop returns that same thread.
        Properties item = c.createServer("127.0.0.1", p, "SFTP");
        assertSame(item, c.queryServer("127.0.0.1", p, "SFTP"));
        Thread t = c.startServer("127.0.0.1", p, "SFTP");
        // A real connection shows the listener accepts before it is stopped.
        new Socket("127.0.0.1", p).close();
        assertSame(t, c.stopServer("127.0.0.1", p, "SFTP"));
        t.join(5000);
        assertFalse(t.isAlive());
        c.deleteServer("127.0.0.1", p, "SFTP");
        // After delete the entry is gone, so query fails with a message beginning query failed.
        fails("query failed.", () -> c.queryServer("127.0.0.1", p, "SFTP"));
        fails("create failed.", () -> c.createServer("127.0.0.1", p, "FTP"));
        // A socket held open on the port lets createServer succeed, but startServer fails because
        // the port is already bound.
        try(ServerSocket busy = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))){
            c.createServer("127.0.0.1", busy.getLocalPort(), "SFTP");
            fails("start failed.", () -> c.startServer("127.0.0.1", busy.getLocalPort(), "SFTP"));
        }
        assertEquals("0.0.0.0", c.createServer(null, p, "SFTP").getProperty("ip"));
        c.savePrefs();
        waitFor(() -> new String(Files.readAllBytes(settings.toPath())).contains("0.0.0.0"));
    }

    @Test
    public void runTaskCopiesFiles() throws Exception{
        File in = tmp.newFolder("in");
        Files.write(new File(in, "a.txt").toPath(), "aaa".getBytes());
        String out = tmp.newFolder("out")+"/";
        // A two-step job: Find lists the in folder one level deep, and Copy sends each found item
        // to out, with {name} in destPath filled in for each item.
        c.runTask(props("scheduleName", "copy", "tasks", vector(
                props("type", "Find", "findUrl", "file://"+in+"/", "depth", "1", "changing", "false"),
                props("type", "Copy", "destPath", out+"{name}", "preserveModifiedDate", "false", "changed", "0", "changedTimeout", "0"))));
        // The copied file is awaited by polling rather than taken as done when runTask returns.
        waitFor(() -> new File(out, "a.txt").exists());
    }

    @Test
    public void sftpThroughRelay() throws Exception{
        // The SFTP listener from the settings file is the first entry in servers.
        Server server = (Server)ServerStatus.thisObj.servers.elementAt(0);
        SshClient client = SshClient.setUpDefaultClient();
        client.start();
        try(ClientSession s = client.connect("admin", "127.0.0.1", port).verify(10000).getSession()){
            s.addPasswordIdentity("pw");
            s.auth().verify(10000);
            // After login the server counts one connected user and lists admin in user_list.
            assertEquals(1, server.connected_users);
            assertTrue(users().toString().contains("user_name=admin"));
            try(SftpClient sftp = SftpClientFactory.instance().createSftpClient(s)){
                try(OutputStream out = sftp.write("up.txt")){
                    out.write("up".getBytes());
                }
                Vector names = new Vector();
                for(SftpClient.DirEntry d : sftp.readDir("/"))
                    names.addElement(d.getFilename());
                // Listing / shows admin's home folder: the file start() wrote and the one just
                // uploaded.
                assertTrue(names.toString(), names.contains("hello.txt") && names.contains("up.txt"));
                ByteArrayOutputStream got = new ByteArrayOutputStream();
                Common.copyStreams(sftp.read("hello.txt"), got, true, false);
                assertEquals("hello", got.toString());
            }
        }
        // The upload is on disk under home, so the session's / is the user's home folder.
        assertEquals("up", new String(Files.readAllBytes(new File(home, "up.txt").toPath())));
        try(ClientSession s = client.connect("admin", "127.0.0.1", port).verify(10000).getSession()){
            s.addPasswordIdentity("wrong");
            // A wrong password makes auth throw, and any message is accepted.
            fails("", () -> s.auth().verify(10000));
        }
        client.stop();
        // Stopping the client closes its sessions. This waits for the counter and user list to
        // empty, then for the shared sshd in ServerSessionSSH to report no active sessions, so
        // later tests start with none.
        waitFor(() -> server.connected_users==0 && users().isEmpty());
        java.lang.reflect.Field sshd = branevik.server.ssh.ServerSessionSSH.class.getDeclaredField("sshd");
        sshd.setAccessible(true);
        waitFor(() -> ((org.apache.sshd.server.SshServer)sshd.get(null)).getActiveSessions().isEmpty());
    }

    static SSLSocket admin(String type, String userPass) throws Exception{
        Socket raw = new Socket("127.0.0.1", port);
        raw.getOutputStream().write(("CRUSH_REMOTE_ADMIN_"+type).getBytes());
        SSLSocket s = (SSLSocket)new Common().getSSLContext("builtin", "builtin", "branevik", "branevik", "TLS", false, true)
                .getSocketFactory().createSocket(raw, "127.0.0.1", port, true);
        s.setUseClientMode(false);
        s.setSoTimeout(10000);
        s.startHandshake();
        s.getOutputStream().write((String.format("%04d", userPass.length())+userPass).getBytes());
        return s;
    }

    @Test
    public void remoteAdmin() throws Exception{
        try(SSLSocket o = admin("O", "admin:pw"); SSLSocket i = admin("I", "admin:pw")){
            ObjectOutputStream out = new ObjectOutputStream(i.getOutputStream());
            out.writeObject(props("type", "method", "name", "getServerInfoAndSettings",
                    "data", props("id", "1", "type", "method_return", "complete", "false")));
            out.flush();
            Properties back = (Properties)new ObjectInputStream(o.getInputStream()).readObject();
            assertEquals("true", back.getProperty("complete"));
            assertTrue(((Properties)back.get("server_settings")).get("users") instanceof Vector);
        }
        // A wrong password, and guest with the right password but an empty site, both leave a
        // channel on which opening an object stream fails.
        for(String userPass : new String[]{"admin:wrong", "guest:pw"}){
            try(SSLSocket o = admin("O", userPass)){
                fails("", () -> new ObjectInputStream(o.getInputStream()));
            }
        }
        waitFor(() -> users().isEmpty());
    }

    @Test
    public void licenceRefusesJump() throws Exception{
        // With this registration a Jump task ends with status error and an error naming
        // Enterprise, read from the tracker as soon as doTasks returns.
        ServerStatus.server_settings.put("registration_code", "ANY-CODE");
        new Common().register("name", "email", "ANY-CODE");
        Properties tracker = new Properties();
        new Start().doTasks(0, vector(props("type", "Jump", "name", "jump")), tracker, new Vector(), new Properties(), new Vector(), new Date());
        assertEquals("error", tracker.getProperty("status"));
        assertTrue(tracker.getProperty("error"), tracker.getProperty("error").contains("Enterprise"));
    }
}
