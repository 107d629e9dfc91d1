// Stand-in for the commercial PGP library that tasks.PgpTask calls, which no registry serves:
// the two calls PgpTask makes, doing OpenPGP on BouncyCastle.
package com.didisoft.pgp;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.SecureRandom;
import java.util.Iterator;

import org.bouncycastle.bcpg.ArmoredOutputStream;
import org.bouncycastle.bcpg.SignatureSubpacketTags;
import org.bouncycastle.bcpg.sig.KeyFlags;
import org.bouncycastle.openpgp.PGPCompressedData;
import org.bouncycastle.openpgp.PGPEncryptedData;
import org.bouncycastle.openpgp.PGPEncryptedDataGenerator;
import org.bouncycastle.openpgp.PGPEncryptedDataList;
import org.bouncycastle.openpgp.PGPException;
import org.bouncycastle.openpgp.PGPLiteralData;
import org.bouncycastle.openpgp.PGPPrivateKey;
import org.bouncycastle.openpgp.PGPPublicKey;
import org.bouncycastle.openpgp.PGPPublicKeyEncryptedData;
import org.bouncycastle.openpgp.PGPPublicKeyRing;
import org.bouncycastle.openpgp.PGPPublicKeyRingCollection;
import org.bouncycastle.openpgp.PGPSecretKey;
import org.bouncycastle.openpgp.PGPSecretKeyRingCollection;
import org.bouncycastle.openpgp.PGPSignature;
import org.bouncycastle.openpgp.PGPSignatureSubpacketVector;
import org.bouncycastle.openpgp.PGPUtil;
import org.bouncycastle.openpgp.bc.BcPGPObjectFactory;
import org.bouncycastle.openpgp.operator.bc.BcKeyFingerprintCalculator;
import org.bouncycastle.openpgp.operator.bc.BcPBESecretKeyDecryptorBuilder;
import org.bouncycastle.openpgp.operator.bc.BcPGPDataEncryptorBuilder;
import org.bouncycastle.openpgp.operator.bc.BcPGPDigestCalculatorProvider;
import org.bouncycastle.openpgp.operator.bc.BcPublicKeyDataDecryptorFactory;
import org.bouncycastle.openpgp.operator.bc.BcPublicKeyKeyEncryptionMethodGenerator;
import org.bouncycastle.util.io.Streams;

public class PGPLib {

    /**
     * Encrypts inFile for the first encryption key in publicKeyFile; the literal data keeps the
     * input's file name.
     */
    public void encryptFile(String inFile, String publicKeyFile, String outFile, boolean asciiArmor, boolean withIntegrityCheck) throws Exception {
        PGPPublicKey key = null;
        InputStream kin = PGPUtil.getDecoderStream(new FileInputStream(publicKeyFile));
        try {
            Iterator rings = new PGPPublicKeyRingCollection(kin, new BcKeyFingerprintCalculator()).getKeyRings();
            while (key == null && rings.hasNext()) {
                Iterator keys = ((PGPPublicKeyRing) rings.next()).getPublicKeys();
                while (key == null && keys.hasNext()) {
                    PGPPublicKey k = (PGPPublicKey) keys.next();
                    if (k.isEncryptionKey() && forEncryption(k))
                        key = k;
                }
            }
        } finally {
            kin.close();
        }
        if (key == null)
            throw new PGPException("No encryption key in " + publicKeyFile);
        PGPEncryptedDataGenerator gen = new PGPEncryptedDataGenerator(new BcPGPDataEncryptorBuilder(PGPEncryptedData.AES_256).setWithIntegrityPacket(withIntegrityCheck).setSecureRandom(new SecureRandom()));
        gen.addMethod(new BcPublicKeyKeyEncryptionMethodGenerator(key));
        OutputStream out = new FileOutputStream(outFile);
        try {
            if (asciiArmor)
                out = new ArmoredOutputStream(out);
            PGPUtil.writeFileToLiteralData(gen.open(out, new byte[65536]), PGPLiteralData.BINARY, new File(inFile), new byte[65536]);
            gen.close();
        } finally {
            out.close();
        }
    }

    /**
     * False when the key's self-signature flags it for other uses only, as a primary key for
     * signing is.
     */
    static boolean forEncryption(PGPPublicKey k) {
        Iterator sigs = k.getSignatures();
        while (sigs.hasNext()) {
            PGPSignatureSubpacketVector v = ((PGPSignature) sigs.next()).getHashedSubPackets();
            if (v != null && v.hasSubpacket(SignatureSubpacketTags.KEY_FLAGS))
                return (v.getKeyFlags() & (KeyFlags.ENCRYPT_COMMS | KeyFlags.ENCRYPT_STORAGE)) != 0;
        }
        return true;
    }

    /**
     * Decrypts inFile with the matching secret key of privateKeyFile, writes the data to outFile
     * and returns the file name kept in the message.
     */
    public String decryptFile(String inFile, String privateKeyFile, String password, String outFile) throws Exception {
        InputStream in = PGPUtil.getDecoderStream(new FileInputStream(inFile));
        InputStream kin = PGPUtil.getDecoderStream(new FileInputStream(privateKeyFile));
        try {
            PGPSecretKeyRingCollection secretKeys = new PGPSecretKeyRingCollection(kin, new BcKeyFingerprintCalculator());
            PGPPublicKeyEncryptedData data = null;
            PGPSecretKey key = null;
            Iterator it = ((PGPEncryptedDataList) new BcPGPObjectFactory(in).nextObject()).getEncryptedDataObjects();
            while (key == null && it.hasNext()) {
                Object d = it.next();
                if (d instanceof PGPPublicKeyEncryptedData) {
                    data = (PGPPublicKeyEncryptedData) d;
                    key = secretKeys.getSecretKey(data.getKeyID());
                }
            }
            if (key == null)
                throw new PGPException("No matching secret key in " + privateKeyFile);
            PGPPrivateKey privateKey = key.extractPrivateKey(new BcPBESecretKeyDecryptorBuilder(new BcPGPDigestCalculatorProvider()).build(password.toCharArray()));
            Object message = new BcPGPObjectFactory(data.getDataStream(new BcPublicKeyDataDecryptorFactory(privateKey))).nextObject();
            if (message instanceof PGPCompressedData)
                message = new BcPGPObjectFactory(((PGPCompressedData) message).getDataStream()).nextObject();
            PGPLiteralData literal = (PGPLiteralData) message;
            OutputStream out = new FileOutputStream(outFile);
            try {
                Streams.pipeAll(literal.getInputStream(), out);
            } finally {
                out.close();
            }
            if (data.isIntegrityProtected() && !data.verify())
                throw new PGPException("Integrity check failed for " + inFile);
            return literal.getFileName();
        } finally {
            in.close();
            kin.close();
        }
    }
}
