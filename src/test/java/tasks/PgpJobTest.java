/*
 * Runs a Find over the per-test temp root followed by a Pgp task, through JobTest's run(), against
 * one RSA key pair made once per class. The public and secret keys are written as binary key
 * files, and the secret key is protected by the password "pw". encrypt() processes only names
 * starting with "a", while ended() asserts the job status before returning the items, so each test
 * checks both the status and the files left on disk.
 */
package tasks;

import static org.junit.Assert.*;

import com.branevik.client.VRL;

import java.io.File;
import java.nio.file.Files;
import java.security.KeyPairGenerator;
import java.util.*;

import org.bouncycastle.bcpg.HashAlgorithmTags;
import org.bouncycastle.openpgp.*;
import org.bouncycastle.openpgp.operator.PGPDigestCalculator;
import org.bouncycastle.openpgp.operator.jcajce.*;
import org.junit.*;
import org.junit.rules.TemporaryFolder;

/**
 * Pgp jobs: a Find then a Pgp task on a folder, with a key pair made here.
 */
public class PgpJobTest{
    @ClassRule
    public static TemporaryFolder keys = new TemporaryFolder();
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    static String pub, sec;

    @BeforeClass
    public static void makeKeys() throws Exception{
        KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
        g.initialize(2048);
        // One RSA_GENERAL key serves for both signing and encryption, with no subkey.
        PGPKeyPair kp = new JcaPGPKeyPair(PGPPublicKey.RSA_GENERAL, g.generateKeyPair(), new Date());
        PGPDigestCalculator sha1 = new JcaPGPDigestCalculatorProviderBuilder().build().get(HashAlgorithmTags.SHA1);
        // The secret key is encrypted with AES-256 under "pw", and the same SHA-1 calculator is
        // used for its checksum.
        PGPSecretKey k = new PGPSecretKey(PGPSignature.DEFAULT_CERTIFICATION, kp, "t", sha1, null, null,
                new JcaPGPContentSignerBuilder(PGPPublicKey.RSA_GENERAL, HashAlgorithmTags.SHA256),
                new JcePBESecretKeyEncryptorBuilder(PGPEncryptedData.AES_256, sha1).build("pw".toCharArray()));
        pub = keys.newFile().getPath();
        sec = keys.newFile().getPath();
        Files.write(new File(pub).toPath(), k.getPublicKey().getEncoded());
        Files.write(new File(sec).toPath(), k.getEncoded());
    }

    Vector job(String... kv) throws Exception{
        return ended("completed", kv);
    }

    Vector ended(String status, String... kv) throws Exception{
        JobTest job = new JobTest();
        // A fresh JobTest supplies run() and its own tracker, whose status is read right after the
        // job.
        Vector items = job.run(JobTest.task("Find", "findUrl", "file://"+tmp.getRoot()+"/", "changing", "false"), JobTest.task("Pgp", kv));
        assertEquals(status, job.tracker.getProperty("status"));
        return items;
    }

    Vector encrypt(String armor) throws Exception{
        return job("encryption_method", "encrypt", "key_path", pub, "ascii_armor", armor, "sourceFilter", "*/a*");
    }

    File file(String name, String text) throws Exception{
        File f = new File(tmp.getRoot(), name);
        Files.write(f.toPath(), text.getBytes("UTF8"));
        return f;
    }

    String read(String name) throws Exception{
        return new String(Files.readAllBytes(new File(tmp.getRoot(), name).toPath()), "UTF8");
    }

    @Test
    public void encryptPointsItemAtPgpFileAndPassesFoldersAndOthers() throws Exception{
        file("a b.txt", "secret");
        file("b.txt", "b");
        new File(tmp.getRoot(), "a.d").mkdir();
        TreeMap<String, String> paths = new TreeMap<String, String>();
        for(Object o : encrypt("true"))
            paths.put(((Properties)o).getProperty("name"), new VRL(((Properties)o).getProperty("url")).getPath());
        assertEquals("[a b.txt.pgp, a.d, b.txt]", paths.keySet().toString());
        assertEquals(new File(tmp.getRoot(), "a b.txt.pgp").getPath(), paths.get("a b.txt.pgp"));
        assertTrue(read("a b.txt.pgp").startsWith("-----BEGIN PGP MESSAGE"));
        assertEquals("b", read("b.txt"));
        // The original "a b.txt" is gone, leaving the .pgp, the folder and b.txt.
        assertEquals(3, tmp.getRoot().list().length);
    }

    @Test
    public void decryptGivesBackNameAndBytesKeptInMessage() throws Exception{
        for(String armor : new String[]{"true", "false"}){
            file("a.txt", "secret "+armor);
            encrypt(armor);
            assertEquals(armor.equals("true"), read("a.txt.pgp").startsWith("-----BEGIN PGP"));
            // The renamed file no longer tells the original name, so "a.txt" must come from the
            // name kept inside the message.
            new File(tmp.getRoot(), "a.txt.pgp").renameTo(new File(tmp.getRoot(), "a.pgp"));
            // No encryption_method is given, and the test expects the task to decrypt.
            Vector items = job("key_path", sec, "key_password", "pw");
            assertEquals("a.txt", ((Properties)items.elementAt(0)).getProperty("name"));
            assertEquals("secret "+armor, read("a.txt"));
            // Only the decrypted file remains, so the .pgp input is removed. The second pass
            // starts from this a.txt and overwrites it.
            assertArrayEquals(new String[]{"a.txt"}, tmp.getRoot().list());
        }
    }

    @Test
    public void failuresStopTheJobAndKeepTheFiles() throws Exception{
        file("a.txt", "secret");
        // A missing key file ends the job in error before anything is written, leaving only a.txt.
        ended("error", "encryption_method", "encrypt", "key_path", sec+"-missing");
        assertArrayEquals(new String[]{"a.txt"}, tmp.getRoot().list());
        encrypt("false");
        String before = read("a.txt.pgp");
        // A wrong password yields no items and leaves the encrypted file byte for byte as it was,
        // with no a.txt created.
        assertEquals(0, ended("error", "key_path", sec, "key_password", "bad").size());
        assertEquals(before, read("a.txt.pgp"));
        assertArrayEquals(new String[]{"a.txt.pgp"}, tmp.getRoot().list());
        // A folder now sits where the decrypted a.txt would be written; the filter limits the job
        // to the .pgp file, so the folder is not itself processed.
        new File(tmp.getRoot(), "a.txt/keep").mkdirs();
        ended("error", "key_path", sec, "key_password", "pw", "sourceFilter", "*.pgp");
        assertEquals(before, read("a.txt.pgp"));
    }
}
