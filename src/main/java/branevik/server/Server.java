/*
 * Opens a listening socket on one server item's ip and port and accepts connections on its own
 * thread until the socket closes. Each connection gets a Properties holding the socket, both
 * addresses and a running user number. That Properties goes, with this Server and the local SSH
 * port, to a new SSHSocket on a fresh thread. stop closes the socket, which makes accept throw and
 * ends the loop.
 */
package branevik.server;

import branevik.handlers.Common;
import branevik.server.ssh.SSHSocket;
import branevik.server.ssh.ServerSessionSSH;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Properties;

/**
 * The listener of one server item. Each accepted connection goes to an SSHSocket on a thread of
 * its own; SSHSocket counts connected_users down when the connection ends.
 */
public class Server implements Runnable{
    /**
     * Raised under this object's lock on each accept, so a decrement must take the same lock to
     * keep the count right.
     */
    public int connected_users=0;
    public Properties server_item=null;
    public Thread thread=null;
    ServerSocket ss=null;
    int localSSHPort=0;
    /**
     * Only the accept thread changes it, so sessions get 1, 2, 3 and onward without a lock.
     */
    int user_number=0;

    public Server(Properties server_item) throws Exception{
        this.server_item=server_item;
        // Read once, when the listener is made, and passed to every session.
        localSSHPort=ServerSessionSSH.getPort();
        ss=new ServerSocket(Integer.parseInt(server_item.getProperty("port")), 1000, InetAddress.getByName(server_item.getProperty("ip", "0.0.0.0")));
        thread=new Thread(this, "Server:"+server_item.getProperty("ip", "0.0.0.0")+":"+server_item.getProperty("port"));
        thread.start();
    }

    public void run(){
        Common.debug(0, "Listening on "+ss.getLocalSocketAddress());
        while(!ss.isClosed()){
            try{
                Socket sock=ss.accept();
                synchronized(this){
                    connected_users++;
                }
                final Properties p=new Properties();
                p.put("socket", sock);
                p.put("server_item", server_item);
                // linked_server is the same item as server_item.
                p.put("linked_server", server_item);
                p.put("user_number", ""+(++user_number));
                p.put("user_ip", sock.getInetAddress().getHostAddress());
                p.put("user_port", ""+sock.getPort());
                p.put("listen_ip", sock.getLocalAddress().getHostAddress());
                p.put("listen_ip_port", ""+sock.getLocalPort());
                final Server server=this;
                new Thread(new Runnable(){
                    public void run(){
                        new SSHSocket(server, p, localSSHPort);
                    }
                }, "Session:"+p.getProperty("user_ip")+":"+p.getProperty("user_port")).start();
            }catch(Exception e){
                // After stop, accept throws because the socket is closed; that is the normal end
                // and is not logged.
                if(!ss.isClosed())
                    Common.debug(1, e);
            }
        }
        Common.debug(0, "Stopped listening on "+ss.getLocalSocketAddress());
    }

    public void stop() throws Exception{
        ss.close();
    }
}
