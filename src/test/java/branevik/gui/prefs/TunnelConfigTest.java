/*
 * Drives the tunnel settings panel through its own action methods and listeners, reading its inner
 * fields by reflection. start() writes a settings file with XMLEncoder and loads it through
 * ServerStatus, so the preferences window opens with those tunnels and saving writes back to that
 * same file. type() stands in for a keystroke by setting the text and calling each key listener.
 * The Enterprise check appears as a modal dialog, so that test types from a second thread and
 * finds the dialog by its title.
 */
package branevik.gui.prefs;

import static org.junit.Assert.*;

import branevik.BraneVik;
import branevik.server.ServerStatus;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.KeyListener;
import java.beans.XMLEncoder;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Properties;
import java.util.Vector;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JTextField;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The tunnel panel in the preferences window the server opens.
 */
public class TunnelConfigTest{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    static Properties tunnel(String name, String type, String reverse){
        Properties p = new Properties();
        p.put("name", name);
        p.put("tunnelType", type);
        p.put("reverse", reverse);
        p.put("destIp", name+".host");
        p.put("destPort", "80");
        p.put("localPort", "8080");
        return p;
    }

    File start(Properties... tunnels) throws Exception{
        Vector v = new Vector();
        for(Properties t : tunnels)
            v.addElement(t);
        Properties s = new Properties();
        s.put("server_list", new Vector());
        s.put("tunnels", v);
        File f = tmp.newFile("prefs.XML");
        XMLEncoder e = new XMLEncoder(new FileOutputStream(f));
        e.writeObject(s);
        e.close();
        // Constructing ServerStatus with the path loads this file. The instance is not kept,
        // because the tests read the static server_settings it fills.
        new ServerStatus(f.getPath());
        return f;
    }

    /**
     * Depth-first search that returns the first component of the type. A match inside a nested
     * container is searched twice, once to test for it and once to return it.
     */
    static <T> T find(Container c, Class<T> type){
        for(Component x : c.getComponents()){
            if(type.isInstance(x))
                return (T)x;
            if(x instanceof Container && find((Container)x, type) != null)
                return find((Container)x, type);
        }
        return null;
    }

    static Object get(TunnelConfig tc, String name) throws Exception{
        java.lang.reflect.Field f = TunnelConfig.class.getDeclaredField(name);
        f.setAccessible(true);
        // setAccessible lets the tests reach the panel's widgets and list even where those fields
        // are not public.
        return f.get(tc);
    }

    static JTextField field(TunnelConfig tc, String name) throws Exception{
        return (JTextField)get(tc, name);
    }

    static void select(TunnelConfig tc, int index) throws Exception{
        ((javax.swing.JList)get(tc, "tunnelList")).setSelectedIndex(index);
    }

    static void type(JTextField field, String text){
        field.setText(text);
        // Setting text fires no key event, so each listener is called by hand with a null event.
        for(KeyListener l : field.getKeyListeners())
            l.keyReleased(null);
    }

    @Test
    public void editsAreSavedToTheSettingsFile() throws Exception{
        File prefs = start(tunnel("a", "HTTP", "false"));
        JFrame frame = BraneVik.openPrefs();
        TunnelConfig tc = find(frame.getContentPane(), TunnelConfig.class);
        // The new tunnel goes in at index 1, after tunnel a, and selecting it loads it into the
        // fields.
        tc.tunnel_add_actionPerformed(null);
        select(tc, 1);
        type(field(tc, "tunnelName"), "b");
        type(field(tc, "tunnelDestinationHost"), "example.org");
        // Copy duplicates the edited tunnel b, and removing index 0 then drops a, which leaves [b,
        // b].
        tc.tunnel_copy_actionPerformed(null);
        select(tc, 0);
        tc.tunnel_remove_actionPerformed(null);
        assertEquals("[b, b]", tc.tunnels_model.toString());
        ((AbstractButton)frame.getContentPane().getComponent(1)).doClick();
        frame.dispose();
        // The click on content-pane component 1 saves, and the write can land after doClick
        // returns. This loop polls up to 50 times, 100 ms apart, until the edited host appears in
        // the file.
        for(int x=0; x<50 && !new String(Files.readAllBytes(prefs.toPath())).contains("example.org"); x++)
            Thread.sleep(100);
        // Reloading the file checks what was saved: two tunnels, the second holding the typed
        // host.
        new ServerStatus(prefs.getPath());
        Vector tunnels = (Vector)ServerStatus.server_settings.get("tunnels");
        assertEquals(2, tunnels.size());
        assertEquals("example.org", ((Properties)tunnels.elementAt(1)).getProperty("destIp"));
    }

    @Test
    public void moreThanOneChannelNeedsEnterprise() throws Exception{
        start();
        // Built directly, without the window, on the empty tunnel list that start() loaded.
        final TunnelConfig tc = new TunnelConfig();
        tc.tunnel_add_actionPerformed(null);
        select(tc, 0);
        // Setting 1 first gives a known stored value to compare with once the 4 is refused.
        type(field(tc, "channelsInMax"), "1");
        final JTextField in = field(tc, "channelsInMax");
        // The refusal dialog is modal and blocks the thread that types, so typing 4 runs on its
        // own thread while this one looks for the dialog.
        Thread typist = new Thread(){
            public void run(){
                type(in, "4");
            }
        };
        typist.start();
        JDialog dialog = null;
        // Polls up to 100 times, 100 ms apart, for a showing dialog titled Sorry!. If none
        // appears, dialog stays null and the next line throws.
        for(int x=0; x<100 && dialog == null; x++){
            Thread.sleep(100);
            for(Window w : Window.getWindows())
                if(w instanceof JDialog && w.isShowing() && ((JDialog)w).getTitle().equals("Sorry!"))
                    dialog = (JDialog)w;
        }
        assertTrue(find(dialog.getContentPane(), JOptionPane.class).getMessage().toString().startsWith("Multiple channels are only available for Enterprise"));
        dialog.dispose();
        typist.join();
        // After the refusal the stored value is still 1, not 4.
        assertEquals("1", ((Properties)tc.tunnels.elementAt(0)).getProperty("channelsInMax"));
    }

    @Test
    public void selectionLoadsTheTunnel() throws Exception{
        Properties settings = new Properties();
        Vector v = new Vector();
        v.addElement(tunnel("ssh", "SSH", "true"));
        v.addElement(tunnel("web", "HTTP", "false"));
        settings.put("tunnels", v);
        TunnelConfig tc = new TunnelConfig();
        // setPrefs takes the tunnels vector directly; no file or window is involved.
        tc.setPrefs(settings);
        select(tc, 0);
        assertEquals("ssh.host", field(tc, "tunnelDestinationHost").getText());
        Component serverPanel = (Component)get(tc, "tunnelServerPanel");
        // The server panel is hidden for the reverse SSH tunnel and shown for the forward HTTP
        // one.
        assertFalse(serverPanel.isVisible());
        select(tc, 1);
        assertEquals("8080", field(tc, "tunnelLocalServerPort").getText());
        assertTrue(serverPanel.isVisible());
        // getPrefs writes the panel's tunnels back into settings, and the first one still has type
        // SSH after both tunnels were selected.
        tc.getPrefs(settings);
        assertEquals("SSH", ((Properties)((Vector)settings.get("tunnels")).elementAt(0)).getProperty("tunnelType"));
    }
}
