/*
 * Deletes every item whose URL passes the source filter, working from the end of the list to the
 * start, and passes the other items on unchanged. A matched item is dropped from newItems whether
 * or not it was deleted, and the result is logged. Each delete is retried with a one-second pause.
 */
package tasks;

import CrushTask.Start;

import com.crushsync.sync.SyncObj;

import branevik.handlers.Common;

import java.util.Properties;
import java.util.Vector;

public class DeleteTask extends Task{

    public DeleteTask(Properties prefs, Vector items, Properties info, Vector threads){
        super(prefs, items, info, threads);
    }
    
    public void run() {
        try{
            for(int x=items.size()-1; x>=0; x--){
                Start.checkStatus(tracker);
                Properties item = (Properties)items.elementAt(x);
                lastItem = item;
                String url = item.getProperty("url");
                if( Common.do_search(prefs.getProperty("sourceFilter"), url, false, 0)){
                    Start.checkStatus(tracker);
                    SyncObj so = com.crushsync.Common.getSyncObj(url, new Properties());
                    boolean deleted = false;
                    int retry = 0;
                    // A missing or non-numeric retry setting leaves a single attempt.
                    try{retry = Integer.parseInt(prefs.getProperty("retry"));}catch(Exception e){}
                    // The post-decrement allows retry+1 attempts: retry 2 tries at most three
                    // times and pauses only after the first two failures, while retry 0 tries once
                    // with no pause.
                    while( retry-->=0 && !deleted ){
                        Start.checkStatus(tracker);
                        msg("deleting "+url);
                        deleted = so.delete(url);
                        if( !deleted && retry>=0 ){
                            msg("delete failed, trying again..."+url);
                            Thread.sleep(1000);
                        }
                    }
                    so.close();
                    log(deleted, deleted + "", item);
                }else{
                    newItems.addElement(item);
                }
            }
        }catch(Exception e){
            error = e;
            msg(e);
            log(false, e.toString(), null);
        }
    }
}
