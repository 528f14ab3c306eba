/*
 * Tests PgpUtil's encryption and decryption by round trips with one ElGamal key pair, made once in
 * makeKeyPair and kept in static fields that every test reads. Each test encrypts through the
 * encrypt helper, which writes the clear bytes to a file in its own temporary directory and
 * returns the encrypted message in memory, then decrypts with decryptStream, decryptLines or
 * decryptToStream. The cases cover hidden clear text and file name, an integrity failure on a
 * modified message, armored input, appending lines, large data, a wrong key ID and input that is
 * not an encrypted message, down to the exact exception messages.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPairGenerator;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Random;

import org.bouncycastle.bcpg.ArmoredOutputStream;
import org.bouncycastle.jce.spec.ElGamalParameterSpec;
import org.bouncycastle.openpgp.PGPKeyPair;
import org.bouncycastle.openpgp.PGPPublicKey;
import org.bouncycastle.openpgp.operator.jcajce.JcaPGPKeyPair;
import org.bouncycastle.util.encoders.Base64;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class PgpUtilTest {

    // the 1024-bit MODP group of RFC 2409, generator 2
    private static final BigInteger P = new BigInteger(
            "FFFFFFFFFFFFFFFFC90FDAA22168C234C4C6628B80DC1CD129024E088A67CC74020BBEA63B139B22514A08798E3404DD"
            + "EF9519B3CD3A431B302B0A6DF25F14374FE1356D6D51C245E485B576625E7EC6F44C42E9A637ED6B0BFF5CB6F406B7ED"
            + "EE386BFB5A899FA5AE9F24117C4B1FE649286651ECE65381FFFFFFFFFFFFFFFF", 16);

    private static String publicKey;
    private static String privateKey;
    private static long keyId;

    /**
     * JUnit injects a fresh directory for each test, so clear.txt written by one test never
     * reaches another.
     */
    @TempDir
    Path dir;

    @BeforeAll
    static void makeKeyPair() throws Exception {
        new PgpUtil(); // loading PgpUtil registers the BC provider
        KeyPairGenerator generator = KeyPairGenerator.getInstance("ElGamal", "BC");
        generator.initialize(new ElGamalParameterSpec(P, BigInteger.valueOf(2)));
        PGPKeyPair pair = new JcaPGPKeyPair(PGPPublicKey.ELGAMAL_ENCRYPT, generator.generateKeyPair(), new Date());
        publicKey = Base64.toBase64String(pair.getPublicKey().getPublicKeyPacket().getEncoded());
        privateKey = Base64.toBase64String(pair.getPrivateKey().getPrivateKeyDataPacket().getEncoded());
        keyId = pair.getPublicKey().getKeyID();
    }

    /**
     * The file is always named clear.txt, which is the name encryptFileHidesTheClearText looks for
     * in the output.
     */
    private byte[] encrypt(byte[] clear) throws Exception {
        File file = dir.resolve("clear.txt").toFile();
        Files.write(file.toPath(), clear);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PgpUtil.encryptFile(file, publicKey, out);
        return out.toByteArray();
    }

    @Test
    void encryptFileHidesTheClearText() throws Exception {
        String clear = "a secret line that must not be readable";
        // ISO-8859-1 maps every byte to one character, so the ciphertext decodes without loss and
        // contains searches its raw bytes.
        String encrypted = new String(encrypt(clear.getBytes(StandardCharsets.UTF_8)), StandardCharsets.ISO_8859_1);
        assertFalse(encrypted.contains(clear));
        assertFalse(encrypted.contains("clear.txt"));
    }

    @Test
    void decryptStreamReturnsTheClearData() throws Exception {
        byte[] data = "clear data".getBytes(StandardCharsets.UTF_8);
        byte[] clear = PgpUtil.decryptStream(new ByteArrayInputStream(encrypt(data)), privateKey, publicKey, keyId)
                .readAllBytes();
        assertArrayEquals(data, clear);
    }

    @Test
    void decryptStreamFailsAtTheEndOfAModifiedMessage() throws Exception {
        byte[] encrypted = encrypt("clear data".getBytes(StandardCharsets.UTF_8));
        encrypted[encrypted.length - 1] ^= 1; // one bit of the integrity packet changed in transit
        InputStream clear = PgpUtil.decryptStream(new ByteArrayInputStream(encrypted), privateKey, publicKey, keyId);
        // decryptStream itself returns normally for the modified message; the integrity failure
        // only shows once the stream is read to its end, which is why readAllBytes sits inside
        // assertThrows.
        IOException e = assertThrows(IOException.class, clear::readAllBytes);
        assertEquals("Message failed the integrity check", e.getMessage());
    }

    @Test
    void decryptStreamReadsAnArmoredMessage() throws Exception {
        ByteArrayOutputStream armored = new ByteArrayOutputStream();
        ArmoredOutputStream armor = new ArmoredOutputStream(armored);
        armor.write(encrypt("armored".getBytes(StandardCharsets.UTF_8)));
        // Closing writes the armor footer, so it must happen before toByteArray takes the armored
        // bytes.
        armor.close();
        byte[] clear = PgpUtil.decryptStream(new ByteArrayInputStream(armored.toByteArray()), privateKey, publicKey, keyId)
                .readAllBytes();
        assertEquals("armored", new String(clear, StandardCharsets.UTF_8));
    }

    @Test
    void decryptLinesAppendsEachLine() throws Exception {
        byte[] encrypted = encrypt("first line\nsecond line\n".getBytes(StandardCharsets.UTF_8));
        // Starting the list with "kept" shows that existing entries stay; the trailing newline
        // yields no empty third line.
        List<String> lines = new ArrayList<>(List.of("kept"));
        PgpUtil.decryptLines(new ByteArrayInputStream(encrypted), privateKey, publicKey, keyId, lines);
        assertEquals(List.of("kept", "first line", "second line"), lines);
    }

    @Test
    void decryptToStreamCopiesAllTheClearBytes() throws Exception {
        byte[] data = new byte[200 * 1024]; // more than one 64 KiB buffer
        // 200 KiB is 204800 bytes, three full 65536-byte chunks plus 8192 more, so a short final
        // chunk is checked too; seed 1 makes the data the same on every run.
        new Random(1).nextBytes(data);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PgpUtil.decryptToStream(new ByteArrayInputStream(encrypt(data)), privateKey, publicKey, keyId, out);
        assertArrayEquals(data, out.toByteArray());
    }

    @Test
    void decryptStreamRejectsAnotherKeyId() throws Exception {
        byte[] encrypted = encrypt("x".getBytes(StandardCharsets.UTF_8));
        // keyId + 1 never equals keyId, and decryptStream reports the mismatch as soon as it is
        // called, as an IllegalArgumentException rather than an IOException.
        IllegalArgumentException e = assertThrows(IllegalArgumentException.class, () ->
                PgpUtil.decryptStream(new ByteArrayInputStream(encrypted), privateKey, publicKey, keyId + 1));
        assertEquals("File is not encrypted with proper key", e.getMessage());
    }

    @Test
    void decryptStreamRejectsInputThatIsNotAnEncryptedMessage() {
        // Plain text and zero bytes of input must both fail in decryptStream with the same
        // IOException message.
        for (String input : new String[] {"just some plain text\n", ""}) {
            IOException e = assertThrows(IOException.class, () -> PgpUtil.decryptStream(
                    new ByteArrayInputStream(input.getBytes(StandardCharsets.UTF_8)), privateKey, publicKey, keyId));
            assertEquals("File is not properly encrypted or not with proper key", e.getMessage());
        }
    }
}
