/*
 * Builds and sends AS2 messages. createMessage wraps the file in a MIME part, signs it with a key
 * from one keystore and records the MIC. It then optionally compresses the result and encrypts it
 * to the partner's certificate from a second keystore. doPost takes the Properties createMessage
 * returned, sends it over HTTP, and checks the synchronous MDN against the stored MIC. Algorithm
 * choices are numeric indexes into the static arrays.
 */
package branevik.server;

import branevik.handlers.Common;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Base64;
import java.util.Enumeration;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.mail.internet.InternetHeaders;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.MimeUtility;
import javax.mail.util.ByteArrayDataSource;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cms.CMSAlgorithm;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoGeneratorBuilder;
import org.bouncycastle.cms.jcajce.JceCMSContentEncryptorBuilder;
import org.bouncycastle.cms.jcajce.JceKeyTransRecipientInfoGenerator;
import org.bouncycastle.cms.jcajce.ZlibCompressor;
import org.bouncycastle.mail.smime.SMIMECompressedGenerator;
import org.bouncycastle.mail.smime.SMIMEEnvelopedGenerator;
import org.bouncycastle.mail.smime.SMIMESignedGenerator;

/**
 * An AS2 message (RFC 4130): the file signed, optionally compressed, encrypted, posted to the
 * partner, and the partner's synchronous MDN read back.
 */
public class As2Msg{
    /**
     * Maps option names to array indexes. sha1 and sha256 pick entries of signAlgorithms and
     * micAlgorithms, while 3des, aes128 and aes256 pick entries of encryptAlgorithms. The digest
     * and cipher names share the numbers 1 and 2, so the caller must know which array a name
     * belongs to.
     */
    public static Properties algorithmLookup=new Properties();
    static{
        algorithmLookup.put("sha1", "1");
        algorithmLookup.put("sha256", "2");
        algorithmLookup.put("3des", "1");
        algorithmLookup.put("aes128", "2");
        algorithmLookup.put("aes256", "3");
    }
    /**
     * Index 0 holds no algorithm in each array, so only 1 and up choose one. Sign index 2 pairs
     * SHA256withRSA with the sha-256 MIC digest.
     */
    static String[] signAlgorithms={"", "SHA1withRSA", "SHA256withRSA"};
    static String[] micAlgorithms={"", "sha1", "sha-256"};
    static ASN1ObjectIdentifier[] encryptAlgorithms={null, CMSAlgorithm.DES_EDE3_CBC, CMSAlgorithm.AES128_CBC, CMSAlgorithm.AES256_CBC};

    static KeyStore loadKeystore(String format, String path, String password) throws Exception{
        KeyStore ks=KeyStore.getInstance(format);
        // The stream is closed even when load throws, for example on a wrong password.
        InputStream in=new FileInputStream(path);
        try{
            ks.load(in, password.toCharArray());
        }finally{
            in.close();
        }
        return ks;
    }

    /**
     * Returns the message for doPost: "mime" the encrypted part, "mic" the MIC of the signed
     * content, "headers" the extra headers. The MIC also goes into outSideInfo.
     */
    public Object createMessage(Properties outSideInfo, File in, boolean compress, int signAlgorithm, String signKeystoreFormat, String signKeystorePath, String signKeystorePassword, String signKeyPassword, String signKeyAlias, int encryptAlgorithm, String encryptKeystoreFormat, String encryptKeystorePath, String encryptKeystorePassword, String encryptKeyAlias, String fileName, Properties outOfBandInfo) throws Exception{
        MimeBodyPart part=new MimeBodyPart();
        // The content type is fixed to application/octet-stream rather than taken from the file.
        part.setDataHandler(new DataHandler(new FileDataSource(in){
            public String getContentType(){
                return "application/octet-stream";
            }
        }));
        part.setFileName(fileName);
        part.setHeader("Content-Transfer-Encoding", "base64");

        KeyStore ks=loadKeystore(signKeystoreFormat, signKeystorePath, signKeystorePassword);
        // The key and the certificate come from the same alias, so the signature and the attached
        // certificate belong together.
        PrivateKey key=(PrivateKey)ks.getKey(signKeyAlias, signKeyPassword.toCharArray());
        X509Certificate cert=(X509Certificate)ks.getCertificate(signKeyAlias);
        SMIMESignedGenerator signer=new SMIMESignedGenerator();
        signer.addSignerInfoGenerator(new JcaSimpleSignerInfoGeneratorBuilder().build(signAlgorithms[signAlgorithm], key, cert));
        signer.addCertificates(new JcaCertStore(Arrays.asList(new X509Certificate[]{cert})));
        // The result is a multipart/signed whose first part is the content and whose second part
        // is the signature.
        MimeMultipart signed=signer.generate(part);
        MimeBodyPart signedPart=new MimeBodyPart();
        signedPart.setContent(signed);
        // Copying the multipart's Content-Type keeps its boundary parameter when the part is later
        // compressed or encrypted.
        signedPart.setHeader("Content-Type", signed.getContentType());

        // The MIC is the digest of the signed content, headers included.
        ByteArrayOutputStream content=new ByteArrayOutputStream();
        // writeTo serializes part 0 with its MIME headers and body, and those bytes are what gets
        // hashed.
        signed.getBodyPart(0).writeTo(content);
        MessageDigest md=MessageDigest.getInstance(micAlgorithms[signAlgorithm]);
        // The MIC string is the Base64 digest, a comma, a space and the digest name, such as
        // "<digest>, sha-256". doPost compares it as a whole string.
        String mic=Base64.getEncoder().encodeToString(md.digest(content.toByteArray()))+", "+micAlgorithms[signAlgorithm];
        outSideInfo.put("mic", mic);

        // Compression wraps the already signed part, so the MIC above stays that of the
        // uncompressed content.
        if(compress)
            signedPart=new SMIMECompressedGenerator().generate(signedPart, new ZlibCompressor());

        X509Certificate partner=(X509Certificate)loadKeystore(encryptKeystoreFormat, encryptKeystorePath, encryptKeystorePassword).getCertificate(encryptKeyAlias);
        // A missing alias gives a null certificate, which is reported here with the alias and the
        // path.
        if(partner==null)
            throw new Exception("No certificate for alias "+encryptKeyAlias+" in "+encryptKeystorePath);
        SMIMEEnvelopedGenerator encrypter=new SMIMEEnvelopedGenerator();
        encrypter.addRecipientInfoGenerator(new JceKeyTransRecipientInfoGenerator(partner));
        // Encryption is the outermost layer; the result is what doPost sends as mime.
        MimeBodyPart encrypted=encrypter.generate(signedPart, new JceCMSContentEncryptorBuilder(encryptAlgorithms[encryptAlgorithm]).build());

        Properties message=new Properties();
        message.put("mime", encrypted);
        message.put("mic", mic);
        // The entries of outOfBandInfo become extra HTTP headers in doPost, which reads its keys,
        // so it must not be null.
        message.put("headers", outOfBandInfo);
        return message;
    }

    /**
     * Posts the message and returns the MDN's facts; throws on an HTTP error or an MDN that is
     * not "processed". An asynchronous MDN is not waited for.
     */
    public Properties doPost(Properties sessionInfo, String user, String pass, boolean expect100, Object message, String asFrom, String asTo, String subject, String from, String url, String responseUrl, boolean asyncMdn, String keystorePath, String keystorePassword, String keyPassword, boolean acceptAnyCert) throws Exception{
        Properties msg=(Properties)message;
        MimeBodyPart mime=(MimeBodyPart)msg.get("mime");
        // The Message-ID is 20 random letters and digits, then @ and asFrom, in angle brackets. It
        // is also returned as as2_message_id.
        String messageId="<"+Common.makeBoundary(20)+"@"+asFrom+">";
        HttpURLConnection urlc=(HttpURLConnection)new URL(url).openConnection();
        urlc.setRequestMethod("POST");
        urlc.setDoOutput(true);
        // unfold removes line folding because a header value cannot span lines; the value carries
        // the S/MIME type and its parameters.
        urlc.setRequestProperty("Content-Type", MimeUtility.unfold(mime.getContentType()));
        urlc.setRequestProperty("AS2-Version", "1.1");
        urlc.setRequestProperty("AS2-From", asFrom);
        urlc.setRequestProperty("AS2-To", asTo);
        urlc.setRequestProperty("Subject", subject);
        urlc.setRequestProperty("From", from);
        urlc.setRequestProperty("Message-ID", messageId);
        urlc.setRequestProperty("Disposition-Notification-To", from);
        // Asks for the MDN to be sent to responseUrl rather than in this response.
        if(asyncMdn)
            urlc.setRequestProperty("Receipt-Delivery-Option", responseUrl);
        Properties headers=(Properties)msg.get("headers");
        // Extra headers are set after the standard ones, so one with the same name replaces the
        // standard value.
        Enumeration keys=headers.keys();
        while(keys.hasMoreElements()){
            String key=keys.nextElement().toString();
            urlc.setRequestProperty(key, headers.getProperty(key));
        }
        if(expect100){
            // A chunk length of 0 means the default size, so the body is streamed without a
            // Content-Length.
            urlc.setRequestProperty("Expect", "100-continue");
            urlc.setChunkedStreamingMode(0);
        }
        Common.debug(0, "AS2 POST "+url+" "+messageId);
        // Only the part's content is written; the part's own headers went into the Content-Type
        // header above.
        mime.getDataHandler().writeTo(urlc.getOutputStream());
        urlc.getOutputStream().close();
        // getResponseCode completes the request, and any status of 400 or above throws before the
        // body is read.
        if(urlc.getResponseCode()>=400)
            throw new Exception("AS2 POST failed: HTTP "+urlc.getResponseCode()+" "+urlc.getResponseMessage());
        ByteArrayOutputStream body=new ByteArrayOutputStream();
        // The response body is read in full even when the MDN will come later.
        Common.copyStreams(urlc.getInputStream(), body, true, true);
        Properties info=new Properties();
        info.put("as2_message_id", messageId);
        if(asyncMdn)
            return info;

        // The response is parsed as a multipart report, with its boundary taken from the HTTP
        // Content-Type. If several disposition-notification parts are present, the last one is
        // used.
        MimeMultipart report=new MimeMultipart(new ByteArrayDataSource(body.toByteArray(), urlc.getContentType()));
        InternetHeaders mdn=null;
        for(int x=0;x<report.getCount();x++)
            if(report.getBodyPart(x).isMimeType("message/disposition-notification"))
                mdn=new InternetHeaders(report.getBodyPart(x).getInputStream());
        if(mdn==null)
            throw new Exception("AS2 response holds no MDN.");
        // Only the text after the first semicolon is kept, so
        // "automatic-action/MDN-sent-automatically; processed" passes, while any other result,
        // such as processed/error, is thrown. A missing Disposition header gives null and a
        // NullPointerException.
        String disposition=mdn.getHeader("Disposition", null);
        disposition=disposition.substring(disposition.indexOf(";")+1).trim();
        Common.debug(0, "AS2 MDN "+messageId+": "+disposition);
        if(!disposition.equals("processed"))
            throw new Exception("AS2 MDN: "+disposition);
        String mic=mdn.getHeader("Received-Content-MIC", null);
        mic=mic==null?"":mic.trim();
        info.put("as2_disposition", disposition);
        info.put("as2_mic", mic);
        // Set to "true" only when the partner's MIC equals the stored string exactly, spacing
        // included. A mismatch is recorded but not thrown.
        info.put("as2_mic_matched", ""+mic.equals(msg.getProperty("mic")));
        return info;
    }
}
