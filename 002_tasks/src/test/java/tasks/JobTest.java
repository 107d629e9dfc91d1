package tasks;

import static org.junit.Assert.*;

import CrushTask.Start;

import java.io.File;
import java.nio.file.Files;
import java.util.Date;
import java.util.Properties;
import java.util.Vector;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Jobs as the server runs them: a schedule's task list handed to Start.doTasks.
 */
public class JobTest{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    static Properties task(String type, String... kv){
        Properties p = new Properties();
        p.put("type", type);
        p.put("name", type.toLowerCase());
        for(int x=0; x<kv.length; x+=2)
            p.put(kv[x], kv[x+1]);
        return p;
    }

    static Vector run(Properties tracker, Properties... tasks) throws Exception{
        Vector v = new Vector();
        for(Properties t : tasks)
            v.addElement(t);
        return new Start().doTasks(0, v, tracker, new Vector(), new Properties(), new Vector(), new Date());
    }

    File file(String path, String text) throws Exception{
        File f = new File(tmp.getRoot(), path);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes("UTF8"));
        return f;
    }

    String root(){
        return tmp.getRoot().getAbsolutePath();
    }

    @Test
    public void findThenCopyToVariablePath() throws Exception{
        file("in/a.txt", "aaa");
        file("in/sub/b.txt", "bbbb");
        Properties tracker = new Properties();
        Vector items = run(tracker,
                task("Find", "findUrl", "file://"+root()+"/in/", "depth", "3", "changing", "false", "absolute_paths", "false"),
                task("Copy", "destPath", root()+"/out{path}{name}", "preserveModifiedDate", "false", "changed", "0", "changedTimeout", "0"));
        assertEquals("completed", tracker.getProperty("status"));
        assertEquals(3, items.size());
        assertEquals("aaa", new String(Files.readAllBytes(new File(root()+"/out/a.txt").toPath()), "UTF8"));
        assertEquals("bbbb", new String(Files.readAllBytes(new File(root()+"/out/sub/b.txt").toPath()), "UTF8"));
    }
}
