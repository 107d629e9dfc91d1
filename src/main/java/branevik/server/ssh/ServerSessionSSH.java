package branevik.server.ssh;

import branevik.handlers.Common;
import branevik.server.ServerSession;
import branevik.server.ServerStatus;

import java.net.InetSocketAddress;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.Properties;

import org.apache.sshd.common.AttributeRepository.AttributeKey;
import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.common.session.Session;
import org.apache.sshd.common.session.SessionListener;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.auth.password.PasswordAuthenticator;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;

/**
 * The embedded SSH server that SSHSocket relays SFTP connections to, on 127.0.0.1 and a free
 * port. connectionLookup holds, by the relay's local port, the connection it relays.
 */
public class ServerSessionSSH{
    /**
     * Keys are port numbers as decimal strings, for example "50123". Values hold the relayed
     * socket plus the user and listener details that ServerSession needs.
     */
    public static Properties connectionLookup=new Properties();
    static final AttributeKey<ServerSession> SESSION=new AttributeKey<ServerSession>();
    /**
     * Stays null until the first getPort, and getPort's lock guards its creation.
     */
    static SshServer sshd=null;

    /**
     * Synchronized so two first calls build only one server. Every later call returns the port
     * already bound.
     */
    public static synchronized int getPort() throws Exception{
        if(sshd!=null)
            return sshd.getPort();
        final VirtualFileSystemFactory homes=new VirtualFileSystemFactory();
        sshd=SshServer.setUpDefaultServer();
        sshd.setHost("127.0.0.1");
        // Port 0 lets the system choose a free port, which sshd.getPort reports after start.
        sshd.setPort(0);
        // The host key is generated into ssh_host_key on first use and read back on later starts.
        sshd.setKeyPairProvider(new SimpleGeneratorHostKeyProvider(Paths.get("ssh_host_key")));
        // Each user's file root is the home folder set when that user logs in.
        sshd.setFileSystemFactory(homes);
        sshd.setSubsystemFactories(Collections.singletonList(new SftpSubsystemFactory()));
        // password logins only: no keys from the authorized_keys of the account running the server
        sshd.setPublickeyAuthenticator(null);
        sshd.setPasswordAuthenticator(new PasswordAuthenticator(){
            public boolean authenticate(String username, String password, org.apache.sshd.server.session.ServerSession session){
                // Kept on the session, so a second password attempt on the same connection reuses
                // the same ServerSession.
                ServerSession thisSession=session.getAttribute(SESSION);
                if(thisSession==null){
                    Properties p=(Properties)connectionLookup.get(((InetSocketAddress)session.getClientAddress()).getPort()+"");
                    // A connection the relay never registered is refused.
                    if(p==null || p.get("socket")==null)
                        return false;
                    thisSession=new ServerSession((java.net.Socket)p.get("socket"), Integer.parseInt(p.getProperty("user_number")), p.getProperty("user_ip"), Integer.parseInt(p.getProperty("user_port")), p.getProperty("listen_ip"), p.getProperty("listen_ip_port"), (Properties)p.get("server_item"), (Properties)p.get("linked_server"));
                    session.setAttribute(SESSION, thisSession);
                }
                if(!thisSession.verify_user(username, password)){
                    Common.debug(0, "SFTP login failed for user:"+username);
                    return false;
                }
                // Set at every successful login, from that user's "home" setting.
                homes.setUserHomeDir(username, Paths.get(thisSession.SG("home")));
                Common.debug(0, "SFTP login for user:"+username);
                return true;
            }
        });
        sshd.addSessionListener(new SessionListener(){
            public void sessionClosed(Session session){
                // The remote port is the same key the authenticator used, so the entry goes away
                // with the session.
                connectionLookup.remove(((InetSocketAddress)session.getIoSession().getRemoteAddress()).getPort()+"");
                // Only sessions that reached the authenticator carry a ServerSession.
                if(session.getAttribute(SESSION)!=null)
                    ServerStatus.thisObj.remove_user(session.getAttribute(SESSION).user_info);
            }
        });
        sshd.start();
        return sshd.getPort();
    }
}
