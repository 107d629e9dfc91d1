/*
 * Runs one job step on its own thread and waits for it, so the step is synchronous for its caller
 * while its thread is listed in the shared threads vector. Subclasses put the work in run(). go()
 * starts that thread, joins it, keeps an interrupt in error and returns the same task, so newItems
 * and error can be read from it. msg and log prefix every line with the step's type and name.
 * replace_vars_line fills {key} placeholders from an item first and from the job info second.
 */
package tasks;

import CrushTask.Start;

import com.branevik.client.VRL;

import branevik.handlers.Common;

import java.util.Date;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

/**
 * The base of every job step. Start sets tracker, tasks, parentObj and d after construction, runs
 * the step with go() and hands newItems to the next one.
 */
public class Task implements Runnable{
    public Properties prefs = null;
    public Vector items = null;
    public Properties info = null;
    public Vector threads = null;
    /**
     * Starts as an empty vector rather than null, so callers can read it even when run() adds
     * nothing.
     */
    public Vector newItems = new Vector();
    public Properties lastItem = null;
    public Exception error = null;
    public Properties tracker = null;
    public Vector tasks = null;
    public Start parentObj = null;
    public Date d = null;

    public Task(Properties prefs, Vector items, Properties info, Vector threads){
        this.prefs = prefs;
        this.items = items;
        this.info = info;
        this.threads = threads;
    }

    public void run(){
    }

    public Task go(){
        Thread t = new Thread(this, "Task:"+taskName());
        // The thread is added before start and removed after join, so the shared vector lists it
        // only while go() is waiting on it.
        threads.addElement(t);
        t.start();
        try{
            t.join();
        }catch(InterruptedException e){
            // An interrupt while waiting is kept in error instead of thrown, and the step's thread
            // may still be running when go() returns.
            error = e;
        }
        threads.removeElement(t);
        return this;
    }

    String taskName(){
        // A missing type or name gives an empty part: type Copy with no name gives "Copy:".
        return prefs.getProperty("type", "")+":"+prefs.getProperty("name", "");
    }

    public void msg(String s){
        Common.debug(0, taskName()+":"+s);
    }

    public void msg(Exception e){
        Common.debug(0, taskName()+":"+e);
        Common.debug(1, e);
    }

    public void log(boolean ok, String result, Properties item){
        msg((ok?"OK:":"FAILED:")+result+(item==null?"":" "+item.getProperty("url", "")));
    }

    /**
     * {key} takes the item's value, then the job info's; {real_path} is the item's local path.
     */
    public String replace_vars_line(String line, Properties item, Properties info){
        if(line == null)
            return null;
        // {real_path} is filled only when the item has a url; otherwise the placeholder is left
        // for the later passes.
        if(item != null && item.getProperty("url") != null)
            line = Common.replace_str(line, "{real_path}", new VRL(item.getProperty("url")).getPath());
        // Item values go in before info values, so a key found in both takes the item's value,
        // because its placeholder is already gone when info is applied.
        line = replace_vars(line, item);
        return replace_vars(line, info);
    }

    private String replace_vars(String line, Properties p){
        if(p == null)
            return line;
        Enumeration keys = p.keys();
        // The loop stops once no { remains. Only String values are substituted, so a placeholder
        // for any other stored object stays in the line.
        while(keys.hasMoreElements() && line.indexOf("{")>=0){
            Object key = keys.nextElement();
            if(p.get(key) instanceof String)
                line = Common.replace_str(line, "{"+key+"}", p.get(key).toString());
        }
        return line;
    }
}
