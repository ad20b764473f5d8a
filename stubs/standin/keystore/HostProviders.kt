// Stand-in for a device's security providers: the AndroidKeyStore stand-in and BouncyCastle as "BC".
package standin.keystore

import java.security.Provider
import java.security.Security

object HostProviders {
    /**
     * Installs a fresh, empty AndroidKeyStore stand-in and, where none is installed, the served
     * BouncyCastle (bcprov, on the host's class path) under its name "BC", as a device has it.
     */
    @JvmStatic
    fun install() {
        Security.removeProvider(AndroidKeyStoreProvider.NAME)
        Security.addProvider(AndroidKeyStoreProvider())
        if (Security.getProvider("BC") == null) {
            Security.addProvider(Class.forName("org.bouncycastle.jce.provider.BouncyCastleProvider").getDeclaredConstructor().newInstance() as Provider)
        }
    }
}
