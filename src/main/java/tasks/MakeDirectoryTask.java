/*
 * Creates one directory per item at destPath with the item's variables substituted, using a single
 * item built from the raw destPath when no items are given. Items failing the source filter pass
 * on untouched; created ones are logged and passed on.
 */
package tasks;

import CrushTask.Start;

import com.branevik.client.VRL;
import com.crushsync.sync.SyncObj;

import branevik.handlers.Common;

import java.util.Properties;
import java.util.Vector;

public class MakeDirectoryTask extends Task {

	public MakeDirectoryTask(Properties prefs, Vector items, Properties info, Vector threads) {
		super(prefs, items, info, threads);
	}

	public void run()  {
		try {
			if (items.size() == 0) {
				Properties pp = new Properties();
				pp.put("url", prefs.getProperty("destPath"));
				items.addElement(pp);
			}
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
				String dirUrl = replace_vars_line(prefs.getProperty("destPath"), item, info);
				dirUrl = Common.dots(dirUrl);
				dirUrl = Common.replace_str(dirUrl, "\\", "/");
				dirUrl = Common.replace_str(dirUrl, "://", ":\\\\");
				dirUrl = Common.replace_str(dirUrl, "//", "/");
				dirUrl = Common.replace_str(dirUrl, ":\\\\", "://");

				dirUrl = new VRL(dirUrl).toString();

				msg("MakeDirectory:" + dirUrl);

				SyncObj dirSyncObj = com.crushsync.Common.getSyncObj(dirUrl, new Properties());

				Start.checkStatus(tracker);

				// A failure here ends the loop, so later items are neither created nor passed on.
				dirSyncObj.mkdir(dirUrl, d.getTime());
				dirSyncObj.close();
				this.log(true, "true", item);
				newItems.addElement(item);
			}

		} catch (Exception e) {
			this.error = e;
			this.msg(e);
			log(false, e.toString(), null);
		}
	}
}
