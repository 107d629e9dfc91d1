package tasks;

import CrushTask.Start;

import branevik.handlers.Common;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Properties;
import java.util.Vector;

/**
 * Calls a URL once per item with the configured method, sending the post body unless it is GET;
 * destUrl and post are substituted per item before each call.
 */
public class HttpTask extends Task {
	public HttpTask(Properties prefs, Vector items, Properties info, Vector threads) {
		super(prefs, items, info, threads);
	}

	public void run() {
		try {
			// With no incoming items, a single item built from destPath is used so the request
			// still runs once.
			if (items.size() == 0) {
				Properties pp = new Properties();
				pp.put("url", prefs.getProperty("destPath"));
				items.addElement(pp);
			}
			int processed = 0;
			// Every incoming item is passed on, whether or not its request succeeds.
			newItems.addAll(items);
			for (int x = 0; x < items.size(); x++) {
				boolean success = false;
				Exception lastError = null;
				Start.checkStatus(tracker);
				// if we are recent jobs type we will just process the last one added
				if (prefs.getProperty("recent", "").equals("true")) {
					// Jumping to the last index also ends the loop after this pass.
					x = items.size() - 1;
				}
				Properties item = (Properties) items.elementAt(x);
				this.lastItem = item;
				if (Common.do_search(prefs.getProperty("sourceFilter"), item.getProperty("url"), false, 0) == false) {
					continue;
				}

				Start.checkStatus(tracker);

				HttpURLConnection urlc = null;
				try {
					String destUrl = replace_vars_line(prefs.getProperty("destUrl"), item, info);
					String post = replace_vars_line(prefs.getProperty("post", ""), item, info);

					msg("url before:" + prefs.getProperty("destUrl"));
					msg("post before:" + prefs.getProperty("post"));
					msg("url after:" + destUrl);
					msg("post after:" + post);

					// With retries of 2 this makes up to 3 attempts.
					for (int i = 0; i < Integer.parseInt(prefs.getProperty("retries")) + 1; i++) {
						Start.checkStatus(tracker);
						try {
							log(true, "Connecting to destUrl:" + destUrl, item);
							urlc = (HttpURLConnection) new URL(destUrl).openConnection();
							urlc.setReadTimeout(30000);
							urlc.setDoOutput(true);
							urlc.setDoInput(true);

							if (prefs.getProperty("username", "").equals("") == false) {
								urlc.setRequestProperty("Authorization",
										"Basic " + Common.encode64((prefs.getProperty("username", "") + ":" + prefs.getProperty("password", "")))
												.trim());
							}
							urlc.setRequestMethod(prefs.getProperty("httpMethod").toUpperCase().trim());

							// a GET sends no body, since opening the output stream would turn it into a POST
							if (!urlc.getRequestMethod().equals("GET")) {
								OutputStream os = urlc.getOutputStream();
								os.write(post.getBytes("UTF8"));
								os.close();
							}

							BufferedReader in = new BufferedReader(new InputStreamReader(urlc.getInputStream(), "UTF8"));
							String data = "";
							while ((data = in.readLine()) != null) {
								Start.checkStatus(tracker);
								msg(data);
							}
							in.close();
							success = true;
							break;
						} catch (Exception e) {
							lastError = e;
							if (urlc != null) {
								urlc.disconnect();
							}
							log(false, "Error:" + e.toString(), item);
							msg(e);
							// Waits 10 seconds after every failed attempt, including the last one.
							Thread.sleep(10000);
						}
						msg("This url was just called:\r\n" + destUrl + "\r\n\r\n" + post);
					}
					if (processed++ > Integer.parseInt(prefs.getProperty("maxFiles"))) {
						Thread.sleep(Integer.parseInt(prefs.getProperty("delay")));
					}
				} catch (Exception e) {
					log(false, e.toString(), null);
					msg(e);
				} finally {
					if (urlc != null) {
						urlc.disconnect();
					}
				}
				this.log(success, success + "", item);
				// Only an error from the attempts stops the remaining items; setup errors leave
				// lastError null and the next item still runs.
				if (success == false && lastError != null) {
					throw lastError;
				}
			}
		} catch (Exception e) {
			this.error = e;
			this.msg(e);
			log(false, e.toString(), null);
		}
	}
}
