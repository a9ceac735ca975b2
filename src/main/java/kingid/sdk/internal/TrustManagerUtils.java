/*
 * Returns the trust managers for the platform's default algorithm, initialised with the default
 * store of trusted certificates.
 */
package kingid.sdk.internal;

import java.security.GeneralSecurityException;
import java.security.KeyStore;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

public class TrustManagerUtils {
    /**
     * @return the platform's default trust managers
     */
    public static TrustManager[] getTrustManagers() throws GeneralSecurityException {
        TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // A null KeyStore makes the factory load the system default trust store.
        factory.init((KeyStore) null);
        return factory.getTrustManagers();
    }
}
