/*
 * Stands in for a PC/SC smart card reader with an eID card in it. The card is present while system
 * property stubs.pcsc.atr holds a non-empty hex string (read at each call); its ATR is those bytes.
 */
package stubs.pcsc;

import java.util.HexFormat;

import javax.smartcardio.Card;
import javax.smartcardio.CardNotPresentException;
import javax.smartcardio.CardTerminal;

/**
 * The stand-in reader.
 */
final class StubCardTerminal extends CardTerminal {

    /** System property holding the ATR of the card in the reader; empty or unset means no card. */
    static final String ATR_PROPERTY = "stubs.pcsc.atr";

    private final String name;

    StubCardTerminal(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public Card connect(String protocol) throws CardNotPresentException {
        if (!isCardPresent()) {
            throw new CardNotPresentException("No card present in " + name);
        }
        return new StubCard(HexFormat.of().parseHex(System.getProperty(ATR_PROPERTY).trim()));
    }

    @Override
    public boolean isCardPresent() {
        return !System.getProperty(ATR_PROPERTY, "").trim().isEmpty();
    }

    @Override
    public boolean waitForCardPresent(long timeout) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean waitForCardAbsent(long timeout) {
        throw new UnsupportedOperationException();
    }
}
