/*
 * Encrypts a file into an OpenPGP message for one public key and decrypts such messages back into
 * bytes or text lines, using Bouncy Castle. Encryption nests streams: literal data goes inside
 * BZIP2 compression, which goes inside AES-128 encryption with an integrity packet, all written to
 * the caller's output. Decryption finds the encrypted-data entry whose key ID matches the
 * caller's. It rebuilds a private key from base-64 ElGamal secret material plus a public key
 * packet, then unwraps optional compression to reach the literal data. The returned stream
 * verifies integrity when it hits end of data, and decryptLines and decryptToStream both drain it
 * to that point.
 */
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.Security;
import java.util.Iterator;
import java.util.List;

import org.bouncycastle.bcpg.BCPGInputStream;
import org.bouncycastle.bcpg.BCPGOutputStream;
import org.bouncycastle.bcpg.ElGamalSecretBCPGKey;
import org.bouncycastle.bcpg.PublicKeyPacket;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.openpgp.PGPCompressedData;
import org.bouncycastle.openpgp.PGPCompressedDataGenerator;
import org.bouncycastle.openpgp.PGPEncryptedData;
import org.bouncycastle.openpgp.PGPEncryptedDataGenerator;
import org.bouncycastle.openpgp.PGPEncryptedDataList;
import org.bouncycastle.openpgp.PGPException;
import org.bouncycastle.openpgp.PGPLiteralData;
import org.bouncycastle.openpgp.PGPLiteralDataGenerator;
import org.bouncycastle.openpgp.PGPObjectFactory;
import org.bouncycastle.openpgp.PGPOnePassSignatureList;
import org.bouncycastle.openpgp.PGPPrivateKey;
import org.bouncycastle.openpgp.PGPPublicKey;
import org.bouncycastle.openpgp.PGPPublicKeyEncryptedData;
import org.bouncycastle.openpgp.PGPUtil;
import org.bouncycastle.openpgp.operator.bc.BcPGPDataEncryptorBuilder;
import org.bouncycastle.openpgp.operator.bc.BcPublicKeyDataDecryptorFactory;
import org.bouncycastle.openpgp.operator.bc.BcPublicKeyKeyEncryptionMethodGenerator;
import org.bouncycastle.openpgp.operator.jcajce.JcaKeyFingerprintCalculator;
import org.bouncycastle.util.encoders.Base64;

public class PgpUtil {

    /**
     * 64 KiB, used both as the encryptor's packet buffer and as the copy buffer in the read/write
     * loops.
     */
    private static final int BUFFER_SIZE = 64 * 1024;

    /**
     * Assigned once in the static block and shared by every encryption.
     */
    private static final SecureRandom secureRandom;

    static {
        // Registration is process-wide and happens on first use of the class.
        Security.addProvider(new BouncyCastleProvider());

        SecureRandom random;
        try {
            // SHA1PRNG from the SUN provider is preferred; if either is unavailable the platform
            // default generator is used instead.
            random = SecureRandom.getInstance("SHA1PRNG", "SUN");
        } catch (NoSuchAlgorithmException | NoSuchProviderException e) {
            random = new SecureRandom();
        }
        secureRandom = random;

        // seed the generator in the background so later callers do not wait on it
        new Thread("RandomInitializer") {
            @Override
            public void run() {
                // The byte is discarded; only the first-use seeding triggered by nextBytes
                // matters.
                byte[] bytes = new byte[1];
                secureRandom.nextBytes(bytes);
            }
        }.start();
    }

    /**
     * Encrypt the given file with the supplied public key.
     *
     * @param fileData  java.io.File containing the data to encrypt.
     * @param publicKey base-64 encoding of the public key to use for encryption.
     * @param output    OutputStream that the encrypted information is written to.
     */
    public static void encryptFile(File fileData, String publicKey, OutputStream output)
            throws IOException, NoSuchAlgorithmException, NoSuchProviderException, PGPException {
        // The key string must be base-64 of a bare public key packet, as loadPublicKey reads it.
        PGPPublicKey encryptionKey = loadPublicKey(publicKey);

        BcPGPDataEncryptorBuilder dataEncryptor;
        dataEncryptor = new BcPGPDataEncryptorBuilder(PGPEncryptedData.AES_128);
        // Adds the modification detection packet that decryptStream later verifies.
        dataEncryptor.setWithIntegrityPacket(true);
        dataEncryptor.setSecureRandom(secureRandom);

        // Passing a buffer to open makes the generator emit partial-length packets, so the total
        // size need not be known up front.
        byte[] outputBytes = new byte[BUFFER_SIZE];

        PGPEncryptedDataGenerator encryptedDataGenerator;
        encryptedDataGenerator = new PGPEncryptedDataGenerator(dataEncryptor);
        encryptedDataGenerator.addMethod(new BcPublicKeyKeyEncryptionMethodGenerator(encryptionKey));
        OutputStream encryptedOut = encryptedDataGenerator.open(output, outputBytes);

        PGPCompressedDataGenerator compressedDataGenerator;
        compressedDataGenerator = new PGPCompressedDataGenerator(PGPCompressedDataGenerator.BZIP2);
        OutputStream compressedOut = compressedDataGenerator.open(encryptedOut);

        // Wrapped so the literal generator can write packets into the compressed stream.
        BCPGOutputStream packetOut = new BCPGOutputStream(compressedOut);

        PGPLiteralDataGenerator literalDataGenerator = new PGPLiteralDataGenerator();
        // The literal packet takes its file name and modification time from fileData.
        OutputStream literalOut = literalDataGenerator.open(
                packetOut,
                PGPLiteralData.BINARY,
                fileData);

        FileInputStream inputStream = new FileInputStream(fileData);
        byte[] buffer = new byte[BUFFER_SIZE];
        int count;
        // read returns -1 only at end of file, so the loop copies every byte in chunks of up to
        // BUFFER_SIZE.
        while ((count = inputStream.read(buffer)) > -1) {
            literalOut.write(buffer, 0, count);
        }
        // Layers are closed innermost first so each one finishes its packet before the enclosing
        // layer is closed.
        inputStream.close();
        literalOut.close();
        literalDataGenerator.close();
        compressedDataGenerator.close();
        encryptedDataGenerator.close();
    }

    /**
     * Only the first packet is read and cast to PublicKeyPacket, so any other leading packet fails
     * with ClassCastException; the fingerprint calculator derives the key ID.
     */
    private static PGPPublicKey loadPublicKey(String publicKey) throws IOException, PGPException {
        byte[] publicKeyBytes = Base64.decode(publicKey);
        BCPGInputStream in = new BCPGInputStream(new ByteArrayInputStream(publicKeyBytes));
        PublicKeyPacket publicKeyPacket = (PublicKeyPacket) in.readPacket();
        in.close();
        JcaKeyFingerprintCalculator fingerCalc = new JcaKeyFingerprintCalculator();
        return new PGPPublicKey(publicKeyPacket, fingerCalc);
    }

    /**
     * privateKey is base-64 of raw ElGamal secret key material with no packet header, publicKey is
     * base-64 of the matching public key packet, and publickeyID selects the session-key entry and
     * labels the private key.
     */
    public static InputStream decryptStream(
            InputStream inputStream, String privateKey, String publicKey, long publickeyID)
            throws IOException, PGPException {

        // Accepts both ASCII-armored and binary input.
        InputStream in = PGPUtil.getDecoderStream(inputStream);

        PGPObjectFactory pgpF = new PGPObjectFactory(in);
        PGPEncryptedDataList enc = null;
        Object o = pgpF.nextObject();
        PGPPublicKeyEncryptedData pbe = null;

        // The first object may be some other packet such as a marker, so one more object is tried;
        // a non-list there fails the cast, and null at end of input leads to the IOException
        // below.
        if (o instanceof PGPEncryptedDataList) {
            enc = (PGPEncryptedDataList) o;
        } else {
            enc = (PGPEncryptedDataList) pgpF.nextObject();
        }
        if (enc == null) {
            throw new IOException("File is not properly encrypted or not with proper key");
        }

        // find the matching public key id
        Iterator it = enc.getEncryptedDataObjects();
        boolean found = false;

        // Stops at the first match, so pbe holds the matching entry; any entry that is not
        // public-key encrypted fails the cast.
        while (!found && it.hasNext()) {
            pbe = (PGPPublicKeyEncryptedData) it.next();
            if (pbe.getKeyID() == publickeyID) {
                found = true;
            }
        }
        if (found == false) {
            throw new IllegalArgumentException("File is not encrypted with proper key");
        }

        byte[] secretKeyBytes = Base64.decode(privateKey);
        BCPGInputStream bin = new BCPGInputStream(new ByteArrayInputStream(secretKeyBytes));
        // Reads only the secret exponent as a single MPI, so the key material must be ElGamal.
        ElGamalSecretBCPGKey sec = new ElGamalSecretBCPGKey(bin);
        bin.close();

        byte[] publicKeyBytes = Base64.decode(publicKey);
        BCPGInputStream in2 = new BCPGInputStream(new ByteArrayInputStream(publicKeyBytes));
        PublicKeyPacket packet = (PublicKeyPacket) in2.readPacket();
        in2.close();

        // Combines the caller's key ID, the public key packet and the secret value into a usable
        // private key.
        PGPPrivateKey pgpPrivKey = new PGPPrivateKey(publickeyID, packet, sec);

        // Decrypts the session key with the private key and returns a stream that decrypts the
        // message body.
        InputStream clear = pbe.getDataStream(new BcPublicKeyDataDecryptorFactory(pgpPrivKey));

        pgpF = new PGPObjectFactory(clear);

        Object message = pgpF.nextObject();

        // At most one compression layer is unwrapped.
        if (message instanceof PGPCompressedData) {
            PGPCompressedData cData = (PGPCompressedData) message;
            pgpF = new PGPObjectFactory(cData.getDataStream());

            message = pgpF.nextObject();
        }

        if (message instanceof PGPLiteralData) {
            PGPLiteralData ld = (PGPLiteralData) message;
            final PGPPublicKeyEncryptedData encrypted = pbe;
            // check the integrity packet once the clear data has been read to its end
            return new FilterInputStream(ld.getInputStream()) {
                // Set after a successful check so later end-of-stream reads skip verification.
                private boolean verified;

                @Override
                public int read() throws IOException {
                    return verifyAtEnd(super.read());
                }

                @Override
                public int read(byte[] b, int off, int len) throws IOException {
                    return verifyAtEnd(super.read(b, off, len));
                }

                private int verifyAtEnd(int count) throws IOException {
                    // Verification needs all data consumed, so it runs on the first -1. For
                    // example, a 100-byte message returns 100, then -1 triggers verify. Messages
                    // without an integrity packet pass unchecked.
                    if (count == -1 && !verified && encrypted.isIntegrityProtected()) {
                        try {
                            verified = encrypted.verify();
                        } catch (PGPException e) {
                            throw new IOException(e);
                        }
                        if (!verified) {
                            throw new IOException("Message failed the integrity check");
                        }
                    }
                    return count;
                }
            };

        } else if (message instanceof PGPOnePassSignatureList) {
            // Signed content is rejected, since only plain literal data is handled.
            throw new PGPException("Encrypted message contains a signed message - not literal data.");
        } else {
            throw new PGPException("Message is not a simple encrypted file - type unknown.");
        }
    }

    /**
     * Decodes with the platform default charset and strips line terminators. Lines are appended to
     * the caller's list, so on failure the lines already read stay in it. The integrity check
     * fires when readLine reaches the end, so it can throw after every line has been added.
     */
    public static void decryptLines(
            InputStream inputStream, String privateKey, String publicKey, long publickeyID,
            List<String> lines) throws IOException, PGPException {
        InputStream decrypted = decryptStream(inputStream, privateKey, publicKey, publickeyID);
        BufferedReader reader = new BufferedReader(new InputStreamReader(decrypted));
        String line;
        while ((line = reader.readLine()) != null) {
            lines.add(line);
        }
    }

    public static void decryptToStream(
            InputStream inputStream, String privateKey, String publicKey, long publickeyID, OutputStream outStr
    ) throws IOException, PGPException {

        // Copying to -1 ensures the integrity check runs, but bytes already written to outStr stay
        // there if it fails; outStr is neither flushed nor closed here.
        InputStream clear = decryptStream(inputStream, privateKey, publicKey, publickeyID);

        byte[] buffer = new byte[BUFFER_SIZE];
        int count;
        while ((count = clear.read(buffer)) > -1) {
            outStr.write(buffer, 0, count);
        }
    }

}
