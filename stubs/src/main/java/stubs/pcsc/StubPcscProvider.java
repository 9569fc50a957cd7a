/*
 * Stands in for the PC/SC smart card reader (pcscd and a card reader with an eID card in it).
 * Selected by JVM options only: a java.security.properties file that adds this provider
 * (security.provider.N=stubs.pcsc.StubPcscProvider), -Djavax.smartcardio.TerminalFactory.DefaultType=StubPCSC
 * and -Dstubs.pcsc.atr=<card ATR hex>; stubs/setup.sh writes them into DIR/jvm.args.
 */
package stubs.pcsc;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.Provider;
import java.security.Security;
import java.util.Properties;

import javax.smartcardio.TerminalFactory;

/**
 * JCA provider offering the TerminalFactory type "StubPCSC".
 */
public final class StubPcscProvider extends Provider {

    private static final long serialVersionUID = 1L;

    /** TerminalFactory type served by this provider. */
    public static final String TYPE = "StubPCSC";

    public StubPcscProvider() {
        super(TYPE, "1.0", "Stand-in PC/SC reader with one card whose ATR is system property stubs.pcsc.atr");
        put("TerminalFactory." + TYPE, StubTerminalFactorySpi.class.getName());
    }

    /**
     * Does in a running JVM (a test) what the options in DIR/jvm.args do: adds this provider, makes its
     * reader the default TerminalFactory and puts in it the card that DIR/galrolia.properties maps to
     * the SoftHSM module.
     *
     * @param dir the stand-ins' directory made by stubs/setup.sh
     * @return the card's ATR, or null if the settings name no card or the JVM chose another default
     *         TerminalFactory before
     */
    public static String insertCard(File dir) throws IOException {
        final Properties settings = new Properties();
        try (InputStream in = new FileInputStream(new File(dir, "galrolia.properties"))) {
            settings.load(in);
        }
        String atr = null;
        for (String key : settings.stringPropertyNames()) {
            if (key.startsWith("card.") && key.endsWith(".pkcs11.module")) {
                atr = key.substring("card.".length(), key.length() - ".pkcs11.module".length());
            }
        }
        if (Security.getProvider(TYPE) == null) {
            Security.addProvider(new StubPcscProvider());
        }
        System.setProperty("javax.smartcardio.TerminalFactory.DefaultType", TYPE);
        if (atr == null || !TYPE.equals(TerminalFactory.getDefault().getType())) {
            return null;
        }
        System.setProperty(StubCardTerminal.ATR_PROPERTY, atr);
        return atr;
    }
}
