/*
 * Copies or moves each item whose URL passes the source filter to a destination built from the
 * destPath setting, with SyncObj connections for both ends. run hands each match to doCopy, which
 * can wait for the source to stop changing, tries a rename when moving, and otherwise streams the
 * data over a configurable number of attempts. Protocol log lines from the source and destination
 * connections collect in ftpLogIn and ftpLogOut, and drainLog relays them after each step. Items
 * that fail the filter and items that were copied go to newItems; an item whose copy fails is left
 * out.
 */
package tasks;

import CrushTask.Start;

import com.branevik.client.VRL;
import com.crushsync.sync.SyncObj;

import branevik.handlers.Common;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.Properties;
import java.util.Vector;
import java.util.concurrent.TimeoutException;

public class CopyTask extends Task{
    
    /**
     * Receives log entries for the source connection; it is registered under a system property
     * keyed by that connection's string form and emptied by drainLog.
     */
    Vector ftpLogIn = new Vector();
    /**
     * Same role for the destination connection opened in each copy attempt.
     */
    Vector ftpLogOut = new Vector();
    
    public CopyTask(Properties prefs, Vector items, Properties info, Vector threads){
        super(prefs, items, info, threads);
                        
    }
    
    public void run() {
        try{
            for(int x=0; x<items.size(); x++){
                Start.checkStatus(tracker);
                Properties item = (Properties)items.elementAt(x);
                lastItem = item;
                String url = item.getProperty("url");
                if( Common.do_search(prefs.getProperty("sourceFilter"), url, false, 0)){
                    Start.checkStatus(tracker);
                    // preserveModifiedDate, changed and changedTimeout have no defaults, so all
                    // three must be set; a missing or non-numeric value throws and ends the whole
                    // run in the catch below. run always passes false for delete_after, so it
                    // copies and never moves.
                    boolean results = this.doCopy(url, item, false, prefs.getProperty("preserveModifiedDate").equals("true"), Integer.parseInt(prefs.getProperty("changed")), Integer.parseInt(prefs.getProperty("changedTimeout")));
                    log(results, results + "", item);
                }else{
                    newItems.addElement(item);
                }
                drainLog();
            }
        }catch(Exception e){
            msg(e);
            log(false, e.toString(), null);
            drainLog();
        }
    }

    public void drainLog() {
        // The IN and OUT prefixes tell source traffic from destination traffic; entries are
        // removed as they are written, so each line is shown once.
        while(ftpLogIn.size() > 0 ){
            msg("IN:"+ftpLogIn.remove(0).toString());
        }
        while(ftpLogOut.size() > 0 ){
            msg("OUT:"+ftpLogOut.remove(0).toString());
        }
    }

    public boolean doCopy(String url_str, Properties item, boolean delete_after, boolean setModified, int changed, int changedTimeout) throws Exception {
        Start.checkStatus(tracker);
        Properties prefs_temp = new Properties();
        // The source is opened with the item's own key settings, so each item can carry the
        // credentials it was found with, as FindTask and addAfterCopy set these fields.
        prefs_temp.put("ssh_private_key", item.getProperty("ssh_private_key", ""));
        prefs_temp.put("ssh_private_key_pass", item.getProperty("ssh_private_key_pass", ""));
        prefs_temp.put("ssh_two_factor", item.getProperty("ssh_two_factor", "false"));
        SyncObj fd = com.crushsync.Common.getSyncObj(url_str, prefs_temp);
        System.getProperties().put("crushsync.memorylog"+fd.toString(), ftpLogIn);
        boolean copied = false;
        try{
            // Variables in destPath are filled from the item and info before the path is tidied.
            String destination_path = replace_vars_line(prefs.getProperty("destPath"), item, info);
            
            destination_path = Common.dots(destination_path);
            destination_path = Common.replace_str(destination_path, "\\", "/");
            // Protect the protocol separator while collapsing double slashes
            destination_path = Common.replace_str(destination_path, "://", ":\\\\");
            destination_path = Common.replace_str(destination_path, "//", "/");
            destination_path = Common.replace_str(destination_path, ":\\\\", "://");
            // A bare absolute path gets a file scheme prefix before it is parsed as a VRL.
            if (destination_path.startsWith("/"))
                destination_path = "file:/" + destination_path;
            
            destination_path = new VRL(destination_path).toString();
            // Every changed seconds the length and modified time are read again, and the wait ends
            // once both match the previous reading. Example: with changed 5 and changedTimeout 30,
            // readings that differ at 5 s and 10 s but match at 15 s let the copy start after
            // about 15 s. If they still differ once 30 s have passed since the first reading, a
            // TimeoutException is thrown.
            if( changed>0 ){
                try{
                    Start.checkStatus(tracker);
                    long start_length1 = fd.getLength(url_str);
                    Start.checkStatus(tracker);
                    long start_modified1 = fd.getLastModified(url_str);
                    
                    long timeout_start = new Date().getTime();
                    Start.checkStatus(tracker);
                    while( true ){
                        Thread.sleep(changed*1000);
                        Start.checkStatus(tracker);
                        long next_length1 = fd.getLength(url_str);
                        long next_modified1 = fd.getLastModified(url_str);
                        
                        if( next_length1==start_length1 && next_modified1==start_modified1 )
                            break;
                        start_length1 = next_length1;
                        start_modified1 = next_modified1;
                        if( timeout_start+changedTimeout*1000 <= new Date().getTime()){
                            msg("Timeout occurred waiting for file to not change:"+url_str);
                            throw new TimeoutException("Timeout occurred waiting for file to not change:"+url_str);
                        }
                    }
                }catch(InterruptedException e){
                    throw e;
                }catch(TimeoutException e){
                    throw e;
                }catch(Exception e){
                    msg("Skipping file size changed check:"+e.toString());
                }
            }
            drainLog();
            Start.checkStatus(tracker);
            // A move first tries a rename; if that returns false, the copy loop below runs and
            // deletes the source afterwards.
            if( delete_after ){
                msg("attempting rename move "+url_str+" to "+destination_path);
                Start.checkStatus(tracker);
                copied = fd.rename(url_str, destination_path);
            }
            drainLog();
            Start.checkStatus(tracker);
            if( !copied ){
                // The number of attempts is retry plus one: retry "2" gives three, and the message
                // counts down 3, 2, 1 because retry is decremented before it is printed.
                int retry = Integer.parseInt(prefs.getProperty("retry", "0"))+1;
                while(retry-- > 0){
                    SyncObj fd2 = null;
                    InputStream fis = null;
                    OutputStream fos = null;
                    try{
                        msg("attempting copy ("+(retry+1)+") "+url_str+" to "+destination_path);
                        Start.checkStatus(tracker);
                        // The destination is opened with the task prefs, not with the item's key
                        // settings.
                        fd2 = com.crushsync.Common.getSyncObj(destination_path, prefs);
                        System.getProperties().put("crushsync.memorylog"+fd2.toString(), ftpLogOut);
                        // Directory items are created at the destination instead of being
                        // streamed.
                        if( item.getProperty("type", "FILE").equals("DIR") ){
                            Start.checkStatus(tracker);
                            fd2.mkdir(destination_path, 0);
                            copied = true;
                        }else{
                            fis = fd.getInputStream(url_str, 0);
                            fos = fd2.getOutputStream(destination_path, 0, 0, false);
                            drainLog();
                            Start.checkStatus(tracker);
                            Common.copyStreams(fis, fos, false, false);
                            
                            drainLog();
                            Start.checkStatus(tracker);
                            // The source's modified time is copied only after both transfers are
                            // closed.
                            fd.closeTransfer(fis);
                            fd2.closeTransfer(fos, destination_path);
                            if( setModified )
                                fd2.setLastModified(destination_path, fd.getLastModified(url_str));
                            drainLog();
                            msg("copy finished:"+url_str);
                            Start.checkStatus(tracker);
                            copied = true;
                        }
                        if( delete_after ){
                            msg("deleting source for copy/move:"+url_str);
                            Start.checkStatus(tracker);
                            // For a move the result becomes the outcome of the delete, so a failed
                            // delete reports the item as not copied even though the data was
                            // written.
                            copied = fd.delete(url_str);
                        }
                    }catch(IOException e){
                        if( fis!=null )
                            fd.closeTransfer(fis);
                        if( fos!=null )
                            fos.close();
                        if( retry>0 ){
                            msg("Retrying ("+(retry+1)+"):"+e);
                            continue;
                        }else{
                            throw e;
                        }
                    }finally{
                        // Runs on every attempt, so each retry opens a fresh destination
                        // connection and drops the previous one's log registration.
                        if( fd2!=null ){
                            fd2.close();
                            System.getProperties().remove("crushsync.memorylog"+fd2.toString());
                        }
                    }
                    // Reached only after a successful attempt; retries happen only through the
                    // continue above.
                    break;
                }
            }
            drainLog();
            Start.checkStatus(tracker);
            // Only copied items are passed on. With addAfterCopy a clone pointing at the
            // destination is added too, carrying the task's key settings so a later step can open
            // it.
            if( copied ){
                newItems.addElement(item);
                if( prefs.getProperty("addAfterCopy", "false").equals("true") ){
                    Properties newItem = (Properties)item.clone();
                    newItem.put("ssh_private_key", prefs.getProperty("ssh_private_key", ""));
                    newItem.put("ssh_private_key_pass", prefs.getProperty("ssh_private_key_pass", ""));
                    newItem.put("ssh_two_factor", prefs.getProperty("ssh_two_factor", "false"));
                    newItem.put("url", destination_path);
                    newItems.addElement(newItem);
                }
            }
        }catch(Exception e){
            error = e;
            msg(e);
            log(false, e.toString(), null);
        } finally {
            // The source connection is closed and unregistered whether or not the copy worked.
            fd.close();
            System.getProperties().remove("crushsync.memorylog"+fd.toString());
        }
        drainLog();
        return copied;
    }

}
