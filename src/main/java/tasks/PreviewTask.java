/*
 * Runs the server's preview conversion on each item whose url passes the source filter and uses
 * the file protocol, logging each converted one. Every item is passed on unchanged.
 */
package tasks;

import CrushTask.Start;

import com.branevik.client.VRL;

import branevik.handlers.Common;
import branevik.server.ServerStatus;

import java.io.File;
import java.util.Properties;
import java.util.Vector;

public class PreviewTask extends Task {

	public PreviewTask(Properties prefs, Vector items, Properties info, Vector threads) {
		super(prefs, items, info, threads);
	}

	@Override
	public Task go() {
		run();
		return null;
	}

	public void run() {
		try {
			for (int x = 0; x < items.size(); x++) {
				// loop through items
				Start.checkStatus(tracker);
				Properties item = (Properties) items.elementAt(x);
				this.lastItem = item;
				String url = item.getProperty("url");
				if (Common.do_search(prefs.getProperty("sourceFilter"), url, false, 0) == false) {
					continue;
				}
				Start.checkStatus(tracker);
				// Items with other protocols are skipped without a log entry.
				if (new VRL(url).getProtocol().equalsIgnoreCase("file")) {
					Start.checkStatus(tracker);
					ServerStatus.thisObj.preview.doConvert(new File(new VRL(url).getPath()));
					this.log(true, "true", item);
				}
			}
			// newItems becomes the same Vector as items, so filtered and skipped items go on too;
			// an exception before this line leaves newItems unset.
			newItems = items;
		} catch (Exception e) {
			this.error = e;
			this.msg(e);
			log(false, e.toString(), null);
		}
	}
}
