/*
 * Builds a TLS 1.2 SSLContext from a PKCS12 keystore whose path and password come from Setup. The
 * context is kept in a volatile static, so other threads see the latest init result. A blank path
 * or any load failure leaves the context null, and init can be called again to reload.
 */
package ru.seltevo.bgbilling.kernel.network.radius.eap;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.Utils;

/**
 * Сертификат сервера для EAP-TLS: хранилище ключей radius.eap.tls.keystore (PKCS12) с паролем
 * radius.eap.tls.keystore.password. Без этих настроек EAP-TLS не используется.
 */
public class EAPTLSAuthenticator
{
    private static final Logger logger = LogManager.getLogger();

    private static volatile SSLContext sslContext;

    public static void init( Setup setup )
    {
        String keystore = setup.get( "radius.eap.tls.keystore", null );
        if( Utils.isBlankString( keystore ) )
        {
            sslContext = null;
            return;
        }
        char[] password = setup.get( "radius.eap.tls.keystore.password", "" ).toCharArray();
        try( InputStream in = new FileInputStream( keystore ) )
        {
            KeyStore ks = KeyStore.getInstance( "PKCS12" );
            ks.load( in, password );
            KeyManagerFactory kmf = KeyManagerFactory.getInstance( KeyManagerFactory.getDefaultAlgorithm() );
            // The same password opens the keystore and its private key.
            kmf.init( ks, password );
            SSLContext context = SSLContext.getInstance( "TLSv1.2" );
            // Only key managers are given. Null trust managers and a null random source make
            // SSLContext use the platform defaults.
            context.init( kmf.getKeyManagers(), null, null );
            // Assigned only after a full init, so readers never get a half-built context.
            sslContext = context;
        }
        catch( Exception ex )
        {
            logger.error( "EAP-TLS keystore " + keystore + " not loaded", ex );
            sslContext = null;
        }
    }

    /**
     * null, если EAP-TLS не настроен.
     */
    public static SSLContext getSslContext()
    {
        return sslContext;
    }
}
