/*
 * Renames each item that passes the source filter to newName with the item's variables substituted
 * and slashes normalized, retrying on failure. Renamed items go on with their new url and
 * unmatched ones go on unchanged. Folders already renamed are remembered in parentItems so that,
 * with skipSubitems (default "true"), later items under them are remapped rather than renamed
 * again.
 */
package tasks;

import CrushTask.Start;

import com.branevik.client.VRL;
import com.crushsync.sync.SyncObj;

import branevik.handlers.Common;

import java.util.Properties;
import java.util.Vector;

public class RenameTask extends Task {

	public RenameTask(Properties prefs, Vector items, Properties info, Vector threads) {
		super(prefs, items, info, threads);
	}

	public void run()  {
		try {
			Vector parentItems = new Vector();
			for (int x = 0; x < items.size(); x++) {
				Start.checkStatus(tracker);
				Properties item = (Properties) items.elementAt(x);
				this.lastItem = item;
				String url = item.getProperty("url");
				if (Common.do_search(prefs.getProperty("sourceFilter"), url, false, 0) == false) {
					newItems.addElement(item);
					continue;
				}
					Start.checkStatus(tracker);

					SyncObj syncObj = com.crushsync.Common.getSyncObj(url, new Properties());

					String newUrl = replace_vars_line(prefs.getProperty("newName"), item, info);
					newUrl = Common.dots(newUrl);
					newUrl = Common.replace_str(newUrl, "\\", "/");
					newUrl = Common.replace_str(newUrl, "://", ":\\\\");
					newUrl = Common.replace_str(newUrl, "//", "/");
					newUrl = Common.replace_str(newUrl, ":\\\\", "://");

					newUrl = new VRL(newUrl).toString();

					boolean ok = false;
					boolean parentRenamed = false;
					int retry = 0;
					// A missing or non-numeric retry leaves 0, which means one attempt; retry 2
					// gives three attempts with a one-second sleep between them and none after the
					// last.
					try {
						retry = Integer.parseInt(prefs.getProperty("retry"));
					} catch (Exception e) {
					}
					// because we are recursive, it may be renamed, so we check our list of parents first
					if (prefs.getProperty("skipSubitems", "true").equals("true")) {
						// Items under a folder already renamed are remapped from its old url to
						// its url2 and counted as done without calling rename.
						for (int xx = 0; xx < parentItems.size(); xx++) {
							Properties pitem = (Properties) parentItems.elementAt(xx);
							if (pitem.getProperty("url").endsWith("/") && item.getProperty("url").startsWith(pitem.getProperty("url"))) {
								item.put("url", Common.replace_str(item.getProperty("url"), pitem.getProperty("url"), pitem.getProperty("url2")));
								ok = true;
								parentRenamed = true;
							}
						}
					}

					while (retry-- >= 0 && ok == false) {
						Start.checkStatus(tracker);
						msg("renaming " + url + " to " + newUrl);
						ok = syncObj.rename(url, newUrl);
						if (ok == false && retry >= 0) {
							msg("rename failed, trying again..." + newUrl);
							Thread.sleep(1000);
						}
					}

					Start.checkStatus(tracker);

					if (ok) {
						// For a remapped child the clone already carries the remapped url; for a
						// direct rename, item keeps its old url and gains url2 while the clone
						// gets newUrl.
						Properties newItem = (Properties) item.clone();
							if (parentRenamed == false) {
								parentItems.addElement(item);
								// A slash is appended when a folder was renamed to a name without
								// one, so later children keep their separator after the prefix
								// swap.
								item.put("url2", newUrl + (url.endsWith("/") && !newUrl.endsWith("/") ? "/" : ""));
								newItem.put("url", newUrl);
							}
						newItems.addElement(newItem);
					}
					syncObj.close();
					// Logs the original item, which still holds the old url for a directly renamed
					// item.
					this.log(ok, ok + "", item);
			}
		} catch (Exception e) {
			this.error = e;
			this.msg(e);
			log(false, e.toString(), null);
		}
	}
}
