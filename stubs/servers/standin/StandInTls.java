package standin;

import java.io.File;
import java.io.FileOutputStream;
import java.security.KeyStore;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

/**
 * TLS of the stand-in servers: one self-signed certificate for localhost and 127.0.0.1, made by
 * okhttp-tls. trustInThisJvm makes the JVM's default trust store accept it, as a device trusts
 * its provider's certificate.
 */
public final class StandInTls {
    public static final HeldCertificate CERTIFICATE = new HeldCertificate.Builder()
            .commonName("localhost")
            .addSubjectAlternativeName("localhost")
            .addSubjectAlternativeName("127.0.0.1")
            .build();

    private static boolean trusted;

    /**
     * A server context of the JDK's own provider, which reports the SNI a client presents.
     */
    public static SSLContext serverContext() throws Exception {
        HandshakeCertificates certificates = new HandshakeCertificates.Builder().heldCertificate(CERTIFICATE).build();
        SSLContext context = SSLContext.getInstance("TLS", "SunJSSE");
        context.init(new KeyManager[]{certificates.keyManager()}, new TrustManager[]{certificates.trustManager()}, null);
        return context;
    }

    public static synchronized void trustInThisJvm() throws Exception {
        if (trusted) return;
        File file = File.createTempFile("standin-trust", ".p12");
        file.deleteOnExit();
        KeyStore store = KeyStore.getInstance("PKCS12");
        store.load(null, null);
        store.setCertificateEntry("standin", CERTIFICATE.certificate());
        try (FileOutputStream out = new FileOutputStream(file)) {
            store.store(out, "standin".toCharArray());
        }
        System.setProperty("javax.net.ssl.trustStore", file.getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", "standin");
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        trusted = true;
    }
}
