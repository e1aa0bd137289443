/*
 * Supplies shared java.net.http clients and the SSL contexts they use. Each getter builds its
 * client on the first call, stores it in a static field without locking, and returns that instance
 * afterwards. Every default client uses getDefaultSslContext, which trusts the JDK cacerts plus
 * any .crt files under ./cert/trust; these clients differ only in connect timeout (none, 3, 5, 10
 * or 30 seconds). getTrustAllWithConnectTimeout3 instead uses a context whose trust manager
 * accepts every certificate chain.
 */
package ru.seltevo.bgbilling.kernel.network.http;

import java.io.InputStream;
import java.net.Socket;
import java.net.http.HttpClient;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.time.Duration;
import java.util.List;
import java.util.Optional;
import java.util.stream.Stream;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509ExtendedTrustManager;

import ru.seltevo.bgbilling.kernel.base.server.logger.BGLogger;
import ru.seltevo.common.Utils;

/**
 * Фабрика для получения полезных HTTP клиентов
 *
 */
public class BGHttpClient {

    /**
     * Kept for the life of the class once set, so .crt files added to ./cert/trust later are not
     * picked up.
     */
    private static SSLContext defaultSslContext = null;
    private static SSLContext trustAllSslContext = null;

    private static HttpClient defaultHttpClient = null;
    private static HttpClient defaultHttpClientCT3 = null;
    private static HttpClient defaultHttpClientCT5 = null;
    private static HttpClient defaultHttpClientCT10 = null;
    private static HttpClient defaultHttpClientCT30 = null;

    private static HttpClient trustAllHttpClientCT3 = null;

    public static HttpClient getDefault() {
        // orElseGet runs only while the field is null; the lambda stores the built client in the
        // field and also returns it.
        return Optional.ofNullable(defaultHttpClient).orElseGet(() -> defaultHttpClient =
                HttpClient.newBuilder().sslContext(getDefaultSslContext()).build());
    }

    public static HttpClient getDefaultWithConnectTimeout3() {
        return Optional.ofNullable(defaultHttpClientCT3).orElseGet(() -> defaultHttpClientCT3 =
                HttpClient.newBuilder().sslContext(getDefaultSslContext()).connectTimeout(Duration.ofSeconds(3)).build());
    }

    public static HttpClient getDefaultWithConnectTimeout5() {
        return Optional.ofNullable(defaultHttpClientCT5).orElseGet(() -> defaultHttpClientCT5 =
                HttpClient.newBuilder().sslContext(getDefaultSslContext()).connectTimeout(Duration.ofSeconds(5)).build());
    }

    public static HttpClient getDefaultWithConnectTimeout10() {
        return Optional.ofNullable(defaultHttpClientCT10).orElseGet(() -> defaultHttpClientCT10 =
                HttpClient.newBuilder().sslContext(getDefaultSslContext()).connectTimeout(Duration.ofSeconds(10)).build());
    }

    public static HttpClient getDefaultWithConnectTimeout30() {
        return Optional.ofNullable(defaultHttpClientCT30).orElseGet(() -> defaultHttpClientCT30 =
                HttpClient.newBuilder().sslContext(getDefaultSslContext()).connectTimeout(Duration.ofSeconds(30)).build());
    }

    public static HttpClient getTrustAllWithConnectTimeout3() {
        return Optional.ofNullable(trustAllHttpClientCT3).orElseGet(() -> trustAllHttpClientCT3 =
                HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(3)).sslContext(getTrustAllSslContext()).build());
    }

    public static SSLContext getDefaultSslContext(){
        // The JDK default is stored first, so if building the custom context below fails, that
        // default stays cached and is returned. Only a failure of SSLContext.getDefault itself
        // leaves the field null, so the next call tries again.
        if(defaultSslContext == null){
            try {
                defaultSslContext = SSLContext.getDefault();

                // The path is relative to the process working directory. If it is missing or not a
                // directory, the JDK default context is used unchanged.
                Path trustDir = Path.of("./cert/trust");

                if(Files.isDirectory(trustDir)) {

                    KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
                    // Starting from the JDK's own cacerts keeps the standard roots trusted
                    // alongside the local certificates.
                    try(InputStream in = Files.newInputStream(Path.of(System.getProperty("java.home"), "lib/security/cacerts"))){
                        keyStore.load(in, "changeit".toCharArray());
                    }

                    List<Path> pemFiles;
                    // Files.walk also descends into subdirectories, and only regular files whose
                    // names end in .crt are kept.
                    try (Stream<Path> stream = Files.walk(trustDir)) {
                        pemFiles = stream.filter(Files::isRegularFile).filter(p -> p.toString().endsWith(".crt")).toList();
                    }

                    if (Utils.notEmptyCollection(pemFiles)) {
                        CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
                        for (Path pem : pemFiles) {
                            try (InputStream in = Files.newInputStream(pem)) {
                                // A file may hold several certificates. The first takes the file
                                // name without its last extension as alias, and later ones get a
                                // numeric suffix, so ca.crt with three certificates gives ca, ca-2
                                // and ca-3. A file named just .crt keeps its full name, since the
                                // dot is then at index 0.
                                int idx = 1;
                                for (Certificate cert : certificateFactory.generateCertificates(in)) {
                                    String name = pem.getFileName().toString();
                                    int dot = name.lastIndexOf('.');
                                    String base = dot > 0 ? name.substring(0, dot) : name;
                                    // setCertificateEntry overrides an existing trusted entry with
                                    // the same alias, so equal file names in different folders, or
                                    // a name matching a cacerts alias, keep only the last
                                    // certificate loaded.
                                    keyStore.setCertificateEntry(base + ( idx > 1 ? "-"+idx : "" ), (X509Certificate) cert);
                                    idx++;
                                }
                            }
                        }
                    }

                    // An existing directory is enough to get here; with no .crt files in it, the
                    // new context trusts only the cacerts entries.
                    TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                    trustManagerFactory.init(keyStore);

                    SSLContext sslContext = SSLContext.getInstance("TLS");
                    sslContext.init(null, trustManagerFactory.getTrustManagers(), null);

                    defaultSslContext = sslContext;
                }
            } catch (Exception ex) {
                BGLogger.error(ex);
            }
        }
        return defaultSslContext;
    }

    public static SSLContext getTrustAllSslContext() {
        if(trustAllSslContext == null) {
            // Every check method has an empty body, so no chain is rejected. The SSLEngine and
            // Socket forms are overridden as well because the JDK calls those forms on an
            // X509ExtendedTrustManager.
            TrustManager[] trustAllCerts = new TrustManager[] {
                    new X509ExtendedTrustManager() {

                        @Override
                        public X509Certificate[] getAcceptedIssuers() {
                            return null;
                        }

                        @Override
                        public void checkServerTrusted(X509Certificate[] certs, String authType) throws CertificateException {
                        }

                        @Override
                        public void checkClientTrusted(X509Certificate[] certs, String authType) throws CertificateException {
                        }

                        @Override
                        public void checkServerTrusted(X509Certificate[] chain, String authType, SSLEngine engine) throws CertificateException {
                        }

                        @Override
                        public void checkServerTrusted(X509Certificate[] chain, String authType, Socket socket) throws CertificateException {
                        }

                        @Override
                        public void checkClientTrusted(X509Certificate[] chain, String authType, SSLEngine engine) throws CertificateException {
                        }

                        @Override
                        public void checkClientTrusted(X509Certificate[] chain, String authType, Socket socket) throws CertificateException {
                        }
                    }
            };

            // Failures are logged, not thrown, to the caller.
            try {
                trustAllSslContext = SSLContext.getDefault();
                trustAllSslContext = SSLContext.getInstance("SSL");
                trustAllSslContext.init(null, trustAllCerts, new SecureRandom());
            } catch (Exception ex) {
                BGLogger.error(ex);
            }
        }
        return trustAllSslContext;
    }
}
