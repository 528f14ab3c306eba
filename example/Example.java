/*
 * Generates an ElGamal key pair in memory through the Bouncy Castle provider, gives PgpUtil its
 * public key packet and private key data packet as Base64 strings, and uses them to encrypt and
 * then decrypt the named file in one run. The key pair is never saved, so the FILE.pgp written
 * here can only be decrypted by the same run that made it.
 */
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.KeyPairGenerator;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.bouncycastle.jce.spec.ElGamalParameterSpec;
import org.bouncycastle.openpgp.PGPKeyPair;
import org.bouncycastle.openpgp.PGPPublicKey;
import org.bouncycastle.openpgp.operator.jcajce.JcaPGPKeyPair;
import org.bouncycastle.util.encoders.Base64;

/**
 * Encrypts FILE to FILE.pgp with a fresh ElGamal key pair, then decrypts FILE.pgp and prints its lines.
 */
public class Example {

    // the 1024-bit MODP group of RFC 2409, generator 2
    private static final BigInteger P = new BigInteger(
            "FFFFFFFFFFFFFFFFC90FDAA22168C234C4C6628B80DC1CD129024E088A67CC74020BBEA63B139B22514A08798E3404DD"
            + "EF9519B3CD3A431B302B0A6DF25F14374FE1356D6D51C245E485B576625E7EC6F44C42E9A637ED6B0BFF5CB6F406B7ED"
            + "EE386BFB5A899FA5AE9F24117C4B1FE649286651ECE65381FFFFFFFFFFFFFFFF", 16);

    public static void main(String[] args) throws Exception {
        // Exactly one argument, the file to encrypt, is accepted; any other count prints the usage
        // line and exits with status 1.
        if (args.length != 1) {
            System.err.println("usage: java -cp \"target/classes:target/dependency/*\" example/Example.java FILE");
            System.exit(1);
        }
        File file = new File(args[0]);
        File encrypted = new File(args[0] + ".pgp");

        new PgpUtil(); // loading PgpUtil registers the BC provider
        KeyPairGenerator generator = KeyPairGenerator.getInstance("ElGamal", "BC");
        // Giving the group and generator 2 up front means only the private exponent is drawn at
        // random, with no parameter generation.
        generator.initialize(new ElGamalParameterSpec(P, BigInteger.valueOf(2)));
        PGPKeyPair pair = new JcaPGPKeyPair(PGPPublicKey.ELGAMAL_ENCRYPT, generator.generateKeyPair(), new Date());
        String publicKey = Base64.toBase64String(pair.getPublicKey().getPublicKeyPacket().getEncoded());
        String privateKey = Base64.toBase64String(pair.getPrivateKey().getPrivateKeyDataPacket().getEncoded());
        long keyId = pair.getPublicKey().getKeyID();

        // The stream is closed before decryption opens the same file, so all the encrypted bytes
        // are on disk when it is read back.
        try (OutputStream out = new FileOutputStream(encrypted)) {
            PgpUtil.encryptFile(file, publicKey, out);
        }
        System.out.println("encrypted " + file + " to " + encrypted);

        List<String> lines = new ArrayList<>();
        try (InputStream in = new FileInputStream(encrypted)) {
            // The key ID must match the key the file was encrypted for; decryptLines appends each
            // clear line to the given list instead of returning one.
            PgpUtil.decryptLines(in, privateKey, publicKey, keyId, lines);
        }
        for (String line : lines) {
            System.out.println(line);
        }
    }
}
