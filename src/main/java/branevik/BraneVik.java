/*
 * Starts the server from the settings file named by the first argument, or prefs.XML, then opens a
 * Swing window for the tunnel settings when a display is available. The window edits the
 * Properties the controller returned. Save passes those same Properties back to the panel and then
 * asks the controller to write the settings file.
 */
package branevik;

import branevik.gui.prefs.TunnelConfig;
import branevik.handlers.Common;
import branevik.server.ServerStatus;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GraphicsEnvironment;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Properties;

import javax.swing.JButton;
import javax.swing.JFrame;

/**
 * The server's start: java -jar branevik.jar [settings file], by default prefs.XML in the working
 * folder. The server's own threads keep it running.
 */
public class BraneVik{
    public static void main(String[] args) throws Exception{
        new ServerStatus(args.length>0?args[0]:"prefs.XML");
        // When headless, no window opens and main returns while the server keeps running on its
        // own threads.
        if(!GraphicsEnvironment.isHeadless())
            openPrefs();
    }

    /**
     * The preferences window: the tunnel settings and a Save button that writes them to the
     * settings file.
     */
    public static JFrame openPrefs() throws Exception{
        final CrushController controller=new CrushController();
        final Properties server_settings=controller.getServerSettings();
        final TunnelConfig tunnelConfig=new TunnelConfig();
        tunnelConfig.setPrefs(server_settings);
        tunnelConfig.setPreferredSize(new Dimension(580, 625));
        JButton save=new JButton("Save");
        save.addActionListener(new ActionListener(){
            public void actionPerformed(ActionEvent e){
                try{
                    // getPrefs gets the same server_settings that setPrefs filled, and it runs
                    // before savePrefs. A failure is only logged, so the window stays open.
                    tunnelConfig.getPrefs(server_settings);
                    controller.savePrefs();
                }catch(Exception ee){
                    Common.debug(0, ee);
                }
            }
        });
        JFrame frame=new JFrame("BraneVik Preferences");
        frame.getContentPane().add(tunnelConfig, BorderLayout.CENTER);
        frame.getContentPane().add(save, BorderLayout.SOUTH);
        frame.pack();
        frame.setVisible(true);
        return frame;
    }
}
