/*
 * Separates items by the source filter: unmatched ones go straight to newItems, and matched ones
 * are encrypted or decrypted as local files with the key at key_path. Each processed file's item
 * gets the output file's url and name, and the source file is deleted. Directories pass through
 * unchanged, while paths that are neither file nor directory are dropped. A failure on one file is
 * stored in error and the next file still runs.
 */
package tasks;

import CrushTask.Start;

import com.branevik.client.VRL;
import com.didisoft.pgp.PGPLib;

import branevik.handlers.Common;

import java.io.File;
import java.util.Properties;
import java.util.Vector;

public class PgpTask extends Task {
	public PgpTask(Properties prefs, Vector items, Properties info, Vector threads) {
		super(prefs, items, info, threads);
	}

	@Override
	public Task go() {
		run();
		return null;
	}

	public void run()  {
		try {
			// grab source files first
			Vector foundFiles = new Vector();

			for (int x = 0; x < items.size(); x++) {
				// loop through sources
				Start.checkStatus(tracker);
				Properties item = (Properties) items.elementAt(x);
				this.lastItem = item;
				String url = item.getProperty("url");
				if (Common.do_search(prefs.getProperty("sourceFilter"), url, false, 0) == false) {
					newItems.addElement(item);
					continue;
				} else {
					Start.checkStatus(tracker);
					foundFiles.addElement(item);
				}
			}	
			if (foundFiles.size() >-1) {
				Start.checkStatus(tracker);
				// Any other value, including a missing one, decrypts.
				if (prefs.getProperty("encryption_method", "").equalsIgnoreCase("encrypt")) {
					encrypt(foundFiles);
				} else {
					decrypt(foundFiles);
				}
			}
		} catch (Exception e) {
			this.error = e;
			this.msg(e);
			log(false, e.toString(), null);
		}
	}

	/**
	 * Writes "<path>.pgp" beside the source, ASCII-armored when ascii_armor is "true"; e.g.
	 * "/in/a.txt" becomes "/in/a.txt.pgp" named "a.txt.pgp".
	 */
	public boolean encrypt(Vector files) throws Exception {
		Start.checkStatus(tracker);
		PGPLib pgp = new PGPLib();
		for (int i = 0; i < files.size(); i++) {
			Start.checkStatus(tracker);
			Properties item = (Properties) files.elementAt(i);
			this.lastItem = item;
			// The url's path is used as a local file path.
			File file = new File(new VRL(item.getProperty("url")).getPath());
			if (file.isDirectory()) {
				newItems.addElement(item);
			} else if (file.isFile()) {
				msg("Encrypting " + file);
				Start.checkStatus(tracker);
				try {
					pgp.encryptFile(file.getAbsolutePath(), prefs.getProperty("key_path", ""), file.getAbsolutePath() + ".pgp", prefs.getProperty("ascii_armor", "false").equals("true"), false);
					// The source is removed only after encryptFile returns without throwing.
					file.delete();
					File f = new File(file.getAbsolutePath() + ".pgp");
					// The same Properties object held in items is changed in place, so the input
					// list also shows the new url.
					item.put("url", new VRL(f.getPath()).toString());
					item.put("name", file.getName() + ".pgp");
					newItems.addElement(item);
				} catch (Exception ex) {
					// A failed file is not added to newItems, so it leaves the item list.
					this.error = ex;
					this.msg(ex);
				}
			}

			Start.checkStatus(tracker);
		}
		return true;
	}

	/**
	 * Mirrors encrypt, but decrypts with key_password and takes the output name from the library's
	 * result.
	 */
	public boolean decrypt(Vector files) throws Exception {
		Start.checkStatus(tracker);
		PGPLib pgp = new PGPLib();
		for (int i = 0; i < files.size(); i++) {
			Start.checkStatus(tracker);
			Properties item = (Properties) files.elementAt(i);
			this.lastItem = item;
			File file = new File(new VRL(item.getProperty("url")).getPath());
			if (file.isDirectory()) {
				newItems.addElement(item);
			} else if (file.isFile()) {
				msg("Decrypting " + file);
				Start.checkStatus(tracker);
				try {
					// Decrypts into "<path>.decrypting", then renames it in the same folder to the
					// last segment of the name decryptFile returns, e.g. "/in/a.pgp" holding "a.txt"
					// becomes "/in/a.txt"; the source is kept when the rename fails.
					String newFileName = pgp.decryptFile(file.getAbsolutePath(), prefs.getProperty("key_path", ""), prefs.getProperty("key_password", ""), file.getAbsolutePath() + ".decrypting");
					File f = new File(Common.all_but_last(file.getAbsolutePath()) + new File(newFileName).getName());
					if (!new File(file.getAbsolutePath() + ".decrypting").renameTo(f))
						throw new Exception("Could not rename the decrypted file to " + f);
					// Reached only once the decrypted file has its final name.
					file.delete();
					item.put("url", new VRL(f.getPath()).toString());
					item.put("name", f.getName());
					newItems.addElement(item);
				} catch (Exception ex) {
					// As in encrypt, a failed file drops out of newItems while later files go on.
					this.error = ex;
					this.msg(ex);
				}
			}

			Start.checkStatus(tracker);
		}
		return true;
	}
}
