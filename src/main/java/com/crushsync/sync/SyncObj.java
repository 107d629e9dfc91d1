/*
 * Serves the job tasks' file operations by URL. Each operation turns its URL into a VRL path and
 * calls LocalFile, which can hand back an Exception as a return value rather than throw it.
 * get_item and stream turn those values into thrown exceptions, while rename, mkdir and delete
 * report through their return value or a later check. Logging happens only when someone has
 * registered the Vector for this instance.
 */
package com.crushsync.sync;

import branevik.LocalFile;
import com.branevik.client.VRL;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

/**
 * File access for the job tasks, done through LocalFile rooted at the file system's root. Its
 * lines go into the Vector registered as "crushsync.memorylog"+toString() in the system
 * properties.
 */
public class SyncObj{
    Properties prefs = null;
    LocalFile lf = new LocalFile(null, "file:///", null);

    public SyncObj(Properties prefs){
        this.prefs = prefs;
    }

    void log(String s){
        // The key includes Object.toString, class name and hash, so each instance has its own log.
        Vector log = (Vector)System.getProperties().get("crushsync.memorylog"+this);
        if(log != null)
            log.addElement(s);
    }

    Properties item(String url){
        Properties item = new Properties();
        item.put("url", new VRL(url).toString());
        return item;
    }

    Properties get_item(String url) throws Exception{
        // "/tmp/a" is asked for as "tmp/a", relative to the root. A returned Exception is thrown,
        // and null becomes "Not found".
        Object o = lf.get_item(new VRL(url).getPath().substring(1));
        if(o instanceof Exception)
            throw (Exception)o;
        if(o == null)
            throw new Exception("Not found:"+url);
        return (Properties)o;
    }

    public long getLength(String url) throws Exception{
        // A missing "size" or "modified" makes parseLong throw NumberFormatException.
        return Long.parseLong(get_item(url).getProperty("size"));
    }

    public long getLastModified(String url) throws Exception{
        return Long.parseLong(get_item(url).getProperty("modified"));
    }

    public boolean rename(String url1, String url2){
        log("rename "+url1+" to "+url2);
        return ((Boolean)lf.rename(item(url1), item(url2))).booleanValue();
    }

    /**
     * Makes the folder and its parents; a modified time of 0 leaves the folder's date.
     */
    public void mkdir(String url, long modified){
        log("mkdir "+url);
        lf.doCommand("MKD", item(url));
        if(modified > 0)
            setLastModified(url, modified);
    }

    public void setLastModified(String url, long modified){
        // Works on java.io.File directly, not through LocalFile.
        new File(new VRL(url).getPath()).setLastModified(modified);
    }

    public InputStream getInputStream(String url, long pos) throws IOException{
        log("get "+url);
        // pos is the byte offset where reading starts.
        return (InputStream)stream(lf.getInputStream(new Long(pos), item(url)));
    }

    public OutputStream getOutputStream(String url, long pos, long size, boolean binary) throws IOException{
        log("put "+url);
        return (OutputStream)stream(lf.getOutputStream(new Long(pos), item(url)));
    }

    Object stream(Object o) throws IOException{
        // An IOException is thrown as is, and any other exception is wrapped with its message, so
        // callers only need to catch IOException.
        if(o instanceof IOException)
            throw (IOException)o;
        if(o instanceof Exception)
            throw new IOException(((Exception)o).getMessage());
        return o;
    }

    public void closeTransfer(InputStream in) throws IOException{
        in.close();
    }

    public void closeTransfer(OutputStream out, String url) throws IOException{
        out.close();
        log("closed "+url);
    }

    /**
     * True only when the item is gone afterwards. A folder goes only once it is empty.
     */
    public boolean delete(String url){
        log("delete "+url);
        String path = new VRL(url).getPath();
        // RMD for folders and DELE otherwise. The result comes from checking the path afterwards,
        // so a failed delete returns false instead of throwing.
        lf.doCommand(new File(path).isDirectory()?"RMD":"DELE", item(url));
        return !new File(path).exists();
    }

    /**
     * Adds the items under url to list, to the given depth, each folder before what it holds.
     */
    public void getList(String url, String root, List list, Object filter, int depth, boolean unused1, boolean unused2) throws Exception{
        String path = new VRL(url).getPath();
        if(!path.endsWith("/"))
            path += "/";
        log("list "+path);
        Vector listing = new Vector();
        lf.getListing(listing, path.substring(0, path.length()-1));
        for(int x=0; x<listing.size(); x++){
            Properties p = (Properties)listing.elementAt(x);
            HashMap item = new HashMap();
            item.put("url", p.getProperty("url"));
            item.put("name", p.getProperty("name"));
            item.put("path", path);
            item.put("size", p.getProperty("size"));
            item.put("modified", p.getProperty("modified"));
            item.put("type", p.getProperty("type"));
            list.add(item);
            // Depth 1 lists one level and each deeper call lowers it. The folder is added before
            // its contents, and root and filter pass through unchanged.
            if(p.getProperty("type").equals("DIR") && depth > 1)
                getList(p.getProperty("url"), root, list, filter, depth-1, unused1, unused2);
        }
    }

    public void close(){
    }
}
