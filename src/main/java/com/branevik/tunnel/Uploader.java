/*
 * Makes the sync client's HTTP calls. login posts the credentials and keeps the CrushAuth cookie
 * in a shared StringBuffer, and every other call sends it back as a Cookie header. open builds
 * each request URL from the controller's url plus the encoded path. post always targets the
 * controller's server folder with a form body. read takes the response as UTF-8 text, in which
 * login and delete look for ">success<".
 */
package com.branevik.tunnel;

import branevik.handlers.Common;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Properties;
import java.util.Vector;

/**
 * The sync client's HTTP calls. The controller holds url, path (the server folder), username and
 * password; auth is the CrushAuth cookie's value that login gives.
 */
public class Uploader {
	/**
	 * The header is read before the body. It must hold "CrushAuth=" followed by a ";". For
	 * example, "CrushAuth=abc123; path=/" leaves "abc123" in auth, which is first cleared so the
	 * shared buffer changes in place.
	 */
	public static void login(Properties controller, boolean unused, StringBuffer auth) throws Exception {
		HttpURLConnection urlc = post(controller, null, "command=login&" +
				"username=" + URLEncoder.encode(controller.getProperty("username"), "UTF-8") + "&" +
				"password=" + URLEncoder.encode(controller.getProperty("password"), "UTF-8"));
		String cookie = urlc.getHeaderField("Set-Cookie");
		if(read(urlc).indexOf(">success<") < 0)
			throw new IOException("Username or password is incorrect.");
		cookie = cookie.substring(cookie.indexOf("CrushAuth=") + "CrushAuth=".length());
		auth.setLength(0);
		auth.append(cookie.substring(0, cookie.indexOf(";")));
	}
	/**
	 * PUT with the file's modified time, which the server keeps.
	 */
	public static void upload(Properties controller, String auth, File f, String path) throws Exception {
		HttpURLConnection urlc = open(controller, auth, path, "PUT");
		urlc.setRequestProperty("modified", "" + f.lastModified());
		// Streams the body with the file's length as Content-Length instead of buffering it in
		// memory.
		urlc.setFixedLengthStreamingMode(f.length());
		Common.copyStreams(new FileInputStream(f), urlc.getOutputStream(), true, true);
		// Reading the response completes the request. HttpURLConnection.getInputStream throws an
		// IOException on an error status, which fails the upload.
		read(urlc);
	}
	/**
	 * A download that fails part way leaves no file, so a partial file is never taken for a newer one.
	 */
	public static void download(Properties controller, String auth, String path, File f) throws Exception {
		HttpURLConnection urlc = open(controller, auth, path, "GET");
		try {
			// The output stream creates or empties f before any bytes arrive.
			Common.copyStreams(urlc.getInputStream(), new FileOutputStream(f), true, true);
		}catch(IOException e) {
			f.delete();
			throw e;
		}
	}
	public static void delete(Properties controller, String auth, String path) throws Exception {
		if(read(post(controller, auth, "command=delete&path=" + URLEncoder.encode(path, "UTF-8"))).indexOf(">success<") < 0)
			throw new IOException("The server did not delete " + path);
	}
	/**
	 * The rows (rid, path, size, modified, deleted) after lastRID, read with only java.* classes
	 * and arrays of them allowed; unlike DropPanel's Test, arrays of primitives are refused too.
	 */
	public static Vector getSyncTableData(Properties controller, String auth, String path, String lastRID) throws Exception {
		HttpURLConnection urlc = post(controller, auth, "command=getSyncTableData&" +
				"path=" + URLEncoder.encode(path, "UTF-8") + "&" +
				"table=files&" +
				"lastRID=" + lastRID);
		ObjectInputStream ois = new ObjectInputStream(urlc.getInputStream()) {
			protected Class resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
				// Array prefixes are stripped first. "[Ljava.lang.String;" becomes
				// "java.lang.String;" and passes, while "[I" keeps its name, does not start with
				// "java." and is refused.
				if(!desc.getName().replaceAll("^\\[+L", "").startsWith("java."))
					throw new InvalidClassException(desc.getName(), "Unexpected class in sync data");
				return super.resolveClass(desc);
			}
			protected Class resolveProxyClass(String[] interfaces) throws IOException {
				// Proxy classes are always refused.
				throw new InvalidClassException("Unexpected proxy class in sync data");
			}
		};
		Vector rows = (Vector)ois.readObject();
		ois.close();
		return rows;
	}
	static HttpURLConnection open(Properties controller, String auth, String path, String method) throws Exception {
		String url = controller.getProperty("url");
		// The path must start with "/", which is dropped. Each segment is encoded, with spaces
		// turned into %20 instead of "+", so "/a b/c+d" adds "a%20b/c%2Bd". Limit -1 keeps a
		// trailing empty segment, so a trailing slash survives.
		String[] parts = path.substring(1).split("/", -1);
		for(int x = 0; x < parts.length; x++)
			url += (x > 0 ? "/" : "") + URLEncoder.encode(parts[x], "UTF-8").replace("+", "%20");
		HttpURLConnection urlc = (HttpURLConnection)new URL(url).openConnection();
		urlc.setRequestMethod(method);
		if(auth != null)
			urlc.setRequestProperty("Cookie", "CrushAuth=" + auth + ";");
		urlc.setUseCaches(false);
		// Only non-GET requests open a request body.
		urlc.setDoOutput(!method.equals("GET"));
		return urlc;
	}
	static HttpURLConnection post(Properties controller, String auth, String body) throws Exception {
		HttpURLConnection urlc = open(controller, auth, controller.getProperty("path"), "POST");
		// The body is written here. The request completes when the caller reads the response.
		urlc.getOutputStream().write(body.getBytes("UTF8"));
		return urlc;
	}
	static String read(HttpURLConnection urlc) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		Common.copyStreams(urlc.getInputStream(), out, true, true);
		return new String(out.toByteArray(), "UTF8");
	}
}
