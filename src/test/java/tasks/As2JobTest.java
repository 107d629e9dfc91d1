/*
 * Builds a two-alias PKCS12 keystore once per class, then for each test writes a random binary
 * file and a text file, starts an HTTP receiver on a free port, and runs a Find over the out
 * folder followed by an As2 task that signs as "me" and encrypts for "partner". The tracker is
 * handed to a JobTest instance so the job's status lands here. arrived() then compares what
 * reached the inbox with what was written.
 */
package tasks;

import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Properties;
import java.util.Random;
import java.util.Vector;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v1CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import stubs.As2Receiver;

/**
 * Find then As2 jobs sending to the As2Receiver stand-in on 127.0.0.1.
 */
public class As2JobTest{
    @ClassRule
    public static TemporaryFolder keys = new TemporaryFolder();
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    static String keystore;

    // one keystore for both sides: the receiver uses the key at the alias it is given
    @BeforeClass
    public static void makeKeystore() throws Exception{
        // Loading with null creates an empty keystore, which both aliases are then added to before
        // it is written once to a class-level temp file.
        KeyStore ks = KeyStore.getInstance("PKCS12");
        ks.load(null, null);
        for(String alias : new String[]{"me", "partner"}){
            KeyPair kp = KeyPairGenerator.getInstance("RSA").generateKeyPair();
            X500Principal name = new X500Principal("CN="+alias);
            // Each certificate is self-signed: the issuer and subject are the same name, the
            // serial is 1, and it is valid for 86400000 ms, which is 24 hours from now.
            X509Certificate cert = new JcaX509CertificateConverter().getCertificate(new JcaX509v1CertificateBuilder(name, BigInteger.ONE, new Date(), new Date(System.currentTimeMillis()+86400000L), name, kp.getPublic()).build(new JcaContentSignerBuilder("SHA256withRSA").build(kp.getPrivate())));
            ks.setKeyEntry(alias, kp.getPrivate(), "pw".toCharArray(), new X509Certificate[]{cert});
        }
        keystore = keys.newFile().getPath();
        FileOutputStream out = new FileOutputStream(keystore);
        ks.store(out, "pw".toCharArray());
        out.close();
    }

    Properties tracker = new Properties();
    File inbox;
    /**
     * Refilled with fresh random bytes on every job() call, so arrived() compares against the
     * exact bytes sent in this test.
     */
    byte[] data = new byte[70000];

    Vector job(String receiverAlias, String... kv) throws Exception{
        new Random().nextBytes(data);
        Files.write(tmp.newFolder("out").toPath().resolve("a.bin"), data);
        Files.write(new File(tmp.getRoot(), "out/b.txt").toPath(), "line one\nline two\n".getBytes("UTF8"));
        inbox = tmp.newFolder("inbox");
        // Port 0 lets the OS pick a free port, which is read back from getAddress() when the
        // recipient URL is built.
        HttpServer receiver = As2Receiver.start(0, keystore, "pw", receiverAlias, inbox);
        try{
            Properties as2 = JobTest.task("As2", "as2RecipientUrl", "http://127.0.0.1:"+receiver.getAddress().getPort()+"/as2#X-Ref=7&X-Batch=b",
                    "as2FromPartner", "me", "as2ToPartner", "partner", "as2SignKeyAlias", "me", "as2EncryptKeyAlias", "partner");
            // The same keystore, format and password serve both the signing and the encryption
            // settings, so the keys are told apart only by their aliases.
            for(String k : new String[]{"Sign", "Encrypt"}){
                as2.put("as2"+k+"KeystoreFormat", "PKCS12");
                as2.put("as2"+k+"KeystorePath", keystore);
                as2.put("as2"+k+"KeystorePassword", "pw");
            }
            as2.put("as2SignKeyPassword", "pw");
            // Extra settings are applied after the defaults, so a test can override any of them;
            // the pairs must come in key/value order.
            for(int x=0; x<kv.length; x+=2)
                as2.put(kv[x], kv[x+1]);
            JobTest job = new JobTest();
            job.tracker = tracker;
            return job.run(JobTest.task("Find", "findUrl", "file://"+tmp.getRoot()+"/out/", "changing", "false"), as2);
        }finally{
            // Stopped in finally, so a failing job does not leave the port bound for the next
            // test.
            receiver.stop(0);
        }
    }

    void arrived() throws Exception{
        assertEquals(tracker.toString(), "completed", tracker.getProperty("status"));
        assertArrayEquals(data, Files.readAllBytes(new File(inbox, "a.bin").toPath()));
        assertEquals("line one\nline two\n", new String(Files.readAllBytes(new File(inbox, "b.txt").toPath()), "UTF8"));
    }

    @Test
    public void sendsTwoFilesAndKeepsTheMdn() throws Exception{
        // Each of the two found files is sent as its own message, and each item is expected to
        // carry its MDN results.
        Vector items = job("partner", "as2SignType", "sha256", "as2EncryptType", "aes256");
        arrived();
        assertEquals(2, items.size());
        for(Object o : items){
            Properties item = (Properties)o;
            assertEquals("processed", item.getProperty("as2_disposition"));
            assertEquals("true", item.getProperty("as2_mic_matched"));
            assertTrue(item.getProperty("as2_mic"), item.getProperty("as2_mic").endsWith(", sha-256"));
            assertTrue(item.getProperty("as2_message_id").endsWith("@me>"));
        }
    }

    @Test
    public void compressedFilesArriveTheSame() throws Exception{
        job("partner", "as2Compress", "true");
        arrived();
    }

    @Test
    public void partnerWithAnotherKeyEndsInError() throws Exception{
        // The receiver holds the "me" key, but the content was encrypted for "partner", so it
        // cannot decrypt and answers with an error disposition; nothing may be written to the
        // inbox.
        job("me");
        assertEquals("error", tracker.getProperty("status"));
        assertTrue(tracker.getProperty("error"), tracker.getProperty("error").contains("processed/error: decryption-failed"));
        assertEquals(0, inbox.list().length);
    }
}
