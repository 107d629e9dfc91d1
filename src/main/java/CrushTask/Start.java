/*
 * Runs a job's tasks in order from index start, building each task by reflection from its type and
 * feeding the items each one produces to the next. A shared tracker carries the status, the
 * current task name and any error, and is checked for cancellation before each task.
 */
package CrushTask;

import branevik.handlers.Common;

import java.util.Date;
import java.util.Properties;
import java.util.Vector;

import tasks.Task;

/**
 * Runs the tasks of a scheduled job, each on the items the one before passed on.
 */
public class Start{

    /**
     * A null tracker, or any status other than cancelled, lets the job go on.
     */
    public static void checkStatus(Properties tracker) throws Exception{
        if(tracker != null && tracker.getProperty("status", "").equals("cancelled"))
            throw new Exception("Job cancelled.");
    }

    public Vector doTasks(int start, Vector tasks, Properties tracker, Vector items, Properties info, Vector threads, Date d) throws Exception{
        for(int x=start; x<tasks.size(); x++){
            checkStatus(tracker);
            Properties task = (Properties)tasks.elementAt(x);
            tracker.put("status", "running");
            tracker.put("task", task.getProperty("name", task.getProperty("type", "")));
            Common.debug(0, "Job task "+x+":"+task.getProperty("type")+":"+task.getProperty("name", ""));
            // Type Copy, for example, loads tasks.CopyTask, which needs a public constructor
            // taking Properties, Vector, Properties and Vector.
            Task t = (Task)Class.forName("tasks."+task.getProperty("type")+"Task").getConstructor(Properties.class, Vector.class, Properties.class, Vector.class).newInstance(task, items, info, threads);
            t.tracker = tracker;
            t.tasks = tasks;
            t.parentObj = this;
            t.d = d;
            t.go();
            // The items are replaced even when the task failed, so on error the caller gets what
            // the failing task produced.
            items = t.newItems;
            if(t.error != null){
                tracker.put("status", "error");
                tracker.put("error", t.error.toString());
                return items;
            }
        }
        tracker.put("status", "completed");
        return items;
    }
}
