/*
 * Serves a directory tree under a base VRL path as file items, listings, streams and FTP-style
 * reply strings. Paths are resolved by appending them to the base path, or taken from the url of
 * an item Properties built by get_item. Most failures are returned as Exception objects or 550
 * replies rather than thrown, so callers must check what they receive. get_item and getListing
 * refuse any path with a ".." segment.
 */
package branevik;

import com.branevik.client.VRL;

import branevik.handlers.Common;
import branevik.server.VFS;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;
import java.util.TimeZone;
import java.util.Vector;

public class LocalFile{
    VFS uVFS=null;
    VRL url=null;
    Properties vItem=null;
    public LocalFile(VFS uVFS, String url, Properties vItem){
        this.uVFS=uVFS;
        this.url=new VRL(url);
        this.vItem=vItem;
    }

    /**
     * Returns null for a missing file, the item Properties for an existing one, and the caught
     * Exception otherwise, including the invalid path one.
     */
    public Object get_item(String url_path){
        try{
            // Only one trailing slash is removed. Directories get a slash added back to url below.
            if(url_path.endsWith("/"))
                url_path=url_path.substring(0, url_path.length()-1);
            if(hasParentReference(url_path))
                throw new Exception("Invalid path: "+url_path);
            File f=new File(url.getPath()+url_path);
            if(!f.exists())
                return null;
            Properties dir_item=new Properties();
            dir_item.put("url", url+url_path+(f.isDirectory()?"/":""));
            dir_item.put("local", "false");
            dir_item.put("protocol", "file");
            dir_item.put("type", f.isFile()?"FILE":"DIR");
            dir_item.put("permissions", (f.isFile()?"-":"d")+"rwxrwxrwx");
            dir_item.put("num_items", "0");
            dir_item.put("owner", "owner");
            dir_item.put("group", "group");
            dir_item.put("size", ""+f.length());
            // month, day and time_or_year are placeholders replaced after the date formatting
            // below, just as local is overwritten with "true".
            dir_item.put("month", "1");
            dir_item.put("day", "1");
            dir_item.put("time_or_year", "12:00");
            dir_item.put("name", f.getName());
            dir_item.put("local", "true");
            dir_item.put("root_dir", url_path);

            // index 0 is unused so month numbers map directly
            String[] months={"not zero based", "Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec"};
            SimpleDateFormat mmmSDF=new SimpleDateFormat ("MM");
            SimpleDateFormat ddSDF=new SimpleDateFormat ("dd");
            SimpleDateFormat yyyySDF=new SimpleDateFormat ("yyyy");
            SimpleDateFormat hhmmSDF=new SimpleDateFormat ("HH:mm");
            Date itemDate=new Date(f.lastModified());
            dir_item.put("modified", ""+itemDate.getTime());
            // MM gives e.g. "03", which is parsed to 3 and indexes "Mar".
            dir_item.put("month", months[Integer.parseInt(mmmSDF.format(itemDate))]);
            dir_item.put("day", ddSDF.format(itemDate));
            String time_or_year=hhmmSDF.format(itemDate);
            // As in an ls listing, hour and minute are shown for files modified in the current
            // year and the four-digit year otherwise, both in the default time zone.
            if(!yyyySDF.format(itemDate).equals(yyyySDF.format(new Date())))
                time_or_year=yyyySDF.format(itemDate);
            dir_item.put("time_or_year", time_or_year);

            return dir_item;
        }catch(Exception e){
            return e;
        }
    }

    public Object getListing(Vector list, String url_path){
        if(url_path.startsWith("/"))
            url_path=url_path.substring(1);
        Common.debug(0, "ls "+url+url_path);
        if(hasParentReference(url_path))
            return null;
        File file=new File(url.getPath()+url_path);
        // listFiles returns null when the path is not a readable directory, and the call then ends
        // without adding items. Results go only into list, since the return value is null either
        // way.
        File[] listing=file.listFiles();
        if(listing!=null){
            for(int x=0;x<listing.length;x++){
                File f=listing[x];
                Properties p=(Properties)get_item(url_path+"/"+f.getName());
                list.addElement(p);
            }
        }else
            return null;
        return null;
    }

    public Object getInputStream(Long seekPos, Properties item){
        try{
            Common.debug(0, "get "+item.getProperty("url"));
            VRL u=new VRL(item.getProperty("url"));
            if(!new File(u.getPath()).exists())
                return new Exception("Does not exist");
            InputStream inStream=new FileInputStream(u.getPath());
            // Skipping to seekPos lets a download resume. The caller gets the open stream and must
            // close it.
            inStream.skip(seekPos.longValue());
            return inStream;
        }catch(Exception e){
            return e;
        }
    }

    public Object getOutputStream(Long seekPos, Properties item){
        try{
            Common.debug(0, "put "+item.getProperty("url"));
            VRL u=new VRL(item.getProperty("url"));
            RandomAccessFile raf=new RandomAccessFile(u.getPath(), "rw");
            // Cutting the file to seekPos and then opening it in append mode makes writing
            // continue at seekPos. For example, a 100-byte file with seekPos 40 is cut to 40 bytes
            // and new data follows. A file shorter than seekPos is kept as is, and "rw" creates a
            // missing file.
            if(raf.length()>seekPos.longValue())
                raf.setLength(seekPos.longValue());
            raf.close();
            OutputStream outStream=new FileOutputStream(u.getPath(), true);
            return outStream;
        }catch(Exception e){
            return e;
        }
    }
    public Object doCommand(String command, Properties item){
        Common.debug(0, command+" "+item.getProperty("url"));
        VRL u=new VRL(item.getProperty("url"));
        String s="";
        try{
            // Commands match by case-insensitive prefix. DELE and RMD both use File.delete, which
            // removes only empty directories. A failed DELE, RMD or MKD ends up as a 550 reply
            // through the catch below.
            if(command.toUpperCase().startsWith("DELE")){
                if(!new File(u.getPath()).delete())
                    throw new Exception("Delete failed.");
                s="250 OK";
            }else if(command.toUpperCase().startsWith("RMD")){
                if(!new File(u.getPath()).delete())
                    throw new Exception("Delete failed.");
                s="250 OK";
            }else if(command.toUpperCase().startsWith("MKD")){
                // mkdirs returns false when the directory already exists, so the isDirectory check
                // counts that case as success.
                if(!new File(u.getPath()).mkdirs() && !new File(u.getPath()).isDirectory())
                    throw new Exception("Directory could not be made.");
                s="257 OK";
            }else if(command.toUpperCase().startsWith("MDTM")){
                SimpleDateFormat sdf=new SimpleDateFormat("yyyyMMddHHmmss");
                // The time is given in UTC. A missing file ends up as a 550 reply through the
                // catch below.
                sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
                if(new File(u.getPath()).exists())
                    s="213 "+sdf.format(new Date(new File(u.getPath()).lastModified()));
                else
                    throw new Exception("File does not exist.");
            }else if(command.toUpperCase().startsWith("SIZE")){
                // A missing file here returns an Exception object instead of a 550 string, and a
                // directory gets a 550 reply.
                if(new File(u.getPath()).exists()){
                    if(new File(u.getPath()).isDirectory())
                        s="550 Not a plain file.";
                    else
                        s="213 "+new File(u.getPath()).length();
                }else
                    return new Exception("File does not exist.");
            }else
                s="200 Ignoring command.";
        }catch(Exception e){
            Common.debug(1, e);
            s="550 "+e.getMessage();
        }
        return s;
    }

    public Object rename(Properties item1, Properties item2){
        Common.debug(0, "rename "+item1.getProperty("url")+"   to   "+item2.getProperty("url"));
        VRL u1=new VRL(item1.getProperty("url"));
        VRL u2=new VRL(item2.getProperty("url"));
        // Returns whether File.renameTo succeeded. No parent-reference check is made here.
        return new Boolean(new File(u1.getPath()).renameTo(new File(u2.getPath())));
    }

    private static boolean hasParentReference(String path){
        // Backslashes become slashes so that both separators are checked. Only an exact ".."
        // segment matches, e.g. "a/../b" is refused but "a..b" is not.
        String[] parts=path.replace('\\', '/').split("/");
        for(int x=0;x<parts.length;x++){
            if(parts[x].equals(".."))
                return true;
        }
        return false;
    }
}
