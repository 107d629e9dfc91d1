/*
 * Exercises LocalFile against a temporary folder: item lookup and listings, reading and writing
 * streams at an offset, and the FTP-style commands and rename it answers. lf() builds a fresh
 * instance rooted at the folder, and item() makes the url-keyed Properties that the stream,
 * command and rename calls take. Many calls report failure by returning an Exception or a reply
 * text rather than by throwing, so the tests check return types and reply codes.
 */
package branevik;

import static org.junit.Assert.*;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;
import java.util.Vector;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LocalFileTest{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    LocalFile lf(){
        // The root url ends with a slash, and the names given to get_item and getListing are taken
        // relative to it.
        return new LocalFile(null, "file://"+tmp.getRoot().getAbsolutePath()+"/", null);
    }

    Properties item(String name){
        Properties p = new Properties();
        p.put("url", "file://"+tmp.getRoot().getAbsolutePath()+"/"+name);
        return p;
    }

    File write(String name, String text) throws Exception{
        File f = new File(tmp.getRoot(), name);
        Files.write(f.toPath(), text.getBytes("UTF8"));
        return f;
    }

    @Test
    public void itemsAndListingShowTimeThisYearAndYearBefore() throws Exception{
        write("new.txt", "12345");
        File old = write("old.txt", "x");
        // The date is moved into an earlier year so that time_or_year shows the year instead of a
        // clock time.
        old.setLastModified(new SimpleDateFormat("yyyy-MM-dd").parse("2001-03-04").getTime());
        new File(tmp.getRoot(), "dir").mkdir();
        Properties p = (Properties)lf().get_item("new.txt");
        assertEquals("FILE", p.getProperty("type"));
        assertEquals("5", p.getProperty("size"));
        // A file changed now gets its HH:mm time, worked out here from the file's own timestamp so
        // the check does not depend on when the test runs.
        assertEquals(new SimpleDateFormat("HH:mm").format(new Date(new File(tmp.getRoot(), "new.txt").lastModified())), p.getProperty("time_or_year"));
        p = (Properties)lf().get_item("old.txt");
        assertEquals("2001", p.getProperty("time_or_year"));
        assertEquals("Mar", p.getProperty("month"));
        assertEquals("04", p.getProperty("day"));
        // A directory item's url keeps its trailing slash.
        assertTrue(lf().get_item("dir/").toString(), ((Properties)lf().get_item("dir/")).getProperty("url").endsWith("/dir/"));
        assertNull(lf().get_item("missing"));
        // A path with .. is refused with an Exception even though dir/.. stays inside the root,
        // while a plain missing name gives null.
        assertTrue(lf().get_item("dir/../new.txt") instanceof Exception);
        Vector list = new Vector();
        lf().getListing(list, "/");
        // The three entries are new.txt, old.txt and dir.
        assertEquals(3, list.size());
        list.clear();
        lf().getListing(list, "dir/../..");
        // A listing path that climbs above the root gives an empty listing.
        assertEquals(0, list.size());
    }

    @Test
    public void readsFromOffsetAndResumesWritingThere() throws Exception{
        write("a.txt", "0123456789");
        // Offset 4 skips the first four bytes, so the first byte read is the character 4.
        InputStream in = (InputStream)lf().getInputStream(new Long(4), item("a.txt"));
        assertEquals('4', in.read());
        in.close();
        assertTrue(lf().getInputStream(new Long(0), item("missing")) instanceof Exception);
        // Writing at offset 3 keeps bytes 0 to 2 and drops everything after them: 012 plus xy
        // gives 012xy, so the file is cut at the offset rather than overwritten in place.
        OutputStream out = (OutputStream)lf().getOutputStream(new Long(3), item("a.txt"));
        out.write("xy".getBytes());
        out.close();
        assertEquals("012xy", new String(Files.readAllBytes(new File(tmp.getRoot(), "a.txt").toPath())));
    }

    @Test
    public void commandsAndRename() throws Exception{
        write("a.txt", "abc");
        LocalFile lf = lf();
        // SIZE replies 213 with the byte count, which is 3 for abc.
        assertEquals("213 3", lf.doCommand("SIZE", item("a.txt")));
        new File(tmp.getRoot(), "a.txt").setLastModified(0);
        java.util.TimeZone zone = java.util.TimeZone.getDefault();
        // Timestamp 0 under a non-UTC default zone checks that MDTM formats the time in UTC. The
        // old default is restored in finally so other tests keep their zone.
        java.util.TimeZone.setDefault(java.util.TimeZone.getTimeZone("Asia/Tokyo"));
        try{
            assertEquals("213 19700101000000", lf.doCommand("MDTM", item("a.txt")));
        }finally{
            java.util.TimeZone.setDefault(zone);
        }
        // A missing file gives a 550 reply for MDTM but an Exception for SIZE.
        assertTrue(lf.doCommand("MDTM", item("missing")).toString().startsWith("550"));
        assertTrue(lf.doCommand("SIZE", item("missing")) instanceof Exception);
        // Lower-case mkd is accepted, and it creates the missing parent d along with e.
        assertEquals("257 OK", lf.doCommand("mkd", item("d/e")));
        assertTrue(new File(tmp.getRoot(), "d/e").isDirectory());
        assertEquals("550 Not a plain file.", lf.doCommand("SIZE", item("d")));
        assertEquals("200 Ignoring command.", lf.doCommand("NOOP", item("d")));
        assertEquals(Boolean.TRUE, lf.rename(item("a.txt"), item("d/e/b.txt")));
        // This rename returns Boolean.FALSE because a.txt was moved away by the line above.
        assertEquals(Boolean.FALSE, lf.rename(item("a.txt"), item("c.txt")));
        // RMD on the non-empty directory fails and leaves it in place.
        assertEquals("550 Delete failed.", lf.doCommand("RMD", item("d/e")));
        assertTrue(new File(tmp.getRoot(), "d/e").exists());
        // Making a directory beneath a plain file fails with a 550 reply.
        assertTrue(lf.doCommand("MKD", item("d/e/b.txt/f")).toString().startsWith("550"));
        lf.doCommand("DELE", item("d/e/b.txt"));
        lf.doCommand("RMD", item("d/e"));
        assertFalse(new File(tmp.getRoot(), "d/e").exists());
    }
}
