package lv.pasts.eme.client;

import lv.galrolia.conf.LibInstaller;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Installs native parts the client needs
 */
public final class Installer {

    private static final Logger LOG = LogManager.getLogger(Installer.class);

    private Installer() {
    }

    /**
     * Deploys the PKCS#11 wrapper library (see {@link LibInstaller#deployPKCS11()}). Any failure,
     * also an Error from configuration loading, is logged and reported as false.
     * @return True if the library was deployed
     */
    public static boolean deployPKCS11Library() {
        try {
            return LibInstaller.deployPKCS11();
        }
        catch (Throwable exc) {
            LOG.error("deployPKCS11Library: " + exc, exc);
            return false;
        }
    }
}
