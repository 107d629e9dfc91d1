/*
 * Decides whether an accepted client connection is a remote admin channel or should be relayed to
 * a local SSH server. The constructor does all the work: it waits briefly, peeks at the buffered
 * first bytes and stops if checkRemoteAdmin claims the connection; otherwise it rewinds, connects
 * to the loopback port and copies bytes both ways. The shared Properties p is made to point at
 * this wrapper, registered under the outbound local port, and cleared once the constructor ends,
 * when the server's user count is also lowered.
 */
package branevik.server.ssh;

import branevik.handlers.Common;
import branevik.server.Server;
import branevik.server.ServerSession;
import branevik.server.ServerStatus;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Properties;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public class SSHSocket extends Socket{
	Socket sockIn = null;
	Properties p = null;
	Socket sockOut = new Socket();
	public SSHSocket(Server server, Properties p, int localSSHPort) {
		this.p = p;
		// The original socket is read from p before its "socket" entry is replaced by this
		// wrapper, so a close() reached through p closes both sockets.
		this.sockIn = (Socket)p.get("socket");
		p.put("socket", this);
		try{
			// available() only reports bytes that have already arrived, so the pause gives the
			// client time to send its first bytes; a client that sends nothing goes straight to
			// the relay.
			Thread.sleep(200);
			BufferedInputStream bis = new BufferedInputStream(sockIn.getInputStream());
			// The mark lets reset() rewind the up to 20 bytes checkRemoteAdmin consumed, so the
			// SSH server sees the stream from its start.
			bis.mark(2000);
			if(bis.available()>0 && checkRemoteAdmin(bis)){
				return;
			}
			// not a remote admin connection, so relay the stream to the local SSH server
			bis.reset();
			sockOut.connect(new InetSocketAddress("127.0.0.1",localSSHPort));
			ServerSessionSSH.connectionLookup.put(sockOut.getLocalPort()+"", p);
			Properties server_item = (Properties)p.get("server_item");
			// The timeout is configured in seconds, so the default of 300 becomes 300000 ms on
			// both sockets.
			sockIn.setSoTimeout(Integer.parseInt(server_item.getProperty("ssh_session_timeout", "300"))*1000);
			sockOut.setSoTimeout(Integer.parseInt(server_item.getProperty("ssh_session_timeout", "300"))*1000);
			Common.streamCopier(bis, sockOut.getOutputStream());
			Common.streamCopier(sockOut.getInputStream(), sockIn.getOutputStream(),false);
		}catch(Exception e){
			Common.debug(1, e);
		}finally{
			// Runs after the relay starts, after the admin path returns and after an exception,
			// and the guard keeps connected_users from going below zero.
			p.clear();
			synchronized(server){
				if(server.connected_users > 0)
					server.connected_users--;
			}
		}
	}
	public void close() throws IOException{
		sockIn.close();
		sockOut.close();
	}
	
	/**
	 * Returns true whenever the header matched, even after a refused login, and false otherwise so
	 * the caller rewinds and relays.
	 */
	public boolean checkRemoteAdmin(BufferedInputStream bis) throws Exception{
		byte b[] = new byte[20];
		int bytesRead = bis.read(b);
		if(bytesRead>0){
			String s = new String(b,0,bytesRead);
			if(s.startsWith("CRUSH_REMOTE_ADMIN_")){
				Common.debug(0, "Received SFTP remote admin header:"+s);
				ServerSession thisSession = new ServerSession(sockIn, Integer.parseInt(p.getProperty("user_number")), p.getProperty("user_ip"), Integer.parseInt(p.getProperty("user_port")), p.getProperty("listen_ip"), p.getProperty("listen_ip_port"), (Properties)p.get("server_item"), (Properties)p.get("linked_server"));
				// A trailing O selects the output direction; any other ending selects input.
				boolean output = s.endsWith("O");

				SSLSocketFactory factory = (new Common().getSSLContext("builtin", "builtin", "branevik", "branevik", "TLS", false, true).getSocketFactory());
                // TLS is layered over the existing socket with this side acting as client, and
                // autoClose true closes the plain socket along with the TLS one.
                SSLSocket ss2 = (SSLSocket)factory.createSocket(sockIn, thisSession.uiSG("port_remote_ip"), thisSession.uiIG("port_remote_port"), true); 
                ss2.setUseClientMode(true);
                ss2.startHandshake();
                byte [] lenBytes = new byte[4];
                ss2.getInputStream().read(lenBytes);
                // The credentials are preceded by a four-byte decimal length that trim() tolerates
                // padding in, e.g. "  12" followed by "admin:secret".
                int len = Integer.parseInt(new String(lenBytes).trim());
                byte [] b2 = new byte[len];
                ss2.getInputStream().read(b2);
                String user_pass = new String(b2);
                // Splits at the first colon, so the password may itself contain colons; with no
                // colon substring throws and the constructor's catch ends the connection.
                String userName = user_pass.substring(0, user_pass.indexOf(":"));
                String userPass = user_pass.substring(user_pass.indexOf(":")+1);
                Common.debug(0, "Attempting SFTP remote admin login for username:"+userName);
				// attempt to login the user using pass
				if(thisSession.verify_user(userName, userPass)){
					Common.debug(0, "SFTP remote admin login credentials OK for user:"+userName);
					// only users with CONNECT or USER_ADMIN rights get the remote admin stream
					if(thisSession.SG("site").indexOf("(CONNECT)")>=0 || thisSession.SG("site").indexOf("(USER_ADMIN)")>=0){
						Common.debug(0, "Remote admin starting up for user:"+userName);
						if(output)
							thisSession.do_remote_admin_output(ss2.getOutputStream());
						else
							thisSession.do_remote_admin_input(ss2.getInputStream());
						thisSession.uiPUT("user_name", userName);
						// remove the session from the active user list
						ServerStatus.thisObj.remove_user(thisSession.user_info);
						return true;
					}else{
						Common.debug(0, "Remote admin access denied for user:"+userName);
					}
				}else{
					Common.debug(0, "Remote admin login failed for user:"+userName);
				}
				ServerStatus.thisObj.remove_user(thisSession.user_info);
				sockIn.close();
				// a refused login ends the connection; it is not relayed
				return true;
			}
		}
		return false;
	}
}
