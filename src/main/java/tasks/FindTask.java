/*
 * Lists the location given by findUrl and passes on the entries that match findFilter and are old
 * enough, after confirming the listing does not change across two scans three seconds apart. Each
 * pass opens a SyncObj and collects qualifying entries into check1. It can rescan into check2, and
 * it adds check1 to newItems only when both scans agree in count, order, URL and size. Otherwise
 * it scans again after retry_delay seconds until retry_minutes have passed. Protocol log lines
 * collect in ftpLogIn and are relayed by drainLog.
 */
package tasks;

import CrushTask.Start;

import com.branevik.client.VRL;
import com.crushsync.Common;
import com.crushsync.sync.SyncObj;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Properties;
import java.util.Vector;

public class FindTask extends Task{
    /**
     * Receives log entries for each scan's connection, registered under a system property keyed by
     * that connection's string form.
     */
    Vector ftpLogIn = new Vector();
    
    public FindTask(Properties prefs, Vector items, Properties info, Vector threads){
        super(prefs, items, info, threads);
        
    }
    
    public void run() {
        // Declared outside the try so the final empty-result check can see the last scan.
        Vector check1 = new Vector();
        try{
            String startPath = prefs.getProperty("findUrl");
            // A single input item supplies variables for findUrl. If substitution changes the
            // path, the item is treated as a trigger and dropped from the output; otherwise it is
            // kept.
            if( items.size()==1 ){
                String newStartPath = replace_vars_line(startPath, (Properties)items.elementAt(0), info);
                if( !newStartPath.equals(startPath) ){
                    items.removeAllElements();
                }
                startPath = newStartPath;
            }
            newItems.addAll(items);
            VRL u = new VRL(startPath);
            Start.checkStatus(tracker);
            long min_age = 0;
            // Minimum age in milliseconds: minutes 30 and hours 1 give 1,800,000 + 3,600,000 =
            // 5,400,000, and each day adds 86,400,000 in the loop. Zero turns the age test off.
            min_age += 1000 * 60 * Long.parseLong(prefs.getProperty("minutes", "0"));
            min_age += 1000 * 60 * 60 * Long.parseLong(prefs.getProperty("hours", "0"));
            for(int x=0; x<Long.parseLong(prefs.getProperty("days", "0")); x++){
                min_age += 1000 * 60 * 60 * 24;
            }
            int retry_minutes = Integer.parseInt(prefs.getProperty("retry_minutes", "0"));
            int retry_delay = Integer.parseInt(prefs.getProperty("retry_delay", "0"));
            long retry_start = System.currentTimeMillis();
            while(true){
                // each scan opens its own SyncObj, as the finally below closes it
                SyncObj so = Common.getSyncObj(u.toString(), prefs);
                System.getProperties().put("crushsync.memorylog"+so.toString(), ftpLogIn);
                try{
                    check1.removeAllElements();
                    ArrayList<HashMap> v = new ArrayList();
                    // depth defaults to 1; each listed entry is a HashMap that is copied into a
                    // new Properties item below.
                    so.getList(u.toString(), "/", v, null, Integer.parseInt(prefs.getProperty("depth", "1")), false, true);
                    for(int x=0; x<v.size(); x++){
                        Start.checkStatus(tracker);
                        Properties item = new Properties();
                        item.putAll((HashMap)v.get(x));
                        
                        lastItem = item;
                        String url = item.getProperty("url");

                        // An entry qualifies when the filter matches and its modified time is
                        // older than now minus min_age. An entry without a modified value counts
                        // as modified now, so it fails whenever min_age is set.
                        if( branevik.handlers.Common.do_search(prefs.getProperty("findFilter"), url, false, 0) && (min_age==0 || System.currentTimeMillis()-min_age > Long.parseLong(item.getProperty("modified", System.currentTimeMillis()+""))) ){
                            Start.checkStatus(tracker);
                            if( !prefs.getProperty("absolute_paths", "true").equals("true") ){
                                String path = item.getProperty("path");
                                if( path.startsWith("/") && !u.getPath().startsWith("/") )
                                    path = path.substring(1);
                                // For relative paths, the start path minus its last character is
                                // cut off: start path "/in/" and entry path "/in/a/b.txt" give
                                // "/a/b.txt". The entry's leading slash is removed first when the
                                // start path has none.
                                item.put("path", path.substring(u.getPath().length()-1));
                            }
                            check1.addElement(item);
                            log(true, "Check1:true", item);
                        }
                    }
                    drainLog();
                    Vector check2 = new Vector();
                    // Scan a second time to detect files that are still being written
                    if( prefs.getProperty("changing", "true").equals("true") ){
                        Thread.sleep(3000);
                        Start.checkStatus(tracker);
                        ArrayList v2 = new ArrayList();
                        so.getList(u.toString(), "/", v2, null, Integer.parseInt(prefs.getProperty("depth", "1")), false, true);
                        for(int x=0; x<v2.size(); x++){
                            Start.checkStatus(tracker);
                            Properties item = new Properties();
                            item.putAll((HashMap)v2.get(x));
                            lastItem = item;
                            String url = item.getProperty("url");
                            if( branevik.handlers.Common.do_search(prefs.getProperty("findFilter"), url, false, 0) && (min_age==0 || System.currentTimeMillis()-min_age > Long.parseLong(item.getProperty("modified", System.currentTimeMillis()+""))) ){
                                Start.checkStatus(tracker);
                                check2.addElement(item);
                                log(true, "Check2:true", item);
                            }
                        }
                    }
                    // With the check off, same is true and check1 is used as it is; otherwise the
                    // counts must match before entries are compared pairwise in listing order.
                    // Only URL and size are compared, so the relative-path rewrite on check1 does
                    // not matter here.
                    boolean same = check1.size()==check2.size()||prefs.getProperty("changing", "true").equals("false");
                    if( same ){
                        if( prefs.getProperty("changing", "true").equals("true") ){
                            for(int x=0; x<check1.size(); x++){
                                Start.checkStatus(tracker);
                                Properties i1 = (Properties)check1.elementAt(x);
                                Properties i2 = (Properties)check2.elementAt(x);
                                if( !i1.getProperty("url").equals(i2.getProperty("url")) || !i1.getProperty("size", "0").equals(i2.getProperty("size", "0")) ){
                                    Start.checkStatus(tracker);
                                    same = false;
                                    lastItem = i1;
                                    log(true, "Item1 different", i1);
                                    log(true, "Item2 different", i2);
                                    break;
                                }
                            }
                        }
                        if( same ){
                            Start.checkStatus(tracker);
                            for(int x=0; x<check1.size(); x++){
                                Start.checkStatus(tracker);
                                Properties i = (Properties)check1.elementAt(x);
                                // Name, path and size are copied under the_file_* keys, and the
                                // task's key settings travel with each item, so CopyTask can open
                                // the source with the item's own ssh_* fields.
                                i.put("the_file_name", i.getProperty("name"));
                                i.put("the_file_path", i.getProperty("path"));
                                i.put("the_file_size", i.getProperty("size", "0"));
                                i.put("ssh_private_key", prefs.getProperty("ssh_private_key", ""));
                                i.put("ssh_private_key_pass", prefs.getProperty("ssh_private_key_pass", ""));
                                i.put("ssh_two_factor", prefs.getProperty("ssh_two_factor", "false"));
                                log(true, "Added:true", i);
                                msg("Added:"+i.getProperty("name"));
                                newItems.addElement(i);
                            }
                        }
                    }
                    // A stable result ends the search at once; the retry timing below applies only
                    // to unstable scans.
                    if( same )
                        break;
                    log(true, "Found files were still changing.  Ignoring.", lastItem);
                }finally{
                    System.getProperties().remove("crushsync.memorylog"+so.toString());
                    so.close();
                }
                // Once retry_minutes have passed the search gives up. With fail_no_files it
                // throws; otherwise it ends without adding anything. Example: retry_minutes 0
                // gives up after the first unstable pass.
                if( (retry_minutes*1000*60) < (System.currentTimeMillis()-retry_start) ){
                    log(true, "Giving up looking for files after "+retry_minutes+" minutes.", lastItem);
                    if( prefs.getProperty("fail_no_files", "false").equals("true")){
                        throw new Exception("No stable items were found.");
                    }
                    break;
                }else{
                    log(true, "Waiting "+retry_delay+" seconds and scanning again.", lastItem);
                    Thread.sleep(1000*retry_delay);
                }
            }
            // Also fails when the last scan found nothing that matched, even if it was stable.
            if( prefs.getProperty("fail_no_files", "false").equals("true") && check1.size()==0 ){
                throw new Exception("No items were found.");
            }
            
        }catch(Exception e){
            error = e;
            msg(e);
            log(false, e.toString(), null);
        }
        // Runs after errors too, so captured protocol lines are still shown.
        drainLog();
    }
    
    public void drainLog() {
        while(ftpLogIn.size() > 0 ){
            msg(ftpLogIn.remove(0).toString());
        }
    }
    
}
