/*
 * Stands in for a PC/SC smart card reader with an eID card in it. The card is present while system
 * property stubs.pcsc.atr holds a non-empty hex string (read at each call); its ATR is those bytes.
 */
package stubs.pcsc;

import java.util.HexFormat;

import javax.smartcardio.Card;
import javax.smartcardio.CardException;
import javax.smartcardio.CardNotPresentException;
import javax.smartcardio.CardTerminal;

/**
 * The stand-in reader.
 */
final class StubCardTerminal extends CardTerminal {

    /** System property holding the ATR of the card in the reader; empty or unset means no card. */
    static final String ATR_PROPERTY = "stubs.pcsc.atr";

    private static final long POLL_MILLIS = 50;

    private final String name;

    StubCardTerminal(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    /**
     * @param protocol "*", "T=0", "T=1", "T=CL" or "direct", as for a PC/SC reader
     */
    @Override
    public Card connect(String protocol) throws CardException {
        if (!"*".equals(protocol) && !"T=0".equals(protocol) && !"T=1".equals(protocol)
            && !"T=CL".equals(protocol) && !"direct".equalsIgnoreCase(protocol)) {
            throw new IllegalArgumentException("Unsupported protocol " + protocol);
        }
        final byte[] atr = atr();
        if (atr == null) {
            throw new CardNotPresentException("No card present in " + name);
        }
        return new StubCard(atr, "*".equals(protocol) ? "T=1" : protocol);
    }

    @Override
    public boolean isCardPresent() throws CardException {
        return atr() != null;
    }

    @Override
    public boolean waitForCardPresent(long timeout) throws CardException {
        return await(true, timeout);
    }

    @Override
    public boolean waitForCardAbsent(long timeout) throws CardException {
        return await(false, timeout);
    }

    /**
     * Polls until the card presence is {@code present}; timeout in ms, 0 = no limit.
     *
     * @return false on timeout
     */
    boolean await(boolean present, long timeout) throws CardException {
        if (timeout < 0) {
            throw new IllegalArgumentException("timeout must not be negative");
        }
        final long end = (timeout == 0) ? Long.MAX_VALUE : System.currentTimeMillis() + timeout;
        while (isCardPresent() != present) {
            if (System.currentTimeMillis() >= end) {
                return false;
            }
            try {
                Thread.sleep(POLL_MILLIS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new CardException("Interrupted while waiting for the card", e);
            }
        }
        return true;
    }

    /**
     * @return the ATR bytes from the system property, or null when no card is in the reader
     */
    private static byte[] atr() throws CardException {
        final String hex = System.getProperty(ATR_PROPERTY, "").trim();
        if (hex.isEmpty()) {
            return null;
        }
        try {
            return HexFormat.of().parseHex(hex);
        } catch (IllegalArgumentException e) {
            throw new CardException(ATR_PROPERTY + " is not a hex string: " + hex, e);
        }
    }
}
