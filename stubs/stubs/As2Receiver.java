// Stand-in for an AS2 trading partner, for trying the As2 task; not part of the server.
package stubs;

import branevik.handlers.Common;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Base64;

import javax.mail.internet.InternetHeaders;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.MimeUtility;

import org.bouncycastle.asn1.oiw.OIWObjectIdentifiers;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.RecipientInformation;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.cms.jcajce.JceKeyTransEnvelopedRecipient;
import org.bouncycastle.cms.jcajce.JceKeyTransRecipientId;
import org.bouncycastle.cms.jcajce.ZlibExpanderProvider;
import org.bouncycastle.mail.smime.SMIMECompressed;
import org.bouncycastle.mail.smime.SMIMEEnveloped;
import org.bouncycastle.mail.smime.SMIMESigned;
import org.bouncycastle.mail.smime.SMIMEUtil;

/**
 * Listens on 127.0.0.1, decrypts each posted message with its key, uncompresses it, checks the
 * signature against the certificate the message carries, saves the file in the inbox and answers
 * a synchronous MDN.
 *   java -cp target/branevik.jar stubs.As2Receiver port keystore password alias inbox
 */
public class As2Receiver{
    public static void main(String[] args) throws Exception{
        start(Integer.parseInt(args[0]), args[1], args[2], args[3], new File(args[4]));
    }

    public static HttpServer start(int port, String keystore, String password, String alias, final File inbox) throws Exception{
        KeyStore ks=KeyStore.getInstance("PKCS12");
        FileInputStream in=new FileInputStream(keystore);
        ks.load(in, password.toCharArray());
        in.close();
        final PrivateKey key=(PrivateKey)ks.getKey(alias, password.toCharArray());
        final X509Certificate cert=(X509Certificate)ks.getCertificate(alias);
        HttpServer server=HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", new HttpHandler(){
            public void handle(HttpExchange ex) throws IOException{
                String disposition="processed";
                String mic="";
                String step="unexpected-processing-error";
                try{
                    ByteArrayOutputStream body=new ByteArrayOutputStream();
                    Common.copyStreams(ex.getRequestBody(), body, true, true);
                    InternetHeaders h=new InternetHeaders();
                    h.setHeader("Content-Type", ex.getRequestHeaders().getFirst("Content-Type"));
                    MimeBodyPart part=new MimeBodyPart(h, body.toByteArray());

                    step="decryption-failed";
                    // Only messages encrypted to this receiver's certificate are accepted. AS2
                    // also allows unencrypted messages; here they end in decryption-failed.
                    RecipientInformation ri=new SMIMEEnveloped(part).getRecipientInfos().get(new JceKeyTransRecipientId(cert));
                    if(ri==null)
                        throw new Exception("Not encrypted for this receiver's certificate.");
                    part=SMIMEUtil.toMimeBodyPart(ri.getContent(new JceKeyTransEnvelopedRecipient(key)));
                    // Compression is looked for only inside the encryption and outside the
                    // signature. AS2 also allows compressing before signing, and this stub does
                    // not unpack that layering.
                    if(part.getContentType().indexOf("compressed-data")>=0){
                        step="decompression-failed";
                        part=SMIMEUtil.toMimeBodyPart(new SMIMECompressed(part).getContent(new ZlibExpanderProvider()));
                    }

                    step="authentication-failed";
                    // Unsigned messages, which AS2 permits, fail here as authentication-failed
                    // because their content is no multipart/signed.
                    SMIMESigned signed=new SMIMESigned((MimeMultipart)part.getContent());
                    SignerInformation si=(SignerInformation)signed.getSignerInfos().getSigners().iterator().next();
                    X509CertificateHolder signerCert=(X509CertificateHolder)signed.getCertificates().getMatches(si.getSID()).iterator().next();
                    if(!si.verify(new JcaSimpleSignerInfoVerifierBuilder().build(signerCert)))
                        throw new Exception("Signature does not verify.");
                    // Any digest other than SHA-1 is labelled sha-256, whereas AS2 names the
                    // algorithm actually used.
                    mic=Base64.getEncoder().encodeToString(si.getContentDigest())+", "+(si.getDigestAlgOID().equals(OIWObjectIdentifiers.idSHA1.getId())?"sha1":"sha-256");

                    step="unexpected-processing-error";
                    MimeBodyPart file=signed.getContent();
                    Common.copyStreams(file.getInputStream(), new FileOutputStream(new File(inbox, new File(file.getFileName()).getName())), true, true);
                    Common.debug(0, "As2Receiver: saved "+file.getFileName()+" from "+ex.getRequestHeaders().getFirst("AS2-From"));
                }catch(Exception e){
                    Common.debug(0, e);
                    disposition="processed/error: "+step;
                }
                // An unsigned MDN is always returned in this response, whatever
                // Disposition-Notification-To, Disposition-Notification-Options or
                // Receipt-Delivery-Option ask. AS2 also allows no MDN, signed MDNs and
                // asynchronous MDNs.
                try{
                    String dn="Reporting-UA: As2Receiver\r\n"
                            +"Original-Recipient: rfc822; "+ex.getRequestHeaders().getFirst("AS2-To")+"\r\n"
                            +"Final-Recipient: rfc822; "+ex.getRequestHeaders().getFirst("AS2-To")+"\r\n"
                            +"Original-Message-ID: "+ex.getRequestHeaders().getFirst("Message-ID")+"\r\n"
                            +"Disposition: automatic-action/MDN-sent-automatically; "+disposition+"\r\n"
                            +(mic.equals("")?"":"Received-Content-MIC: "+mic+"\r\n");
                    MimeMultipart report=new MimeMultipart("report; report-type=disposition-notification");
                    InternetHeaders th=new InternetHeaders();
                    th.setHeader("Content-Type", "text/plain");
                    report.addBodyPart(new MimeBodyPart(th, ("MDN for "+ex.getRequestHeaders().getFirst("Message-ID")+": "+disposition+"\r\n").getBytes("UTF8")));
                    InternetHeaders dh=new InternetHeaders();
                    dh.setHeader("Content-Type", "message/disposition-notification");
                    report.addBodyPart(new MimeBodyPart(dh, dn.getBytes("UTF8")));
                    ByteArrayOutputStream out=new ByteArrayOutputStream();
                    report.writeTo(out);
                    ex.getResponseHeaders().set("Content-Type", MimeUtility.unfold(report.getContentType()));
                    ex.getResponseHeaders().set("AS2-From", ex.getRequestHeaders().getFirst("AS2-To"));
                    ex.getResponseHeaders().set("AS2-To", ex.getRequestHeaders().getFirst("AS2-From"));
                    ex.sendResponseHeaders(200, out.size());
                    ex.getResponseBody().write(out.toByteArray());
                }catch(Exception e){
                    Common.debug(0, e);
                    ex.sendResponseHeaders(500, -1);
                }
                ex.close();
            }
        });
        server.start();
        Common.debug(0, "As2Receiver listening on 127.0.0.1:"+server.getAddress().getPort()+", inbox "+inbox);
        return server;
    }
}
