/*
 * Keeps one client's session facts in user_info, which is added to the running ServerStatus's
 * user_list so the server lists the session. verify_user checks credentials against the settings'
 * users and keeps the matching user for SG. For remote admin, the input loop queues each command
 * read on branevik.commands and keeps method_return items. The output loop, run alongside, writes
 * those items back once they are complete; the two loops share the static list.
 */
package branevik.server;

import branevik.handlers.Common;

import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.net.Socket;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

/**
 * One client session: its user_info in the server's user_list, its login and, for remote admin,
 * the command streams.
 */
public class ServerSession{
    // method_return items that came in through remote admin, until a session writes them back
    static Vector remote_admin_items=new Vector();
    public Properties user_info=new Properties();
    Properties user=null;

    public ServerSession(Socket sock, int user_number, String user_ip, int user_port, String listen_ip, String listen_ip_port, Properties server_item, Properties linked_server){
        // The user and port_remote values both start as the client's address, and user_name stays
        // empty until verify_user succeeds.
        user_info.put("user_number", ""+user_number);
        user_info.put("user_name", "");
        user_info.put("user_ip", user_ip);
        user_info.put("user_port", ""+user_port);
        user_info.put("port_remote_ip", user_ip);
        user_info.put("port_remote_port", ""+user_port);
        user_info.put("listen_ip", listen_ip);
        user_info.put("listen_ip_port", listen_ip_port);
        ((Vector)ServerStatus.thisObj.server_info.get("user_list")).addElement(user_info);
    }

    public String uiSG(String key){
        return user_info.getProperty(key, "");
    }

    public int uiIG(String key){
        // A missing key gives an empty string from uiSG, which makes parseInt throw
        // NumberFormatException.
        return Integer.parseInt(uiSG(key));
    }

    public void uiPUT(String key, Object val){
        user_info.put(key, val);
    }

    /**
     * Checks the name and password against the settings' users and keeps the user found.
     */
    public boolean verify_user(String name, String pass){
        // The first user whose name matches and whose stored password equals encode_pass(pass)
        // wins. On failure, user and user_name keep their previous values.
        Vector users=(Vector)ServerStatus.server_settings.get("users");
        for(int x=0; x<users.size(); x++){
            Properties u=(Properties)users.elementAt(x);
            if(u.getProperty("user_name", "").equals(name) && u.getProperty("password", "").equals(Common.encode_pass(pass))){
                user=u;
                uiPUT("user_name", name);
                return true;
            }
        }
        return false;
    }

    /**
     * A value of the logged in user, such as site or home.
     */
    public String SG(String key){
        // Before a successful login, every key gives an empty string.
        return user==null?"":user.getProperty(key, "");
    }

    /**
     * Puts each command read on the command queue until the stream ends.
     */
    public void do_remote_admin_input(InputStream in){
        try{
            ObjectInputStream ois=new ObjectInputStream(in);
            while(true){
                // Each object read must be a Properties. Any other type ends the loop with a
                // ClassCastException, just as the end of the stream ends it with an EOFException.
                Properties command=(Properties)ois.readObject();
                Object data=command.get("data");
                // A method_return item is also kept for the output loop, which sends it back once
                // it is marked complete. The command itself still goes on the queue, which must
                // already be a Vector in the system properties.
                if(data instanceof Properties && ((Properties)data).getProperty("type", "").equals("method_return"))
                    remote_admin_items.addElement(data);
                ((Vector)System.getProperties().get("branevik.commands")).addElement(command);
            }
        }catch(Exception e){
            Common.debug(2, "Remote admin input ended:"+e);
        }
    }

    /**
     * Every 100 ms writes back each completed item, without the values that can't be serialized,
     * until writing fails.
     */
    public void do_remote_admin_output(OutputStream out){
        try{
            ObjectOutputStream oos=new ObjectOutputStream(out);
            while(true){
                // remote_admin_items is static, so whichever session's output loop finds an item
                // complete first writes it. x-- after a removal keeps the index on the element
                // that moved into the freed slot.
                for(int x=0; x<remote_admin_items.size(); x++){
                    Properties item=(Properties)remote_admin_items.elementAt(x);
                    // An item with no complete key counts as not complete and waits for a later
                    // pass.
                    if(item.getProperty("complete", "false").equals("false"))
                        continue;
                    Properties reply=new Properties();
                    Enumeration keys=item.keys();
                    while(keys.hasMoreElements()){
                        Object key=keys.nextElement();
                        // Values that are not Serializable are left out so writeObject does not
                        // throw NotSerializableException.
                        if(item.get(key) instanceof Serializable)
                            reply.put(key, item.get(key));
                    }
                    oos.writeObject(reply);
                    remote_admin_items.removeElementAt(x--);
                }
                // a reset marker every time, so a client that has gone is found by the failed write
                oos.reset();
                oos.flush();
                // Completed items are written within about 100 ms.
                Thread.sleep(100);
            }
        }catch(Exception e){
            Common.debug(2, "Remote admin output ended:"+e);
        }
    }
}
