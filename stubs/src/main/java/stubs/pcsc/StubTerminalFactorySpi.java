/*
 * Stands in for the PC/SC smart card reader (pcscd): the TerminalFactory service of StubPcscProvider.
 */
package stubs.pcsc;

import javax.smartcardio.CardTerminals;
import javax.smartcardio.TerminalFactorySpi;

/**
 * Offers the single stand-in reader.
 */
public final class StubTerminalFactorySpi extends TerminalFactorySpi {

    private final CardTerminals terminals = new StubCardTerminals(new StubCardTerminal("Stub PC/SC Reader 0"));

    /**
     * @param params ignored; TerminalFactory services are built with one Object parameter
     */
    public StubTerminalFactorySpi(Object params) {
    }

    @Override
    protected CardTerminals engineTerminals() {
        return terminals;
    }
}
