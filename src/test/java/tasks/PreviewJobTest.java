/*
 * Runs a Find over an in folder followed by a Preview task through Start.doTasks, with a remote
 * item already in the list, after a ServerStatus is built from a settings file holding only an
 * empty server_list. Previews are looked up under "previews" in the working directory, at the
 * image's absolute path plus ".jpg". The test expects each image scaled to fit 160 pixels with its
 * aspect kept, no preview for the text file, and every item passed through.
 */
package tasks;

import static org.junit.Assert.*;

import CrushTask.Start;

import branevik.server.ServerStatus;

import java.awt.image.BufferedImage;
import java.beans.XMLEncoder;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Date;
import java.util.Properties;
import java.util.Vector;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A Find then a Preview task, as the server runs a job.
 */
public class PreviewJobTest{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    File image(String name, int w, int h, String format) throws Exception{
        File f = new File(tmp.getRoot(), "in/"+name);
        ImageIO.write(new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB), format, f);
        return f;
    }

    static BufferedImage preview(File f) throws Exception{
        // An absolute child path is appended under "previews" rather than replacing it; a missing
        // preview gives null.
        File p = new File("previews", f.getAbsolutePath()+".jpg");
        return p.exists()?ImageIO.read(p):null;
    }

    @Test
    public void findThenPreview() throws Exception{
        Properties s = new Properties();
        s.put("server_list", new Vector());
        File settings = tmp.newFile("prefs.XML");
        XMLEncoder e = new XMLEncoder(new FileOutputStream(settings));
        e.writeObject(s);
        e.close();
        new ServerStatus(settings.getPath());

        File in = tmp.newFolder("in");
        File png = image("wide.png", 320, 160, "png");
        File jpg = image("tall.jpg", 90, 180, "jpg");
        File txt = new File(in, "note.txt");
        Files.write(txt.toPath(), "no image".getBytes());
        Properties remote = new Properties();
        remote.put("url", "ftp://127.0.0.1/far.png");
        Vector items = new Vector();
        items.addElement(remote);
        Vector tasks = new Vector();
        tasks.addElement(JobTest.task("Find", "findUrl", "file://"+in+"/", "depth", "1", "changing", "false"));
        tasks.addElement(JobTest.task("Preview"));
        Properties tracker = new Properties();
        // The remote ftp item is in the list before Find runs and is expected to survive
        // unchanged, giving four items with the png, jpg and txt.
        items = new Start().doTasks(0, tasks, tracker, items, new Properties(), new Vector(), new Date());

        assertEquals("completed", tracker.getProperty("status"));
        assertEquals(4, items.size());
        assertTrue(items.contains(remote));
        // The longer side becomes 160 and the other keeps the ratio: 320x160 gives 160x80, and
        // 90x180 gives 80x160.
        assertEquals(160, preview(png).getWidth());
        assertEquals(80, preview(png).getHeight());
        assertEquals(80, preview(jpg).getWidth());
        assertEquals(160, preview(jpg).getHeight());
        assertNull(preview(txt));
    }
}
