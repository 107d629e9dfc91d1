/*
 * Each pass compares three views: the server's rows from Uploader.getSyncTableData, a fresh
 * recursive listing of the local folder, and prefs lastSeen. From these it sorts paths into
 * uploads, downloads and deletes on either side, then carries them out through Uploader and the
 * local file system. WatcherWrapper repeats the pass every two seconds on its own thread, carrying
 * serverFiles and prefs lastRID between passes so only new server rows are fetched. Progress goes
 * to statusInfo and the two log Vectors, and prefs saveNow flags that lastRID changed.
 */
package com.branevik;

import com.branevik.tunnel.Uploader;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

/**
 * Keeps a local folder (prefs syncPath) in step with a server folder (syncServerPath). The server's
 * sync table tells what the server holds; prefs lastSeen holds the local files the last pass saw
 * (path to modified), so a file missing on one side can be told deleted from new.
 */
public class Scanner {
	/**
	 * Every msg line is added to both log and logDisk.
	 */
	public Vector log = new Vector();
	public Vector logDisk = new Vector();
	public Properties statusInfo = new Properties();
	/**
	 * Copied from prefs once, at construction, so later prefs edits do not reach the HTTP calls.
	 */
	public Properties uploadController = new Properties();
	public WatcherWrapper watcherWrapper = new WatcherWrapper();
	Properties prefs = null;
	/**
	 * Server path, relative to the server folder, mapped to its row. Kept between live passes so
	 * each pass only merges new rows.
	 */
	Properties serverFiles = new Properties();
	/**
	 * login rewrites this buffer in place, so every holder of it sees the new cookie. setAuth
	 * swaps in a shared buffer.
	 */
	StringBuffer auth = new StringBuffer();
	/**
	 * Volatile so the monitor thread sees stop() promptly.
	 */
	volatile boolean stopped = false;

	public Scanner(boolean unused, Properties prefs) {
		this.prefs = prefs;
		uploadController.put("url", prefs.getProperty("syncUrl", ""));
		uploadController.put("path", prefs.getProperty("syncServerPath", "/"));
		uploadController.put("username", prefs.getProperty("syncUsername", ""));
		uploadController.put("password", prefs.getProperty("syncPassword", ""));
	}
	public void setAuth(StringBuffer auth) {
		this.auth = auth;
	}
	public void msg(Exception e) {
		msg("Error: " + e);
	}
	public void msg(String s) {
		// Lines look like "03/15/2024 14:02:09 Uploaded: a.txt".
		String line = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss").format(new Date()) + " " + s;
		log.addElement(line);
		logDisk.addElement(line);
	}
	public void stop() {
		stopped = true;
	}
	/**
	 * One pass. The server's rows after afterRID are merged into server (path to its latest row);
	 * null afterRID and server read the whole table, the first full pass. The newer side of a file
	 * wins. A file one side lacks is deleted on the other when the last pass saw it as it is now,
	 * else copied over. Null folders take the configured ones.
	 */
	public void scan(String localFolder, String serverPath, String afterRID, Properties server, boolean uploads, boolean downloads, boolean deletes) throws Exception {
		if(localFolder == null)
			localFolder = prefs.getProperty("syncPath", "");
		if(serverPath == null)
			serverPath = prefs.getProperty("syncServerPath", "/");
		if(afterRID == null)
			afterRID = "0";
		// A null table starts serverFiles afresh, and with afterRID "0" every row is read.
		if(server == null)
			server = serverFiles = new Properties();
		// A missing folder would read as every file deleted.
		if(!new File(localFolder).isDirectory())
			throw new IOException("Local folder is missing: " + localFolder);
		// Tracks the largest rid as a number. After "5", rows with rids 7, 12 and 9 leave "12",
		// and "10" beats "9" because they are compared as longs.
		String lastRID = afterRID;
		Vector rows = Uploader.getSyncTableData(uploadController, auth.toString(), serverPath, afterRID);
		for(int x = 0; x < rows.size(); x++) {
			Properties row = (Properties)rows.elementAt(x);
			// The key drops the server folder prefix. With serverPath "/docs/", the row
			// "/docs/a/b.txt" becomes "a/b.txt", the form local keys use. A later row for the same
			// path replaces the earlier one.
			server.put(row.getProperty("path").substring(serverPath.length()), row);
			if(Long.parseLong(row.getProperty("rid")) > Long.parseLong(lastRID))
				lastRID = row.getProperty("rid");
		}
		// Relative path mapped to its modified time in milliseconds, as a string.
		Properties local = list(new File(localFolder), "", new Properties());
		Properties seen = (Properties)prefs.get("lastSeen");
		if(seen == null)
			seen = new Properties();
		Vector up = new Vector();
		Vector down = new Vector();
		Vector delLocal = new Vector();
		Vector delServer = new Vector();
		// Gives the union of both sides' paths, so each path is judged once.
		Properties all = new Properties();
		all.putAll(local);
		all.putAll(server);
		Enumeration keys = all.keys();
		while(keys.hasMoreElements()) {
			String path = keys.nextElement().toString();
			String lm = local.getProperty(path);
			Properties row = (Properties)server.get(path);
			// A deleted row counts as absent on the server, but the row itself stays non-null for
			// the local-only test.
			String sm = (row == null || row.getProperty("deleted").equals("true")) ? null : row.getProperty("modified");
			if(lm != null && sm != null) {
				// Equal times mean the file is in step and nothing is queued.
				if(Long.parseLong(lm) > Long.parseLong(sm))
					up.addElement(path);
				else if(Long.parseLong(lm) < Long.parseLong(sm))
					down.addElement(path);
			}else if(lm != null) {
				// A file only on the local side is deleted locally only when the server has a row
				// for it and its time equals lastSeen. Local 1000 with lastSeen 1000 and a deleted
				// row goes to delLocal; local 2000 goes up.
				if(row != null && lm.equals(seen.getProperty(path)))
					delLocal.addElement(path);
				else
					up.addElement(path);
			}else if(sm != null) {
				// lastSeen holds local times, and downloads set local times to the server's. So a
				// server file whose time equals lastSeen was present locally last pass and has
				// since been deleted there.
				if(sm.equals(seen.getProperty(path)))
					delServer.addElement(path);
				else
					down.addElement(path);
			}
		}
		// Set only when there is work, so a quiet pass goes straight to "In sync".
		if(up.size() + down.size() + delLocal.size() + delServer.size() > 0)
			statusInfo.put("syncStatus", "Syncing...");
		// Any exception ends the pass before lastSeen and lastRID are updated, so the next pass
		// compares again from the same state.
		for(int x = 0; uploads && x < up.size(); x++) {
			statusInfo.put("toUploadStatus", "To upload: " + (up.size() - x));
			String path = up.elementAt(x).toString();
			Uploader.upload(uploadController, auth.toString(), new File(localFolder, path), serverPath + path);
			statusInfo.put("uploadStatus", "Uploaded: " + path);
			msg("Uploaded: " + path);
		}
		for(int x = 0; deletes && x < delServer.size(); x++) {
			String path = delServer.elementAt(x).toString();
			Uploader.delete(uploadController, auth.toString(), serverPath + path);
			statusInfo.put("uploadStatus", "Deleted on server: " + path);
			msg("Deleted on server: " + path);
		}
		for(int x = 0; downloads && x < down.size(); x++) {
			statusInfo.put("toDownloadStatus", "To download: " + (down.size() - x));
			String path = down.elementAt(x).toString();
			String modified = ((Properties)server.get(path)).getProperty("modified");
			File f = new File(localFolder, path);
			// Nested paths need their parent folders made first.
			f.getParentFile().mkdirs();
			Uploader.download(uploadController, auth.toString(), serverPath + path, f);
			// Matching the server's time keeps the next pass from seeing this file as newer on
			// either side.
			f.setLastModified(Long.parseLong(modified));
			// Added so lastSeen records the downloaded file.
			local.put(path, modified);
			statusInfo.put("downloadStatus", "Downloaded: " + path);
			msg("Downloaded: " + path);
		}
		for(int x = 0; deletes && x < delLocal.size(); x++) {
			String path = delLocal.elementAt(x).toString();
			new File(localFolder, path).delete();
			// Dropped so lastSeen no longer holds the deleted file.
			local.remove(path);
			statusInfo.put("downloadStatus", "Deleted: " + path);
			msg("Deleted: " + path);
		}
		statusInfo.put("toUploadStatus", "To upload: 0");
		statusInfo.put("toDownloadStatus", "To download: 0");
		statusInfo.put("syncStatus", "In sync, checked " + new SimpleDateFormat("HH:mm:ss").format(new Date()));
		// The listing taken at the start of this pass, after the downloads and deletes above,
		// becomes the next pass's lastSeen.
		prefs.put("lastSeen", local);
		// Only a change of lastRID asks for prefs to be saved. lastSeen updates alone do not.
		if(!lastRID.equals(prefs.getProperty("lastRID", "0"))) {
			prefs.put("lastRID", lastRID);
			prefs.put("saveNow", "true");
		}
	}
	/**
	 * Folders recurse with their name and "/" added to the prefix, so keys look like "sub/a.txt".
	 * Folders themselves get no key, and a folder listFiles cannot read is skipped.
	 */
	Properties list(File dir, String path, Properties local) {
		File[] list = dir.listFiles();
		for(int x = 0; list != null && x < list.length; x++) {
			if(list[x].isDirectory())
				list(list[x], path + list[x].getName() + "/", local);
			else
				local.put(path + list[x].getName(), "" + list[x].lastModified());
		}
		return local;
	}
	public class WatcherWrapper {
		/**
		 * Every 2 seconds a pass over the local files and the server's new rows, until stop().
		 * After a failure it logs in again before the next pass.
		 */
		public void startLiveMonitor() {
			new Thread(new Runnable() { public void run() {
				boolean failed = false;
				while(!stopped) {
					try {
						// Sleeps first, so the first pass comes two seconds after start.
						Thread.sleep(2000);
						if(stopped)
							break;
						// If login fails too, failed stays true and the login is tried again on
						// the next loop.
						if(failed)
							Uploader.login(uploadController, false, auth);
						// Passes serverFiles and the saved lastRID, so only rows newer than the
						// last saved rid are merged.
						scan(null, null, prefs.getProperty("lastRID", "0"), serverFiles, true, true, true);
						failed = false;
					}catch(Exception e) {
						failed = true;
						msg(e);
						statusInfo.put("syncStatus", "Error, retrying: " + e.getMessage());
					}
				}
			} }).start();
		}
	}
}
