/*
 * Builds one sync configuration row: a Swing panel whose text fields and checkboxes mirror a
 * shared Properties object, loaded by doLoad at construction and written back by doSave. Start
 * Sync runs startSync on a background thread. That creates a Scanner from the saved properties,
 * logs in, scans and starts live monitoring, while a second thread polls the scanner every 500 ms
 * to copy its logs and status text into the main frame and the labels. The volatile sc field is
 * the shared running flag: it is non-null while syncing and cleared by doStop.
 * checkDataTestOrPurge validates the fields, then runs a login, listing and sync-table request
 * chain, and optionally a purge.
 */
package com.branevik;

import com.branevik.tunnel.Uploader;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Properties;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.border.EtchedBorder;

public class DropPanel extends JPanel {
	private static final long serialVersionUID = -6689353398435803413L;
	/**
	 * Self reference for the anonymous listeners and runnables, where this would mean the inner
	 * object; it is also the lock that startStopSync synchronizes on.
	 */
	DropPanel thisObj = null;
	/**
	 * Shared with the caller, which sees every doSave write; the poll loop also watches it for a
	 * saveNow key.
	 */
	Properties prefs = null;
	/**
	 * Null means no sync is running; volatile because the button threads, the status poll thread
	 * and doStop all read or clear it.
	 */
	volatile Scanner sc = null;
	MainFrame mainFrame = null;
	private JTextField syncPath;
	private JTextField syncUrl;
	private JTextField syncServerPath;
	private JTextField syncUsername;
	private JPasswordField syncPassword;
	/**
	 * Its label text doubles as state: the delete handler treats any text other than Start Sync as
	 * running.
	 */
	JButton startStopSync = new JButton("Start Sync");
	JCheckBox syncAutoStart = new JCheckBox("Auto Start Sync");
	public JLabel statusLabel = new JLabel("");
	JLabel uploaderLabel = new JLabel("");
	JLabel downloaderLabel = new JLabel("");
	JLabel toUploadLabel = new JLabel("");
	JLabel toDownloadLabel = new JLabel("");
	JCheckBox allowTunnel = new JCheckBox("Allow Tunnel?");
	JButton btnPurgeServerJournal = new JButton("Purge Server Journal");
	JButton btnDeleteConfiguration = new JButton("Delete Configuration");
	JButton btnTestConnection = new JButton("Test");
	JButton btnBrowse = new JButton("Browse...");
	JCheckBox allowCompression = new JCheckBox("Allow Compression?");
	
	/**
	 * Create the panel.
	 */
	public DropPanel(MainFrame mainFrame, Properties prefs) {
		setBorder(new EtchedBorder(EtchedBorder.LOWERED, null, null));
		this.mainFrame = mainFrame;
		this.prefs = prefs;
		thisObj = this;
		setBounds(100, 100, 658, 170);
		setPreferredSize(new Dimension(658, 251));
		// Absolute layout: each child is placed only by its own setBounds call, so moving one
		// field means editing its coordinates by hand.
		setLayout(null);
		
		JLabel lblSyncPath = new JLabel("Local Folder:");
		lblSyncPath.setBounds(6, 12, 96, 16);
		add(lblSyncPath);
		
		JLabel lblServerUrl = new JLabel("Server URL:");
		lblServerUrl.setBounds(6, 40, 96, 16);
		add(lblServerUrl);
		
		syncPath = new JTextField();
		syncPath.setToolTipText("The local folder that will be watched and tracked for changes.");
		syncPath.setColumns(10);
		syncPath.setBounds(114, 6, 408, 28);
		add(syncPath);
		
		
		btnBrowse.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				File f = com.branevik.Common.doBrowse(thisObj);
				// A null result leaves the field unchanged.
				if(f==null)
					return;
				try {
					// Directories get a trailing separator, so choosing /home/u/Sync stores
					// /home/u/Sync/; getCanonicalPath may throw IOException, caught below.
					syncPath.setText(f.getCanonicalPath() + (f.isDirectory() ? File.separator : ""));
				} catch (Exception e1) {
					if(sc!=null) sc.msg(e1);
					else
						e1.printStackTrace();
				}
			}
		});
		btnBrowse.setBounds(534, 7, 117, 29);
		add(btnBrowse);
		
		syncUrl = new JTextField();
		syncUrl.setToolTipText("The URL to the server where the remote folder is at.");
		syncUrl.setColumns(10);
		syncUrl.setBounds(114, 34, 408, 28);
		add(syncUrl);
		
		JLabel lblUsername = new JLabel("Username:");
		lblUsername.setBounds(6, 93, 96, 16);
		add(lblUsername);
		
		
		syncAutoStart.setBounds(2, 112, 128, 23);
		add(syncAutoStart);
		
		syncUsername = new JTextField();
		syncUsername.setToolTipText("");
		syncUsername.setColumns(10);
		syncUsername.setBounds(114, 87, 165, 28);
		add(syncUsername);
		
		JLabel lblPassword = new JLabel("Password:");
		lblPassword.setBounds(281, 93, 96, 16);
		add(lblPassword);
		
		allowTunnel.setSelected(false);
		allowTunnel.setBounds(136, 112, 128, 23);
		add(allowTunnel);
		
		allowCompression.setSelected(false);
		allowCompression.setBounds(265, 112, 161, 23);
		add(allowCompression);
		
		syncPassword = new JPasswordField();
		syncPassword.setBounds(357, 87, 165, 28);
		add(syncPassword);
		
		
		btnTestConnection.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// false runs the checks and connection tests only, with no purge.
				checkDataTestOrPurge(false);
			}
		});
		btnTestConnection.setBounds(536, 87, 111, 29);
		add(btnTestConnection);
		
		JLabel lblServerPath = new JLabel("Server Path:");
		lblServerPath.setBounds(6, 67, 96, 16);
		add(lblServerPath);
		
		syncServerPath = new JTextField();
		syncServerPath.setToolTipText("This is the path on the server.  This may just be a slash, or a folder name like '/data/'.");
		syncServerPath.setColumns(10);
		syncServerPath.setBounds(114, 61, 408, 28);
		add(syncServerPath);
		
		
		btnDeleteConfiguration.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Stops a running sync first; startStopSync returns at once and does the stop on
				// its own thread, so the removal below does not wait for it.
				if(!startStopSync.getText().equals("Start Sync"))
					startStopSync();
				// Removes the panel from the main frame's list, then the frame saves and redraws
				// that list.
				thisObj.mainFrame.syncsPanel.remove(thisObj);
				thisObj.mainFrame.doSave();
				thisObj.mainFrame.updateSyncsPanel();
			}
		});
		
		startStopSync.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				startStopSync();
			}
		});
		startStopSync.setBounds(525, 133, 125, 29);
		add(startStopSync);
		
		
		btnPurgeServerJournal.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				int input_value = JOptionPane.showConfirmDialog(null, "WARNING!  This deletes all files and sync data associated with this folder on the server.\r\n" +
                     "This deletes the server files!\r\n" +
                     "You must immediately sync a client back to the server so that other clients can then get back in sync.\r\n" +
                     "Any pending renames, deletes, or downloads will be lost!\r\n\r\n" +
                     "WARNING\r\n\r\n" +
                     "Are you sure you really want to do this?\r\n" +
                     "Make sure all " + System.getProperty("crushdrop.appname", "CrushDrop") + " clients are not running.\r\n\r\n" +
                     "WARNING", "WARNING", JOptionPane.YES_NO_OPTION);
                // Any other choice, including closing the dialog, does nothing.
                if(input_value == JOptionPane.YES_OPTION) {
                	// true makes the same checks run and then sends the purge command.
                	checkDataTestOrPurge(true);
                }
			}
		});
		btnPurgeServerJournal.setBounds(132, 133, 181, 29);
		add(btnPurgeServerJournal);
		
		
		btnDeleteConfiguration.setBounds(309, 133, 212, 29);
		add(btnDeleteConfiguration);
		
		statusLabel.setFont(new Font("Lucida Grande", Font.PLAIN, 10));
		statusLabel.setHorizontalAlignment(SwingConstants.CENTER);
		statusLabel.setBounds(6, 156, 644, 16);
		add(statusLabel);
		
		uploaderLabel.setHorizontalAlignment(SwingConstants.CENTER);
		uploaderLabel.setFont(new Font("Lucida Grande", Font.PLAIN, 10));
		uploaderLabel.setBounds(6, 174, 644, 16);
		add(uploaderLabel);
		
		downloaderLabel.setHorizontalAlignment(SwingConstants.CENTER);
		downloaderLabel.setFont(new Font("Lucida Grande", Font.PLAIN, 10));
		downloaderLabel.setBounds(6, 194, 644, 16);
		add(downloaderLabel);
		
		toUploadLabel.setHorizontalAlignment(SwingConstants.CENTER);
		toUploadLabel.setFont(new Font("Lucida Grande", Font.PLAIN, 10));
		toUploadLabel.setBounds(6, 209, 644, 16);
		add(toUploadLabel);
		
		toDownloadLabel.setHorizontalAlignment(SwingConstants.CENTER);
		toDownloadLabel.setFont(new Font("Lucida Grande", Font.PLAIN, 10));
		toDownloadLabel.setBounds(6, 233, 644, 16);
		add(toDownloadLabel);
		
		// Fills the fields from prefs only after every component exists.
		doLoad();
		
	}
	/**
	 * Toggles sync on a new thread so the caller, usually the event thread, never blocks on login
	 * or the sleeps. Synchronizing on the panel makes overlapping clicks run one after another,
	 * each seeing the sc left by the previous one. On any failure it stops, waits 30 seconds in
	 * two sleeps, then calls itself again; since doStop left sc null, that call starts sync anew,
	 * so each failure schedules another attempt.
	 */
	public void startStopSync() {
		new Thread(new Runnable() { public void run() {
			try {
				synchronized(thisObj) {
					if(sc==null) {
						// The configuration buttons stay disabled while running; doStop re-enables
						// them.
						btnPurgeServerJournal.setEnabled(false);
						btnDeleteConfiguration.setEnabled(false);
						btnTestConnection.setEnabled(false);
						btnBrowse.setEnabled(false);
						startStopSync.setEnabled(false);
						startStopSync.setText("Starting...");
						startSync();
						Thread.sleep(1000);
						// Reached only when startSync returned without throwing, so the green
						// background marks a completed login and first scan.
						startStopSync.setText("Stop Sync");
						startStopSync.setEnabled(true);
						thisObj.setBackground(new Color(180, 255, 180));
					}else{
						doStop();
					}
				}
			}catch(Exception e) {
				// sc may still be set here when startSync created the scanner and then failed, so
				// the scanner's own log receives the error.
				if(sc!=null) sc.msg(e);
				else
					e.printStackTrace();
				try {
					doStop();
					statusLabel.setText("Error, retrying server connections in 30 seconds...");
					Thread.sleep(3000);
					statusLabel.setText("Error, retrying server connections in 30 seconds...");
					Thread.sleep(27000);
					startStopSync();
				} catch (Exception e2) {
				}
			}
		} }).start();
	}
	/**
	 * Button state is reset whether or not a scanner exists, so this also cleans up after a start
	 * that failed before sc was set. Clearing sc ends the status poll loop on its next check, and
	 * the red background marks the stopped state.
	 */
	public void doStop() throws Exception {
		startStopSync.setEnabled(false);
		startStopSync.setText("Stopping...");
		if(sc!=null)
			sc.stop();
		Thread.sleep(1000);
		sc = null;
		startStopSync.setText("Start Sync");
		startStopSync.setEnabled(true);
		thisObj.setBackground(new Color(255, 180, 180));
		btnPurgeServerJournal.setEnabled(true);
		btnDeleteConfiguration.setEnabled(true);
		btnTestConnection.setEnabled(true);
		btnBrowse.setEnabled(true);
	}
	/**
	 * Runs on startStopSync's thread. doSave first copies the current fields into prefs, so the
	 * Scanner is built from what is on screen. The poll thread starts before login, so messages
	 * logged during login and the first scan reach the UI. Any error is shown in a dialog and
	 * rethrown, which makes startStopSync stop and retry.
	 */
	public void startSync() throws Exception {
		sc = new Scanner(true, doSave());
		new Thread(new Runnable() { public void run() {
			while(sc!=null) {
				// doStop may clear the field at any time, so each pass works on the scanner it
				// read first
				Scanner sc = thisObj.sc;
				while(sc!=null && sc.log.size()>0)
					mainFrame.log.insert( (sc.log.remove(0)).toString() +"\r\n", 0);
				while(sc!=null && sc.logDisk.size()>0) {
					MainFrame.append_log((sc.logDisk.remove(0)).toString());
				}
				if(sc==null)
					break;
				if(mainFrame.itemStatus!=null)
					mainFrame.itemStatus.setLabel(sc.statusInfo.getProperty("syncStatus", ""));
				statusLabel.setText(sc.statusInfo.getProperty("syncStatus","") + " " + sc.statusInfo.getProperty("tunnelInfo",""));
				uploaderLabel.setText(sc.statusInfo.getProperty("uploadStatus",""));
				downloaderLabel.setText(sc.statusInfo.getProperty("downloadStatus",""));
				toDownloadLabel.setText(sc.statusInfo.getProperty("toDownloadStatus",""));
				toUploadLabel.setText(sc.statusInfo.getProperty("toUploadStatus",""));
				try {
					// Sets the 500 ms pace of log draining and status updates.
					Thread.sleep(500);
				}catch(Exception e) {}
				// saveNow is a one-shot flag in the shared prefs; removing it before saving makes
				// each request cause one save.
				if(prefs.containsKey("saveNow")) {
					prefs.remove("saveNow");
					mainFrame.doSave();
				}
			}
		} }).start();
		try {
			StringBuffer CrushAuth = new StringBuffer();
			// login writes the auth token into the buffer, and setAuth hands it to the scanner
			// before the scan needs it.
			Uploader.login(sc.uploadController, false, CrushAuth);	
			sc.setAuth(CrushAuth);
			sc.scan(null, null, null, null, true, true, true);
			sc.watcherWrapper.startLiveMonitor();
		}catch(Exception e) {
			if(sc!=null) sc.msg(e);
			else
				e.printStackTrace();
			JOptionPane.showMessageDialog(thisObj, "Error:" + e.getMessage());
			throw e;
		}
	}
	/**
	 * Each checkbox is true only when its stored text is exactly true. Missing keys fall back to
	 * the defaults here, so a new configuration starts with tunnel on, compression and auto start
	 * off, and server path /.
	 */
	public void doLoad() {
		try {
			syncAutoStart.setSelected(prefs.getProperty("syncAutoStart", "").equals("true"));
			allowTunnel.setSelected(prefs.getProperty("allowTunnel", "true").equals("true"));
			allowCompression.setSelected(prefs.getProperty("allowCompression", "false").equals("true"));
			syncPath.setText(prefs.getProperty("syncPath", ""));
			syncUrl.setText(prefs.getProperty("syncUrl", "http://www.domain.com/"));
			syncServerPath.setText(prefs.getProperty("syncServerPath", "/"));
			syncUsername.setText(prefs.getProperty("syncUsername", ""));
			syncPassword.setText(prefs.getProperty("syncPassword", ""));
		}catch(Exception e) {
			if(sc!=null) sc.msg(e);
			else
				e.printStackTrace();
			JOptionPane.showMessageDialog(this, "Error:" + e.getMessage());
		}
	}
	/**
	 * Writes every field into the shared prefs as strings, with booleans as true or false. It
	 * returns the same object, so startSync can build the scanner from it in one call.
	 */
	public Properties doSave() {
		prefs.put("syncAutoStart", ""+syncAutoStart.isSelected());
		prefs.put("allowTunnel", ""+allowTunnel.isSelected());
		prefs.put("allowCompression", ""+allowCompression.isSelected());
		prefs.put("syncPath", syncPath.getText());
		prefs.put("syncUrl", syncUrl.getText());
		prefs.put("syncServerPath", syncServerPath.getText());
		prefs.put("syncUsername", syncUsername.getText());
		prefs.put("syncPassword", new String(syncPassword.getPassword()));
		return prefs;
	}
	/**
	 * Validates the fields, then probes the server in order, stopping at the first failure with a
	 * dialog. The requests run one after another on the calling thread: login, a listing of the
	 * server path, a sync table read, and the purge command when doPurge is set. Each request
	 * after login sends the login token as a cookie.
	 */
	public void checkDataTestOrPurge(boolean doPurge) {
		if(!(new File(syncPath.getText())).exists()) {
			JOptionPane.showMessageDialog(thisObj, "Error: Local folder does not exist.");
			return;
		}
		// Both ends must be slashes so the leading one can be dropped below; / and /data/ pass,
		// data/ does not.
		if(!(syncServerPath.getText().startsWith("/") && syncServerPath.getText().endsWith("/"))) {
			JOptionPane.showMessageDialog(thisObj, "Error: Server path should start and end with a slash.");
			return;
		}
		if(syncUsername.getText().trim().equals("") ||
				new String(syncPassword.getPassword()).trim().equals("")) {
			JOptionPane.showMessageDialog(thisObj, "Error: Username and password cannot be blank.");
			return;
		}
		if(!syncUrl.getText().toUpperCase().startsWith("HTTP")) {
			JOptionPane.showMessageDialog(thisObj, "Error: URL must start with http:// or https://.");
			return;
		}
		// A URL ending in a slash can be joined directly with the server path.
		if(!syncUrl.getText().endsWith("/")) {
			JOptionPane.showMessageDialog(thisObj, "Error: URL should end with a slash.");
			return;
		}
		try {
			URL u = new URL(syncUrl.getText() + syncServerPath.getText().substring(1));
			HttpURLConnection urlc = (HttpURLConnection)u.openConnection();
			urlc.setRequestMethod("POST");
			urlc.setUseCaches(false);
			urlc.setDoOutput(true);
			// form-encode the credentials so characters like '&' or '+' survive
			urlc.getOutputStream().write(("command=login&" +
					"username=" + URLEncoder.encode(syncUsername.getText(), "UTF-8") + "&" +
					"password=" + URLEncoder.encode(new String(syncPassword.getPassword()), "UTF-8")).getBytes("UTF8"));
			// Forces the request to be sent before the headers are read.
			urlc.getResponseCode();
			String cookie = urlc.getHeaderField("Set-Cookie");
			// Takes the token from the Set-Cookie header: the text after the token name up to the
			// next semicolon, so NAME=abc; path=/ yields abc.
			String CrushAuth = cookie.substring(cookie.indexOf("CrushAuth=") + "CrushAuth=".length(), cookie.indexOf(";", cookie.indexOf("CrushAuth=")));
			
	        InputStream in = urlc.getInputStream();        
	        byte b[] = new byte[32768];
	        int bytesRead = 0;
	        String result = "";
	        // read returns -1 at end of stream, which ends the loop; the chunks are joined into
	        // one string.
	        while (bytesRead >= 0) {
	          bytesRead = in.read(b);
	          if (bytesRead > 0) {
	            String s = new String(b, 0, bytesRead);
	            result = result + s;
	          }
	        }
	        in.close();
	        urlc.disconnect();
	        // Login is judged by the response body containing >success<, not by the HTTP status.
	        if(result.indexOf(">success<")<0) {
	        	JOptionPane.showMessageDialog(thisObj, "Error: Username or password is incorrect.");
	        	return;
	        }		
	        try {
				urlc = (HttpURLConnection)u.openConnection();
				urlc.setRequestMethod("POST");
				urlc.setRequestProperty("Cookie", "CrushAuth=" + CrushAuth + ";");
				urlc.setUseCaches(false);
				urlc.setDoOutput(true);
				urlc.getOutputStream().write(("command=getXMLListing&" +
						"path=" + URLEncoder.encode(syncServerPath.getText(), "UTF-8")).getBytes("UTF8"));
				urlc.getResponseCode();
				in = urlc.getInputStream();        
		        b = new byte[32768];
		        bytesRead = 0;
		        result = "";
		        while (bytesRead >= 0) {
		          bytesRead = in.read(b);
		          if (bytesRead > 0) {
		            String s = new String(b, 0, bytesRead);
		            result = result + s;
		          }
		        }
		        in.close();
		        urlc.disconnect();	 
		        // The listing response must contain listingInfo after its first character;
		        // otherwise the path is reported as wrong.
		        if(result.indexOf("listingInfo") <= 0) {
		        	JOptionPane.showMessageDialog(thisObj, "Error: Server path is incorrect.");
		        	return;
		        }	
		        try {
		        	urlc = (HttpURLConnection)u.openConnection();
					urlc.setRequestMethod("POST");
					urlc.setRequestProperty("Cookie", "CrushAuth=" + CrushAuth + ";");
					urlc.setUseCaches(false);
					urlc.setDoOutput(true);
					// Asks for the files table; the reply is only checked for being one readable
					// object and is not inspected.
					urlc.getOutputStream().write(("command=getSyncTableData&" +
							"path=" + URLEncoder.encode(syncServerPath.getText(), "UTF-8") + "&" +
							"table=files&" +
							"lastRID=" + System.currentTimeMillis()).getBytes("UTF8"));
					urlc.getResponseCode();
					ObjectInputStream ois = new ObjectInputStream(urlc.getInputStream()) {
						protected Class resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
							String name = desc.getName();
							String base = name;
							while(base.startsWith("["))
								base = base.substring(1);
							if(base.startsWith("L") && base.endsWith(";"))
								base = base.substring(1, base.length() - 1);
							else if(base.length() == 1 && !base.equals(name))
								return super.resolveClass(desc);
							if(!base.startsWith("java."))
								throw new InvalidClassException(name, "Unexpected class in sync data");
							return super.resolveClass(desc);
						}
						// Proxy classes are refused in every case.
						protected Class resolveProxyClass(String[] interfaces) throws IOException, ClassNotFoundException {
							throw new InvalidClassException("Unexpected proxy class in sync data");
						}
					};
					ois.readObject();
					urlc.disconnect();	 
					// Test mode ends here after three successful requests.
					if(!doPurge) {
						JOptionPane.showMessageDialog(thisObj, "Success!\r\n\r\n" +
								"Connection: OK.\r\n" +
								"Username: OK.\r\n" +
								"Password: OK.\r\n" +
								"URL: OK.\r\n" +
								"Server Path: OK.\r\n" +
								"Sync Name: OK.\r\n");
						return;						
					}
					urlc = (HttpURLConnection)u.openConnection();
					urlc.setRequestMethod("POST");
					urlc.setRequestProperty("Cookie", "CrushAuth=" + CrushAuth + ";");
					urlc.setUseCaches(false);
					urlc.setDoOutput(true);
					urlc.getOutputStream().write(("command=purgeSync&" +
							"path=" + URLEncoder.encode(syncServerPath.getText(), "UTF-8")).getBytes("UTF8"));
					urlc.getResponseCode();
					bytesRead = 0;
			        result = "";
			        in = urlc.getInputStream();
			        while (bytesRead >= 0) {
			          bytesRead = in.read(b);
			          if (bytesRead > 0) {
			            String s = new String(b, 0, bytesRead);
			            result = result + s;
			          }
			        }
			        in.close();
			        urlc.disconnect();	
			        // The purge result is judged by the same body marker as login.
			        if(result.indexOf(">success<")>=0)
				        JOptionPane.showMessageDialog(thisObj, "Sync data reset, and server files deleted.  Please start the sync from this client now.");
			        else
			        	JOptionPane.showMessageDialog(thisObj, "Error: The server logs need to be checked to find out what failed with the purge, or try again.");
		        }catch(FileNotFoundException e) {
		        	// HttpURLConnection throws FileNotFoundException from getInputStream on a 404,
		        	// and this reports that as a wrong sync name.
		        	JOptionPane.showMessageDialog(thisObj, "Error: Sync name in incorrect.");
		        	return;
		        }
		        
		    }catch(Exception e) {
		    	if(sc!=null) sc.msg(e);
				else
					e.printStackTrace();
		    	// A truncated or empty body surfaces with this message and is mapped to the path
		    	// error; getMessage can be null, hence the null check.
		    	if(e.getMessage() != null && e.getMessage().indexOf("Unexpected end of file")>=0)
		    		JOptionPane.showMessageDialog(thisObj, "Error: Server path is incorrect.");
		    	else
		    		JOptionPane.showMessageDialog(thisObj, "Error:" + e.getMessage());
		    	return;		        	
		    }
		}catch(Exception e) {
			// Covers failures before the listing step, such as a malformed URL, a refused
			// connection or a login reply without the cookie.
			if(sc!=null) sc.msg(e);
			else
				e.printStackTrace();
			JOptionPane.showMessageDialog(thisObj, "Error:" + e.getMessage());
		}
	}
}
