/*
 * Drives the sync client's DropPanel and MainFrame against a local HTTP sync server that is
 * started for each test in a temporary folder, with user u and password pw. Buttons that open
 * modal dialogs are clicked on a separate thread while answer() finds the dialog and sets its
 * value, because doClick blocks until the dialog closes. Window configurations live in
 * sync_prefs.XML in the working directory, which is deleted before each test. pass() runs one full
 * scan, so a test can change either side between passes.
 */
package com.branevik;

import static org.junit.Assert.*;

import com.branevik.tunnel.Uploader;
import com.sun.net.httpserver.HttpServer;

import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.Container;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ComponentEvent;
import java.beans.XMLEncoder;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;
import java.util.WeakHashMap;
import java.util.concurrent.Callable;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The sync client's jobs, run through DropPanel against the stand-in server.
 */
public class SyncClientTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	HttpServer server;

	@Before
	public void start() throws Exception {
		new File("sync_prefs.XML").delete();
		// newFolder creates server/s and getParent gives server, so the server serves tmp/server
		// and the sync path /s/ maps to tmp/server/s.
		server = stubs.SyncServer.start(0, tmp.newFolder("server", "s").getParent(), "u", "pw");
	}

	@After
	public void stop() {
		server.stop(0);
	}

	Properties prefs(String local, String path, String pass) {
		Properties p = new Properties();
		p.put("syncPath", local);
		// The port is read from the running server, which was started on port 0 so the system
		// chooses one.
		p.put("syncUrl", "http://127.0.0.1:" + server.getAddress().getPort() + "/");
		p.put("syncServerPath", path);
		p.put("syncUsername", "u");
		p.put("syncPassword", pass);
		p.put("syncAutoStart", "true");
		return p;
	}

	DropPanel panel(String local, String path, String pass) {
		return new DropPanel(null, prefs(local, path, pass));
	}

	File file(String path, String text) throws Exception {
		File f = new File(tmp.getRoot(), path);
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), text.getBytes());
		return f;
	}

	/** Dialogs whose shown event has been dispatched: an option pane clears a value set before it. */
	static final Set<Window> shown = Collections.synchronizedSet(Collections.newSetFromMap(new WeakHashMap<>()));
	static {
		// The listener is added once per class load, and the weak keys let disposed dialogs drop
		// out of the set once they are collected.
		Toolkit.getDefaultToolkit().addAWTEventListener(e -> {
			if(e.getID() == ComponentEvent.COMPONENT_SHOWN && e.getSource() instanceof JDialog)
				shown.add((Window)e.getSource());
		}, AWTEvent.COMPONENT_EVENT_MASK);
	}

	/** Answers the dialog that shows next: a message's value, or the folder a chooser takes. */
	static Object answer(final Object value) throws Exception {
		// Up to 100 rounds, 100 ms apart and about ten seconds in all, before failing with no
		// dialog.
		for(int i = 0; i < 100; i++, Thread.sleep(100))
			for(Window w : Window.getWindows())
				if(w instanceof JDialog && w.isShowing() && shown.contains(w)) {
					// Only a dialog whose shown event has already arrived is answered, so the
					// value is not set on a pane that would then reset it.
					final Component c = ((JDialog)w).getContentPane().getComponent(0);
					final Object[] msg = {null};
					// invokeAndWait changes the dialog on the event thread and returns only once
					// msg holds the message.
					SwingUtilities.invokeAndWait(() -> {
						// A file chooser gets the folder and is approved. Any other first
						// component is treated as an option pane, whose message is returned and
						// whose value closes it.
						if(c instanceof JFileChooser) {
							((JFileChooser)c).setSelectedFile((File)value);
							((JFileChooser)c).approveSelection();
						}else {
							msg[0] = ((JOptionPane)c).getMessage();
							((JOptionPane)c).setValue(value);
						}
					});
					return msg[0];
				}
		throw new AssertionError("no dialog");
	}

	static Object click(AbstractButton b, Object value) throws Exception {
		// The click runs on a new thread because it blocks until the dialog it opens is answered.
		new Thread(b::doClick).start();
		return answer(value);
	}

	static void waitFor(Callable<Boolean> c) throws Exception {
		// The first check runs with no delay, and the loop fails once 100 polls have passed.
		for(int i = 0; !c.call(); i++, Thread.sleep(100))
			assertTrue(i < 100);
	}

	static AbstractButton button(Container c, String text) {
		for(Component k : c.getComponents()) {
			if(k instanceof AbstractButton && ((AbstractButton)k).getText().equals(text))
				return (AbstractButton)k;
			if(k instanceof Container && button((Container)k, text) != null)
				return button((Container)k, text);
		}
		return null;
	}

	static DropPanel panel(MainFrame f, int x) {
		return (DropPanel)f.syncsPanel.getComponent(x);
	}

	@Test
	public void windowKeepsConfigurations() throws Exception {
		MainFrame f = new MainFrame();
		button(f, "Add Sync").doClick();
		// Every text field in the added second configuration gets /typed/, and that includes the
		// server path field.
		for(Component c : panel(f, 1).getComponents())
			if(c instanceof JTextField)
				((JTextField)c).setText("/typed/");
		// doSave writes sync_prefs.XML, and the new MainFrame below reads it back.
		f.doSave();
		f = new MainFrame();
		assertEquals(2, f.syncsPanel.getComponentCount());
		assertEquals("/typed/", panel(f, 1).doSave().getProperty("syncServerPath"));
		// Deleting the first configuration is saved at once, so a fresh window shows only one.
		panel(f, 0).btnDeleteConfiguration.doClick();
		assertEquals(1, new MainFrame().syncsPanel.getComponentCount());
	}

	@Test
	public void browseTakesFolderWithSeparator() throws Exception {
		DropPanel p = panel("", "/s/", "pw");
		// The chooser is answered with the temp folder. The saved path is its canonical form plus
		// the separator, polled because the click thread sets it later.
		click(p.btnBrowse, tmp.getRoot());
		waitFor(() -> p.doSave().getProperty("syncPath").equals(tmp.getRoot().getCanonicalPath() + File.separator));
	}

	@Test
	public void testShowsEachCheck() throws Exception {
		String local = tmp.getRoot().getPath();
		// Each panel changes one setting: a missing local folder, a wrong password, or a missing
		// server path. Answering 0 dismisses the result message, whose text is returned.
		assertTrue(click(panel(local, "/s/", "pw").btnTestConnection, 0).toString().startsWith("Success!"));
		assertEquals("Error: Local folder does not exist.", click(panel(local + "/none", "/s/", "pw").btnTestConnection, 0));
		assertEquals("Error: Username or password is incorrect.", click(panel(local, "/s/", "bad").btnTestConnection, 0));
		assertEquals("Error: Server path is incorrect.", click(panel(local, "/none/", "pw").btnTestConnection, 0));
	}

	@Test
	public void purgeEmptiesServerFolderOnlyAfterYes() throws Exception {
		File f = file("server/s/a.txt", "a");
		DropPanel p = panel(tmp.getRoot().getPath(), "/s/", "pw");
		// Answering No leaves the server file, and the pause gives a late purge time to act before
		// the check.
		click(p.btnPurgeServerJournal, JOptionPane.NO_OPTION);
		Thread.sleep(300);
		assertTrue(f.exists());
		click(p.btnPurgeServerJournal, JOptionPane.YES_OPTION);
		// Yes is followed by a second message confirming the reset, answered here before the
		// folder is checked.
		assertTrue(answer(0).toString().startsWith("Sync data reset"));
		assertEquals(0, f.getParentFile().list().length);
	}

	@Test
	public void startedSyncsMeetThroughServer() throws Exception {
		file("one/a.txt", "a");
		Vector v = new Vector();
		// The first configuration has a different password and no autostart, and the right
		// password is typed into the window before it is started.
		v.add(prefs(tmp.newFolder("two").getPath(), "/s/", "typed below"));
		v.add(prefs(tmp.getRoot() + "/one", "/s/", "pw"));
		((Properties)v.get(0)).put("syncAutoStart", "false");
		// Written straight to sync_prefs.XML, the file MainFrame loads at start.
		XMLEncoder e = new XMLEncoder(new FileOutputStream("sync_prefs.XML"));
		e.writeObject(v);
		e.close();
		MainFrame f = new MainFrame();
		for(Component c : panel(f, 0).getComponents())
			if(c instanceof JPasswordField)
				((JPasswordField)c).setText("pw");
		// The first sync starts while the second autostarted: a.txt from one reaches two through
		// the server, and deleting it in two removes it from one.
		panel(f, 0).startStopSync.doClick();
		File a = new File(tmp.getRoot(), "two/a.txt");
		waitFor(() -> a.exists());
		a.delete();
		waitFor(() -> !new File(tmp.getRoot(), "one/a.txt").exists());
		waitFor(() -> f.log.getText().indexOf("Deleted") >= 0);
		// With the server stopped, the running sync shows a retrying error, and clicking both
		// buttons then stops each one, so both show Start Sync again.
		server.stop(0);
		waitFor(() -> panel(f, 0).statusLabel.getText().startsWith("Error, retrying"));
		for(int x = 0; x < 2; x++)
			panel(f, x).startStopSync.doClick();
		waitFor(() -> panel(f, 0).startStopSync.getText().equals("Start Sync") && panel(f, 1).startStopSync.getText().equals("Start Sync"));
	}

	@Test
	public void firstPassKeepsChangesMadeWhileStopped() throws Exception {
		Properties p = prefs(tmp.newFolder("local").getPath(), "/s/", "pw");
		file("local/gone.txt", "1");
		file("local/kept.txt", "1");
		File newer = file("local/newer.txt", "old");
		// The first pass uploads the three files. The changes that follow happen with no scanner
		// running: gone.txt is deleted locally, kept.txt is deleted on the server, and newer.txt
		// is replaced on the server by a copy 5 seconds newer.
		Scanner sc = pass(p);
		new File(newer.getParent(), "gone.txt").delete();
		Uploader.delete(sc.uploadController, sc.auth.toString(), "/s/kept.txt");
		File put = file("put.txt", "new");
		put.setLastModified(newer.lastModified() + 5000);
		Uploader.upload(sc.uploadController, sc.auth.toString(), put, "/s/newer.txt");
		// The second pass keeps every change: gone.txt leaves the server, kept.txt leaves the
		// local folder, and newer.txt takes the server's content.
		pass(p);
		assertFalse(new File(tmp.getRoot(), "server/s/gone.txt").exists());
		assertFalse(new File(newer.getParent(), "kept.txt").exists());
		assertEquals("new", new String(Files.readAllBytes(newer.toPath())));
		// a purge empties the server; the client's files go back up
		click(panel(tmp.getRoot().getPath(), "/s/", "pw").btnPurgeServerJournal, JOptionPane.YES_OPTION);
		answer(0);
		pass(p);
		assertTrue(new File(tmp.getRoot(), "server/s/newer.txt").exists());
	}

	Scanner pass(Properties p) throws Exception {
		Scanner sc = new Scanner(true, p);
		// The auth that login fills is set on the scanner before scan, and tests reuse it from the
		// returned scanner for direct uploads and deletes.
		StringBuffer auth = new StringBuffer();
		Uploader.login(sc.uploadController, false, auth);
		sc.setAuth(auth);
		sc.scan(null, null, null, null, true, true, true);
		return sc;
	}
}
