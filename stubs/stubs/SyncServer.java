// Stand-in for the server side of the sync client's HTTP calls, for running and testing the client.
package stubs;

import branevik.handlers.Common;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.Properties;
import java.util.Vector;

/**
 * The calls of DropPanel's Test and Purge, Scanner and Uploader.
 *   java -cp target/branevik.jar stubs.SyncServer <port> <folder> <user> <password>
 * It listens on 127.0.0.1; server paths are folders under <folder>. The sync table (rid, path,
 * size, modified, deleted; one row per change) is kept in memory only.
 */
public class SyncServer implements HttpHandler {
	File root = null;
	String user = null;
	String password = null;
	Vector rows = new Vector();
	Vector sessions = new Vector();
	long rid = 0;

	public static void main(String[] args) throws Exception {
		start(Integer.parseInt(args[0]), args[1], args[2], args[3]);
		System.out.println("Sync stand-in on 127.0.0.1:" + args[0] + " serving " + args[1]);
	}

	public static HttpServer start(int port, String folder, String user, String password) throws IOException {
		SyncServer s = new SyncServer();
		s.root = new File(folder);
		s.user = user;
		s.password = password;
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", s);
		server.start();
		return server;
	}

	public void handle(HttpExchange ex) throws IOException {
		try {
			String cookie = ex.getRequestHeaders().getFirst("Cookie");
			String id = (cookie == null || cookie.indexOf("CrushAuth=") < 0) ? "" : cookie.replaceAll(".*CrushAuth=([^;]*).*", "$1");
			if(id.equals(""))
				id = Common.makeBoundary(20);
			ex.getResponseHeaders().add("Set-Cookie", "CrushAuth=" + id + "; path=/");
			Properties form = new Properties();
			if(ex.getRequestMethod().equals("POST")) {
				ByteArrayOutputStream body = new ByteArrayOutputStream();
				Common.copyStreams(ex.getRequestBody(), body, true, true);
				String[] pairs = new String(body.toByteArray(), "UTF8").split("&");
				for(int x = 0; x < pairs.length; x++)
					if(pairs[x].indexOf("=") > 0)
						form.put(URLDecoder.decode(pairs[x].substring(0, pairs[x].indexOf("=")), "UTF-8"), URLDecoder.decode(pairs[x].substring(pairs[x].indexOf("=") + 1), "UTF-8"));
			}
			String command = form.getProperty("command", "");
			if(command.equals("login")) {
				boolean ok = user.equals(form.getProperty("username")) && password.equals(form.getProperty("password"));
				if(ok)
					sessions.addElement(id);
				reply(ex, 200, result(ok));
				return;
			}
			if(!sessions.contains(id)) {
				reply(ex, 403, "Not logged in.".getBytes("UTF8"));
				return;
			}
			String path = Common.dots(form.getProperty("path", ex.getRequestURI().getPath()));
			File f = new File(root, path);
			if(command.equals("getXMLListing")) {
				if(!f.isDirectory()) {
					reply(ex, 200, result(false));
					return;
				}
				String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><listingInfo>";
				File[] list = f.listFiles();
				for(int x = 0; x < list.length; x++)
					xml += "<listing><name>" + list[x].getName().replaceAll("&", "&amp;").replaceAll("<", "&lt;") + "</name>" +
							"<type>" + (list[x].isDirectory() ? "DIR" : "FILE") + "</type><size>" + list[x].length() + "</size>" +
							"<modified>" + list[x].lastModified() + "</modified></listing>";
				reply(ex, 200, (xml + "</listingInfo>").getBytes("UTF8"));
			}else if(command.equals("getSyncTableData")) {
				if(!f.isDirectory()) {
					reply(ex, 404, "No such folder.".getBytes("UTF8"));
					return;
				}
				Vector found = new Vector();
				for(int x = 0; x < rows.size(); x++) {
					Properties row = (Properties)rows.elementAt(x);
					if(row.getProperty("path").startsWith(path) && Long.parseLong(row.getProperty("rid")) > Long.parseLong(form.getProperty("lastRID", "0")))
						found.addElement(row);
				}
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				ObjectOutputStream oos = new ObjectOutputStream(out);
				oos.writeObject(found);
				oos.close();
				reply(ex, 200, out.toByteArray());
			}else if(command.equals("purgeSync")) {
				File[] list = f.listFiles();
				for(int x = 0; list != null && x < list.length; x++)
					deleteAll(list[x]);
				for(int x = rows.size() - 1; x >= 0; x--)
					if(((Properties)rows.elementAt(x)).getProperty("path").startsWith(path))
						rows.removeElementAt(x);
				reply(ex, 200, result(f.isDirectory()));
			}else if(command.equals("delete")) {
				if(f.isFile() && f.delete())
					addRow(path, "0", "" + System.currentTimeMillis(), "true");
				reply(ex, 200, result(!f.exists()));
			}else if(ex.getRequestMethod().equals("PUT")) {
				f.getParentFile().mkdirs();
				Common.copyStreams(ex.getRequestBody(), new FileOutputStream(f), true, true);
				String modified = ex.getRequestHeaders().getFirst("modified");
				f.setLastModified(Long.parseLong(modified));
				addRow(path, "" + f.length(), modified, "false");
				reply(ex, 200, result(true));
			}else if(ex.getRequestMethod().equals("GET") && f.isFile()) {
				ex.sendResponseHeaders(200, f.length());
				Common.copyStreams(new FileInputStream(f), ex.getResponseBody(), true, true);
			}else
				reply(ex, 404, "Not found.".getBytes("UTF8"));
		}catch(Exception e) {
			Common.debug(1, e);
			reply(ex, 500, ("" + e).getBytes("UTF8"));
		}finally {
			ex.close();
		}
	}
	void addRow(String path, String size, String modified, String deleted) {
		rid = Math.max(rid + 1, System.currentTimeMillis());
		Properties row = new Properties();
		row.put("rid", "" + rid);
		row.put("path", path);
		row.put("size", size);
		row.put("modified", modified);
		row.put("deleted", deleted);
		rows.addElement(row);
	}
	void deleteAll(File f) {
		File[] list = f.listFiles();
		for(int x = 0; list != null && x < list.length; x++)
			deleteAll(list[x]);
		f.delete();
	}
	byte[] result(boolean ok) throws IOException {
		return ("<commandResult><response>" + (ok ? "success" : "failure") + "</response></commandResult>").getBytes("UTF8");
	}
	void reply(HttpExchange ex, int code, byte[] b) throws IOException {
		ex.sendResponseHeaders(code, b.length);
		ex.getResponseBody().write(b);
	}
}
