/*
 * Builds the sync client's window: an Add Sync button, a one-column grid of DropPanels, and a
 * read-only log area. At start it decodes a Vector of Properties from sync_prefs.XML and makes one
 * panel per entry, or a single blank panel when there is none. It then adds a tray icon where
 * supported and starts every sync marked syncAutoStart. On close, doSave collects each panel's
 * settings back into the file, so panel order in syncsPanel is entry order in the file.
 */
package com.branevik;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.beans.XMLDecoder;
import java.beans.XMLEncoder;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.util.Properties;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * The sync client's window: a DropPanel for each configuration saved in sync_prefs.XML, and the log.
 */
public class MainFrame extends JFrame {
	private static final long serialVersionUID = 1L;
	/**
	 * GridLayout(0, 1) gives any number of rows in a single column.
	 */
	public JPanel syncsPanel = new JPanel(new GridLayout(0, 1));
	public JTextArea log = new JTextArea();
	/**
	 * Stays null when the platform has no system tray.
	 */
	public MenuItem itemStatus = null;

	public static void main(String[] args) throws Exception {
		new MainFrame().setVisible(true);
	}

	public MainFrame() throws Exception {
		super(System.getProperty("crushdrop.appname", "CrushDrop"));
		// windowClosing listeners run before the exit, so doSave still writes the file.
		setDefaultCloseOperation(EXIT_ON_CLOSE);
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				doSave();
			}
		});
		JButton addSync = new JButton("Add Sync");
		addSync.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// A new panel starts with empty settings and reaches the file only at the next
				// doSave.
				syncsPanel.add(new DropPanel(MainFrame.this, new Properties()));
				updateSyncsPanel();
			}
		});
		JPanel buttons = new JPanel();
		buttons.add(addSync);
		JPanel syncs = new JPanel(new BorderLayout());
		syncs.add(syncsPanel, BorderLayout.NORTH);
		JScrollPane logScroll = new JScrollPane(log);
		logScroll.setPreferredSize(new Dimension(680, 150));
		log.setEditable(false);
		getContentPane().add(buttons, BorderLayout.NORTH);
		getContentPane().add(new JScrollPane(syncs), BorderLayout.CENTER);
		getContentPane().add(logScroll, BorderLayout.SOUTH);
		setSize(720, 720);
		Vector prefs = new Vector();
		if(new File("sync_prefs.XML").exists()) {
			XMLDecoder decoder = new XMLDecoder(new FileInputStream("sync_prefs.XML"));
			prefs = (Vector)decoder.readObject();
			decoder.close();
		}
		// Guarantees at least one panel, even with an empty or missing file.
		if(prefs.size() == 0)
			prefs.addElement(new Properties());
		for(int x = 0; x < prefs.size(); x++)
			syncsPanel.add(new DropPanel(this, (Properties)prefs.elementAt(x)));
		if(SystemTray.isSupported()) {
			itemStatus = new MenuItem("");
			PopupMenu menu = new PopupMenu();
			menu.add(itemStatus);
			// The tray icon is a plain 16 by 16 image, titled like the window.
			SystemTray.getSystemTray().add(new TrayIcon(new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB), getTitle(), menu));
		}
		// Runs after all panels exist. Panel x was built from entry x, so the index lookup
		// matches.
		for(int x = 0; x < prefs.size(); x++)
			if(((Properties)prefs.elementAt(x)).getProperty("syncAutoStart", "").equals("true"))
				((DropPanel)syncsPanel.getComponent(x)).startStopSync();
	}
	/**
	 * Writes every panel's configuration, as a Vector, to sync_prefs.XML.
	 */
	public synchronized void doSave() {
		try {
			// Entries are written in panel order, which the next start reads back in the same
			// order.
			Vector prefs = new Vector();
			for(int x = 0; x < syncsPanel.getComponentCount(); x++)
				prefs.addElement(((DropPanel)syncsPanel.getComponent(x)).doSave());
			XMLEncoder encoder = new XMLEncoder(new FileOutputStream("sync_prefs.XML"));
			encoder.writeObject(prefs);
			encoder.close();
		}catch(Exception e) {
			e.printStackTrace();
		}
	}
	public void updateSyncsPanel() {
		syncsPanel.revalidate();
		syncsPanel.repaint();
	}
	/**
	 * Opens the file in append mode on each call and ends lines with CRLF. The class lock keeps
	 * lines from several callers from interleaving.
	 */
	public static synchronized void append_log(String line) {
		try {
			FileWriter out = new FileWriter("sync.log", true);
			out.write(line + "\r\n");
			out.close();
		}catch(Exception e) {
			e.printStackTrace();
		}
	}
}
