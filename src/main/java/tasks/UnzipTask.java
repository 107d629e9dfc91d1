/*
 * Extracts each ".zip" item that passes the source filter, either by reading the archive
 * in-process when internal_zip is "true" or by running ditto -xk in the zip's folder when
 * external_zip is "true". In-process extraction adds one new item per extracted file, cloned from
 * the zip's item. The zip is deleted when extraction succeeded and delete_zip is "true", and
 * otherwise stays in the list. Filtered-out items pass on, while matched items not ending in
 * ".zip" are not passed on.
 */
package tasks;

import CrushTask.Start;

import com.branevik.client.VRL;

import branevik.handlers.Common;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.util.Properties;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class UnzipTask extends Task {
	public UnzipTask(Properties prefs, Vector items, Properties info, Vector threads) {
		super(prefs, items, info, threads);
	}

	@Override
	public Task go() {
		run();
		return null;
	}
	public void run()  {
		try {
			for (int x = 0; x < items.size(); x++) {
				// loop through sources
				Start.checkStatus(tracker);
				Properties item = (Properties) items.elementAt(x);
				this.lastItem = item;
				String url = item.getProperty("url");
				if (Common.do_search(prefs.getProperty("sourceFilter"), url, false, 0) == false) {
					newItems.addElement(item);
					continue;
				}
				Start.checkStatus(tracker);

				// unzip if needed
				if (item.getProperty("url", "").endsWith(".zip")) {
					msg("Unzipping " + item.getProperty("url"));
					String path = new VRL(item.getProperty("url", "")).getPath();
					// The path from the url is decoded before it is used as a file path.
					path = Common.url_decode(path);
					boolean ok = false;
					if (prefs.getProperty("internal_zip", "").equals("true")) {
						Start.checkStatus(tracker);
						ok = unzip(path, item);
					} else if (prefs.getProperty("external_zip", "").equals("true")) {
						Start.checkStatus(tracker);
						// ditto writes into "./", which is the zip's parent folder set as the
						// working directory below; unzip_in_folder is not applied on this path.
						String[] cmds = new String[]{"ditto", "-xk", path, "./"};
						Process proc = Runtime.getRuntime().exec(cmds, null, new File(path).getParentFile());
						final StringBuffer errors = new StringBuffer();
						// Reads a process stream line by line into a buffer and into msg so the
						// process is not blocked on a full pipe; read errors end the thread
						// quietly.
						class Discarder implements Runnable {
							InputStream in = null;
							StringBuffer results = null;

							public Discarder(InputStream in, StringBuffer results) {
								this.in = in;
								this.results = results;
							}

							public void run() {
								BufferedReader proc_in = new BufferedReader(new InputStreamReader(in));
								String data = "";
								try {
									while ((data = proc_in.readLine()) != null) {
										results.append(data + "\r\n");
										msg(data);
									}
									proc_in.close();
								} catch (Exception e) {
								}
							}
						}
						// Standard output goes into a buffer that is never read, so only error
						// output decides success.
						new Thread(new Discarder(proc.getInputStream(), new StringBuffer())).start();
						Thread errorReader = new Thread(new Discarder(proc.getErrorStream(), errors));
						errorReader.start();
						Start.checkStatus(tracker);
						proc.waitFor();
						// all of the error output is read before it is judged
						errorReader.join();
						// success is judged by the absence of error output
						if (errors.length() == 0) {
							ok = true;
						}
					}
					// Also reached when ok is false, including when neither zip option is set, so
					// the zip stays in the list.
					if (ok && prefs.getProperty("delete_zip", "").equals("true")) {
						// delete source file to complete zip action
						msg("Deleting:" + path);
						new File(path).delete();
					} else {
						// keep the zip in the item list
						newItems.addElement(item);
					}
					this.log(ok, ok + "", item);
				}
			}
		} catch (Exception e) {
			this.error = e;
			this.msg(e);
			log(false, e.toString(), null);
		}
	}

	/**
	 * Extracts into the zip's folder, or with unzip_in_folder "true" into a subfolder named after
	 * the zip minus its extension, e.g. "pics.zip" adds "pics/".
	 */
	public boolean unzip(String path, Properties item) throws Exception {
		String basePath = Common.all_but_last(path);
		String filename = Common.last(path);

		if (prefs.getProperty("unzip_in_folder").equals("true")) {
			basePath = basePath + filename.substring(0, filename.lastIndexOf(".")) + "/";
		}

		Start.checkStatus(tracker);

		ZipInputStream zin = new ZipInputStream(new FileInputStream(path));
		try {
			ZipEntry entry;
			Vector folders = new Vector();
			while ((entry = zin.getNextEntry()) != null) {
				Start.checkStatus(tracker);
				String entryPath = entry.getName();
				entryPath = entryPath.replace('\\', '/');

				// security check
				entryPath = Common.replace_str(entryPath, "..", "");
				if (entryPath.startsWith("/")) {
					entryPath = entryPath.substring(1);
				}

				if (entry.isDirectory()) {
					new File(basePath + entryPath).mkdirs();
					// Stored as "time:path"; the time holds no colon, so splitting at the first
					// colon works for paths that contain colons.
					folders.addElement(entry.getTime() + ":" + basePath + entryPath);
				} else {
					new File(Common.all_but_last(basePath + entryPath)).mkdirs();
					byte[] buffer = new byte[32768];
					int bytes_read = 0;

					Start.checkStatus(tracker);
					RandomAccessFile out = new RandomAccessFile(basePath + entryPath, "rw");
					// an existing file is overwritten, not just written over
					out.setLength(0);
					{
						// Each extracted file gets a clone of the zip's item with url and name
						// replaced, added before its data is written.
						Properties p0 = (Properties) item.clone();
						VRL vrl = new VRL(basePath + entryPath);
						p0.put("url", vrl.toString());
						p0.put("name", Common.last(vrl.getPath()));
						newItems.addElement(p0);
					}
					try {
						// read returns -1 at the end of the entry, which ends the loop; a
						// zero-byte read just loops again.
						while (bytes_read >= 0) {
							bytes_read = zin.read(buffer);
							if (bytes_read > 0) {
								out.write(buffer, 0, bytes_read);
							}
						}
					} finally {
						out.close();
					}
					(new File(basePath + entryPath)).setLastModified(entry.getTime());
					Start.checkStatus(tracker);
				}
			}
			// now set the upfront folder dates
			for (int x = folders.size() - 1; x >= 0; x--) {
				// Folder times are set only after every file is written, since creating files
				// inside a folder changes its time; folders are visited in reverse zip order.
				Start.checkStatus(tracker);
				String s = folders.elementAt(x).toString();
				new File(s.substring(s.indexOf(":") + 1)).setLastModified(Long.parseLong(s.substring(0, s.indexOf(":"))));
			}
		} catch (Exception e) {
			this.msg(e);
			// The stream is closed and the exception rethrown, so run's catch records it and the
			// remaining items are skipped.
			zin.close();
			throw e;
		}
		zin.close();
		Start.checkStatus(tracker);
		Common.updateOSXInfo(basePath, "-R");
		return true;
	}
}
