/*
 * The HTTPS listener's key: a self-signed EC certificate and key made on first start and kept
 * owner-only in the state directory as tls.p12, then reused on later starts.
 */
package neo.appliance;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.time.Duration;
import java.time.Instant;
import java.util.Date;

import javax.net.ssl.KeyManagerFactory;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class ApplianceTls {
    private static final Logger LOG = LoggerFactory.getLogger(ApplianceTls.class);
    private static final char[] STORE_PASSWORD = "nilo-appliance".toCharArray();

    private ApplianceTls() {}

    /**
     * If tls.p12 exists it is loaded with the store password; a file that does not load makes this
     * throw instead of creating a new certificate.
     */
    static KeyManagerFactory keyManager(Path state) throws Exception {
        Path file = state.resolve("tls.p12");
        KeyStore store = KeyStore.getInstance("PKCS12");
        if (Files.exists(file)) {
            try (InputStream input = Files.newInputStream(file)) {
                store.load(input, STORE_PASSWORD);
            }
        } else {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
            generator.initialize(256);
            KeyPair pair = generator.generateKeyPair();
            Instant now = Instant.now();
            X500Name name = new X500Name("CN=Nilo Appliance");
            // Self-signed: issuer and subject are the same name, and the pair's own private key
            // signs it. It is valid from one day before now to 3650 days after, with a random
            // 64-bit serial number.
            Certificate certificate = new JcaX509CertificateConverter().getCertificate(
                    new JcaX509v3CertificateBuilder(name, new BigInteger(64, new java.security.SecureRandom()),
                            Date.from(now.minus(Duration.ofDays(1))), Date.from(now.plus(Duration.ofDays(3650))),
                            name, pair.getPublic())
                            .build(new JcaContentSignerBuilder("SHA256withECDSA").build(pair.getPrivate())));
            // A PKCS12 store must be loaded, here as an empty one, before entries can be set.
            store.load(null, null);
            // The key entry is protected with the store password, which factory.init below uses to
            // recover the key.
            store.setKeyEntry("appliance", pair.getPrivate(), STORE_PASSWORD, new Certificate[] {certificate});
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            store.store(bytes, STORE_PASSWORD);
            // Written owner-only through ApplianceState; later starts take the load branch and
            // reuse this key.
            ApplianceState.write(file, bytes.toByteArray());
            LOG.info("Create Appliance TLS certificate [file={}]", file);
        }
        // Built the same way from a loaded store or a freshly made one.
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(store, STORE_PASSWORD);
        return factory;
    }
}
