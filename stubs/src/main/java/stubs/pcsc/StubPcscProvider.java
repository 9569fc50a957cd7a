/*
 * Stands in for the PC/SC smart card reader (pcscd and a card reader with an eID card in it).
 * Selected by JVM options only: a java.security.properties file that adds this provider
 * (security.provider.N=stubs.pcsc.StubPcscProvider), -Djavax.smartcardio.TerminalFactory.DefaultType=StubPCSC
 * and -Dstubs.pcsc.atr=<card ATR hex>; stubs/setup.sh writes them into DIR/jvm.args.
 */
package stubs.pcsc;

import java.security.Provider;

/**
 * JCA provider offering the TerminalFactory type "StubPCSC".
 */
public final class StubPcscProvider extends Provider {

    private static final long serialVersionUID = 1L;

    /** TerminalFactory type served by this provider. */
    public static final String TYPE = "StubPCSC";

    public StubPcscProvider() {
        super("StubPCSC", "1.0", "Stand-in PC/SC reader with one card whose ATR is system property stubs.pcsc.atr");
        put("TerminalFactory." + TYPE, StubTerminalFactorySpi.class.getName());
    }
}
