/*
 * Drives whole jobs the way a schedule does: it packs task Properties into a Vector in order and
 * passes them, together with a starting item list, to Start.doTasks, which returns the items left
 * after the last task and writes the job status into the shared tracker. Builders give Find and
 * Copy defaults that the trailing key/value pairs override, file() and read() work under the
 * per-test temp root, and log() captures stdout while a job runs. Other job tests reuse task(),
 * run() and tracker from here.
 */
package tasks;

import static org.junit.Assert.*;

import CrushTask.Start;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Date;
import java.util.Properties;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Jobs as the server runs them: a schedule's task list handed to Start.doTasks.
 */
public class JobTest{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    Properties tracker = new Properties();

    /**
     * Pairs are read two at a time, so an odd count throws on kv[x+1]; a repeated key keeps its
     * last value, which is how the builders below let callers replace defaults.
     */
    static Properties task(String type, String... kv){
        Properties p = new Properties();
        p.put("type", type);
        p.put("name", type.toLowerCase());
        for(int x=0; x<kv.length; x+=2)
            p.put(kv[x], kv[x+1]);
        return p;
    }

    Vector run(Vector items, Properties... tasks) throws Exception{
        Vector v = new Vector();
        for(Properties t : tasks)
            v.addElement(t);
        // The tracker is the same object for every run in a test, so each assertion on "status"
        // reads the result of the most recent run only.
        return new Start().doTasks(0, v, tracker, items, new Properties(), new Vector(), new Date());
    }

    Vector run(Properties... tasks) throws Exception{
        return run(new Vector(), tasks);
    }

    File file(String path, String text) throws Exception{
        File f = new File(tmp.getRoot(), path);
        // Parent folders are created first, so a nested path such as "in/sub/b.txt" works without
        // a separate mkdir.
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes("UTF8"));
        return f;
    }

    String root(){
        return tmp.getRoot().getAbsolutePath();
    }

    String read(String path) throws Exception{
        // The path is appended to the root as is, so callers pass it with a leading slash.
        return new String(Files.readAllBytes(new File(root()+path).toPath()), "UTF8");
    }

    Properties find(String... kv){
        // The defaults scan in/ three levels deep with changing off, so a listing is taken once,
        // without waiting for files to settle.
        Properties p = task("Find", "findUrl", "file://"+root()+"/in/", "depth", "3", "changing", "false");
        for(int x=0; x<kv.length; x+=2)
            p.put(kv[x], kv[x+1]);
        return p;
    }

    Properties copy(String... kv){
        // Zero for changed and changedTimeout keeps Copy from waiting on a source to stop changing
        // unless a test sets them.
        Properties p = task("Copy", "preserveModifiedDate", "false", "changed", "0", "changedTimeout", "0");
        for(int x=0; x<kv.length; x+=2)
            p.put(kv[x], kv[x+1]);
        return p;
    }

    static String names(Vector items){
        String s = "";
        for(int x=0; x<items.size(); x++)
            s += ((Properties)items.elementAt(x)).getProperty("name")+" ";
        // An empty vector gives "", which sorted() relies on.
        return s.trim();
    }

    Vector logged;

    /**
     * Stdout is swapped for a buffer only while the job runs and restored in finally even if run
     * throws; the items are kept in logged so a caller gets both the log text and the result.
     */
    String log(Properties... tasks) throws Exception{
        PrintStream out = System.out;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        System.setOut(new PrintStream(log, true));
        try{
            logged = run(tasks);
        }finally{
            System.setOut(out);
        }
        return log.toString();
    }

    @Test
    public void findThenCopyToVariablePath() throws Exception{
        file("in/a.txt", "aaa");
        file("in/sub/b.txt", "bbbb");
        // With absolute_paths false, {path} is taken relative to the Find root, so in/sub/b.txt is
        // expected at out/sub/b.txt; the three items are a.txt, the sub folder and b.txt.
        Vector items = run(find("absolute_paths", "false"), copy("destPath", root()+"/out{path}{name}"));
        assertEquals("completed", tracker.getProperty("status"));
        assertEquals(3, items.size());
        assertEquals("aaa", read("/out/a.txt"));
        assertEquals("bbbb", read("/out/sub/b.txt"));
    }

    @Test
    public void copyAddsDestinationRetriesAndFailsOnMissingSource() throws Exception{
        file("in/a.txt", "aaa");
        new File(root()+"/out").mkdir();
        Vector items = run(find(), copy("destPath", root()+"/out/{name}", "addAfterCopy", "true"));
        assertEquals(2, items.size());
        // addAfterCopy appends the destination as a second item after the source, pointing at
        // out/a.txt.
        assertEquals("file://"+root()+"/out/a.txt", ((Properties)items.elementAt(1)).getProperty("url"));
        // A plain file named "blocked" makes every copy into blocked/ fail, so with retry 2 the
        // log shows one attempt plus two retries, three "attempting copy" lines in all.
        file("blocked", "");
        String log = log(find(), copy("destPath", root()+"/blocked/{name}", "retry", "2"));
        assertEquals("error", tracker.getProperty("status"));
        assertEquals(3, log.split("attempting copy").length-1);
        Properties gone = new Properties();
        gone.put("url", "file://"+root()+"/in/gone.txt");
        Vector v = new Vector();
        v.addElement(gone);
        // A source item whose file does not exist yields no items and sets status to error.
        assertEquals(0, run(v, copy("destPath", root()+"/out/{name}")).size());
        assertEquals("error", tracker.getProperty("status"));
    }

    @Test
    public void findRules() throws Exception{
        file("in/new.txt", "n");
        // Three hours old, so it is the only entry older than the hours setting of 2, and no entry
        // is older than one day.
        file("in/old.log", "o").setLastModified(System.currentTimeMillis()-3*3600000L);
        file("in/sub/deep.txt", "d");
        assertEquals("old.log new.txt sub", sorted(run(find("depth", "1"))));
        assertEquals("new.txt", sorted(run(find("findFilter", "*/new.txt"))));
        assertEquals("old.log", sorted(run(find("hours", "2"))));
        assertEquals("", sorted(run(find("days", "1"))));
        Vector items = run(find("findFilter", "*deep*"));
        // An item's path is its parent folder with a trailing slash, here in/sub/ for deep.txt.
        assertEquals(root()+"/in/sub/", ((Properties)items.elementAt(0)).getProperty("path"));
        assertEquals("completed", tracker.getProperty("status"));
        // fail_no_files turns an empty result into an error instead of a completed job.
        run(find("days", "1", "fail_no_files", "true"));
        assertEquals("error", tracker.getProperty("status"));
    }

    static String sorted(Vector items){
        String[] s = names(items).split(" ");
        java.util.Arrays.sort(s, String.CASE_INSENSITIVE_ORDER);
        // The replace puts old.log ahead of new.txt to match the expected strings. For example,
        // names in any order sort case-insensitively to "new.txt old.log sub", which becomes
        // "old.log new.txt sub".
        return String.join(" ", s).replace("new.txt old.log", "old.log new.txt");
    }

    @Test
    public void findWaitsUntilTwoScansAgree() throws Exception{
        final File f = file("in/growing.txt", "a");
        // After 1.5 s the file grows from 1 byte to 3, while Find is still listing.
        new Thread(){
            public void run(){
                try{
                    Thread.sleep(1500);
                    Files.write(f.toPath(), "abc".getBytes());
                }catch(Exception e){
                }
            }
        }.start();
        // With changing on, the job must not finish on the first listing of the 1-byte file: it is
        // expected to report the final size 3 and to have logged at least four ":list " lines.
        // fail_no_files makes an empty result an error.
        String log = log(find("changing", "true", "retry_minutes", "1", "retry_delay", "0", "fail_no_files", "true"));
        assertEquals("completed", tracker.getProperty("status"));
        assertEquals("3", ((Properties)logged.elementAt(0)).getProperty("size"));
        assertTrue(log, log.split(":list ").length-1 >= 4);
    }

    @Test
    public void copyFailsOnAFileStillChangingAtTheTimeout() throws Exception{
        final File f = file("in/a.txt", "a");
        new File(root()+"/out").mkdir();
        Thread writer = new Thread(){
            public void run(){
                try{
                    // Rewrites the file every 300 ms, twelve times, so it is still changing
                    // throughout the one-second changedTimeout.
                    for(int x=0; x<12; x++){
                        Thread.sleep(300);
                        Files.write(f.toPath(), ("a"+x).getBytes());
                    }
                }catch(Exception e){
                }
            }
        };
        writer.start();
        run(find(), copy("destPath", root()+"/out/{name}", "changed", "1", "changedTimeout", "1"));
        // Joining lets the writer finish before the asserts run and before the temp folder is
        // removed.
        writer.join();
        assertEquals("error", tracker.getProperty("status"));
        assertFalse(new File(root()+"/out/a.txt").exists());
    }

    @Test
    public void deleteTakesFoldersAfterTheirContents() throws Exception{
        file("in/sub/b.txt", "b");
        file("in/a.txt", "a");
        // Only the sub folder item matches the filter, and since b.txt is not deleted, the folder
        // is not empty and must still exist afterwards.
        run(find(), task("Delete", "sourceFilter", "*/sub/"));
        assertTrue(new File(root()+"/in/sub").exists());
        // Deleting everything completes only if b.txt goes before sub; the in folder itself stays,
        // now empty.
        run(find(), task("Delete", "retry", "1"));
        assertEquals("completed", tracker.getProperty("status"));
        assertEquals(0, new File(root()+"/in").list().length);
    }

    @Test(timeout=60000)
    public void executeRunsCommandWithArgumentsInWorkingDirectory() throws Exception{
        file("in/a.txt", "a");
        // The "#" separator splits the argument into "-c" and the script. The two output lines,
        // the name and then pwd, are expected to be joined without a newline into execute_log.
        Vector items = run(find(), task("Execute", "command", "/bin/sh", "separator", "#", "argument", "-c#echo {name}; pwd", "workingDirectory", root()));
        assertEquals("a.txt"+root(), ((Properties)items.elementAt(0)).getProperty("execute_log"));
        // 200000 bytes on stderr plus "out" on stdout make 200003 characters, so both streams are
        // captured and the newline dropped; the test timeout bounds the run if output handling
        // stalls.
        items = run(find(), task("Execute", "command", "/bin/sh", "separator", "#", "argument", "-c#head -c 200000 /dev/zero | tr '\\0' e >&2; echo out"));
        assertEquals(200003, ((Properties)items.elementAt(0)).getProperty("execute_log").length());
        // The script exits with 3; a non-zero exit is expected to set status to error.
        run(find(), task("Execute", "command", "/bin/sh", "argument", "-c;exit 3"));
        assertEquals("error", tracker.getProperty("status"));
    }

    @Test
    public void httpPostsBodyWithBasicAuth() throws Exception{
        final Vector got = new Vector();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler(){
            public void handle(HttpExchange ex) throws java.io.IOException{
                // Records method, Authorization header and body in one string per request, in
                // order of arrival.
                got.addElement(ex.getRequestMethod()+" "+ex.getRequestHeaders().getFirst("Authorization")+" "+new String(readAll(ex.getRequestBody())));
                // The declared length of 2 matches the two bytes of "ok".
                ex.sendResponseHeaders(200, 2);
                ex.getResponseBody().write("ok".getBytes());
                ex.close();
            }
        });
        server.start();
        try{
            file("in/a.txt", "a");
            String url = "http://127.0.0.1:"+server.getAddress().getPort()+"/hook";
            run(find(), task("Http", "destUrl", url, "post", "file={name}", "httpMethod", "post", "username", "u", "password", "p", "retries", "0", "maxFiles", "10", "delay", "0"));
            assertEquals("completed", tracker.getProperty("status"));
            // Basic credentials are built from the username and password settings, and the post
            // template is sent as the body with {name} filled in.
            assertEquals("POST Basic dTpw file=a.txt", got.elementAt(0));
            run(find(), task("Http", "destUrl", url, "post", "file={name}", "httpMethod", "get", "retries", "0", "maxFiles", "10", "delay", "0"));
            // Without credentials the header is absent, so getFirst gives null; a GET sends no
            // body, which leaves the trailing space.
            assertEquals("GET null ", got.elementAt(1));
            server.stop(0);
            // The server is already stopped, so the connection fails; with retries 0 the task ends
            // the job in error.
            run(find(), task("Http", "destUrl", url, "httpMethod", "POST", "retries", "0", "maxFiles", "10", "delay", "0"));
            assertEquals("error", tracker.getProperty("status"));
        }finally{
            server.stop(0);
        }
    }

    static byte[] readAll(java.io.InputStream in) throws java.io.IOException{
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        branevik.handlers.Common.copyStreams(in, out, true, true);
        return out.toByteArray();
    }

    @Test
    public void makeDirectoryAndRenameWithSubitems() throws Exception{
        run(task("MakeDirectory", "destPath", "file://"+root()+"/in/sub/"));
        file("in/sub/b.txt", "b");
        // One directory is made for each found item and named after it, so the file b.txt also
        // becomes a directory, made/b.txt.
        Vector items = run(find(), task("MakeDirectory", "destPath", root()+"/made/{name}/"));
        assertTrue(new File(root()+"/made/sub").isDirectory() && new File(root()+"/made/b.txt").isDirectory());
        // The test expects sub to become sub_new with b.txt still found inside it under its old
        // name, and the second item's url to point into the renamed folder.
        items = run(find(), task("Rename", "newName", "{path}{name}_new"));
        assertTrue(new File(root()+"/in/sub_new/b.txt").isFile());
        assertEquals("file://"+root()+"/in/sub_new/b.txt", ((Properties)items.elementAt(1)).getProperty("url"));
    }

    @Test
    public void renameTellsAFileWhoseNameExtendsAnotherFromThatFilesChild() throws Exception{
        for(String name : new String[]{"rep", "rep2", "x.txt", "x.txt.old"})
            file("in/"+name, name);
        Vector items = run(find("depth", "1"));
        // Sorting by url puts rep before rep2 and x.txt before x.txt.old, so each shorter name is
        // renamed first while the longer name that starts with it is still waiting.
        java.util.Collections.sort(items, new java.util.Comparator(){
            public int compare(Object a, Object b){
                return ((Properties)a).getProperty("url").compareTo(((Properties)b).getProperty("url"));
            }
        });
        // "rep" is a string prefix of "rep2" but not its parent folder, so all four files must end
        // up with the new_ prefix and none be skipped or misplaced.
        run(items, task("Rename", "newName", "{path}new_{name}"));
        String[] left = new File(root()+"/in").list();
        java.util.Arrays.sort(left);
        assertEquals("[new_rep, new_rep2, new_x.txt, new_x.txt.old]", java.util.Arrays.toString(left));
    }

    @Test
    public void copyKeepsTheSourcesModifiedTime() throws Exception{
        // Parsed as midnight in the default zone, a whole-second time that survives file systems
        // with coarse timestamps.
        long time = new java.text.SimpleDateFormat("yyyy-MM-dd").parse("2020-01-02").getTime();
        file("in/a.txt", "a").setLastModified(time);
        new File(root()+"/out").mkdir();
        run(find(), copy("destPath", root()+"/out/{name}", "preserveModifiedDate", "true"));
        assertEquals(time, new File(root()+"/out/a.txt").lastModified());
    }

    @Test
    public void unzipInsideTargetFolder() throws Exception{
        File zip = new File(tmp.newFolder("in"), "a.zip");
        // An existing, longer x.txt is replaced; reading back exactly "d/x.txt" shows the old text
        // was not left behind past the new end.
        file("in/a/d/x.txt", "an older and longer text");
        ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip));
        // The "../evil.txt" entry climbs out of d/, but it is expected to land inside the target
        // folder in/a, not beside the zip.
        for(String name : new String[]{"d/", "d/x.txt", "../evil.txt"}){
            out.putNextEntry(new ZipEntry(name));
            if(!name.endsWith("/"))
                out.write(name.getBytes());
        }
        out.close();
        Vector items = run(find(), task("Unzip", "internal_zip", "true", "unzip_in_folder", "true", "delete_zip", "true"));
        assertEquals("completed", tracker.getProperty("status"));
        assertEquals("d/x.txt", read("/in/a/d/x.txt"));
        assertTrue(new File(root()+"/in/a/evil.txt").isFile());
        assertFalse(zip.exists());
        // Only the extracted files are returned as items; the d/ folder entry and the deleted zip
        // are not.
        assertEquals("x.txt evil.txt", names(items));
    }
}
