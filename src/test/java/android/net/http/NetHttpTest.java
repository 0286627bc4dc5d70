/*
 * Tests two android.net.http helpers. Timer.mark is checked against a clock that the main looper
 * moves. X509TrustManagerExtensions is checked twice: it must reject a plain X509TrustManager, and
 * it must pass a host-aware server check through to a conscrypt TrustManagerImpl. That
 * TrustManagerImpl is built over a key store holding one certificate, which is parsed from the PEM
 * constant at the end of the class.
 */
package android.net.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.android.org.conscrypt.CertPinManager;
import com.android.org.conscrypt.TrustManagerImpl;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.concurrent.TimeUnit;
import javax.net.ssl.X509TrustManager;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.internal.DoNotInstrument;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

@DoNotInstrument
@RunWith(RobolectricTestRunner.class)
public class NetHttpTest {

    @Test
    public void markRecordsTheTimeElapsedSinceTheStart() {
        Timer timer = new Timer();
        // Idling the main looper moves the simulated clock 5 seconds between construction and
        // mark. The test therefore expects mLast minus mStart to be exactly 5000, that is,
        // milliseconds.
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        timer.mark("done");
        long start = ReflectionHelpers.getField(timer, "mStart");
        long last = ReflectionHelpers.getField(timer, "mLast");
        assertEquals(5000, last - start);
    }

    @Test
    public void aForeignTrustManagerIsRefused() {
        // An anonymous trust manager whose checks do nothing. It is not a TrustManagerImpl, and
        // the constructor is expected to throw IllegalArgumentException for it.
        X509TrustManager foreign = new X509TrustManager() {
            @Override public void checkClientTrusted(X509Certificate[] chain, String authType) {}
            @Override public void checkServerTrusted(X509Certificate[] chain, String authType) {}
            @Override public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
        };
        try {
            new X509TrustManagerExtensions(foreign);
            // Reached only if the constructor accepted the foreign manager.
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void theHostAwareCheckIsDelegated() throws Exception {
        // The PEM text is plain ASCII, which is why US_ASCII is used to get its bytes for the
        // X.509 parser.
        X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(CERT.getBytes(StandardCharsets.US_ASCII)));
        KeyStore store = KeyStore.getInstance(KeyStore.getDefaultType());
        // Loading with a null stream creates an empty store, and a store must be loaded before any
        // entry can be set.
        store.load(null, null);
        // The certificate is stored as the trust anchor, so a chain holding only this certificate
        // can be validated against the store.
        store.setCertificateEntry("anchor", cert);
        // CertPinManager is given the path of a real temporary file, which deleteOnExit removes
        // when the JVM exits.
        File pins = File.createTempFile("pins", null);
        pins.deleteOnExit();
        X509TrustManagerExtensions extensions = new X509TrustManagerExtensions(new TrustManagerImpl(store, new CertPinManager(pins.getPath(), null)));
        // The result is the validated chain. For a one-element chain made of the anchor itself,
        // that is a list holding just this certificate. The host name is passed through with the
        // chain and auth type.
        assertEquals(Collections.singletonList(cert), extensions.checkServerTrusted(new X509Certificate[] {cert}, "RSA", "example.com"));
    }

    /**
     * The PEM certificate that serves as both the chain and the trust anchor in the delegation
     * test.
     */
    private static final String CERT = "-----BEGIN CERTIFICATE-----\n"
            + "MIIC0jCCAbqgAwIBAgIJAO1TkKa7YvUhMA0GCSqGSIb3DQEBCwUAMBYxFDASBgNV\n"
            + "BAMTC2V4YW1wbGUuY29tMCAXDTI2MTIxMjIxMTIxNloYDzIxMjYxMTE4MjExMjE2\n"
            + "WjAWMRQwEgYDVQQDEwtleGFtcGxlLmNvbTCCASIwDQYJKoZIhvcNAQEBBQADggEP\n"
            + "ADCCAQoCggEBAOBcEqGN0sbdc+6uCgtvvoWqacPuArniKkdC92lf+/6qZZyU1RyM\n"
            + "v3XmgTVOQAJo4QQUHuB0GOsnZ6MwxGnJSzazaA/ji65gTKZ0aJXrGmKcqg2iqi16\n"
            + "pRVw1Cexm1QICQ8RKQrSHDjroLtcEfQdehYUdSRtfGhs/Ga4+MqhLZ3AEt4TczX2\n"
            + "7Fy4+0BcPJS98sPJxUBrrxQzAOY4F324GQVflIX2oyJ8cU2ZKJLlJShRfIVn8tww\n"
            + "PMQJA/QVEaoxADH25TqIn/ODHw62fMqHpZSoGspL5XGNvCaSEEECtV9MMwObI71J\n"
            + "GRwgdjQ9u5P8s+afUkebPDp4EKayCmpfBAsCAwEAAaMhMB8wHQYDVR0OBBYEFPs9\n"
            + "ybo6idFM9vKFVT+h2xR6N9+5MA0GCSqGSIb3DQEBCwUAA4IBAQAwSk8oy9hGOYYm\n"
            + "8excieAM7zq05W3jiTlmSG0wbclVTHpsYQF0+eut9SpEQk9JTTE0eLvfDQoWYhig\n"
            + "L2+5V+acBqlQCKDbcyoxgSY4X9nJxeaXUIfswBT+MzKxS1sJyIK+S/dAU1KWrFiz\n"
            + "rvUbEj6uhtn4g1DpFWgExXEa64jOpaykvMbZFjBwyeEjKKXLUndQZvs3WUl/MWHf\n"
            + "8aF2zXrKqiNPFmyDnvFjOCi4azgGSN/yFdA44rJE5CUMkWptMEPMBhfU6OPovxj0\n"
            + "GPkX0/IXonOVR0QaoZszLbdLCk5HS0ByuDxWttxWZazA0moPHkDqh0LmxDZMSM2J\n"
            + "kA3Z7pfu\n"
            + "-----END CERTIFICATE-----\n";
}
