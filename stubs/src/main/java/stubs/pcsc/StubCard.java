/*
 * Stands in for the eID card in a PC/SC reader: it only tells its ATR (the keys live in the SoftHSM2
 * token that the ATR maps to in galrolia.properties), so no APDUs are exchanged.
 */
package stubs.pcsc;

import javax.smartcardio.ATR;
import javax.smartcardio.Card;
import javax.smartcardio.CardChannel;
import javax.smartcardio.CardException;

/**
 * A connection to the stand-in card.
 */
final class StubCard extends Card {

    private final ATR atr;

    private final String protocol;

    private volatile boolean connected = true;

    StubCard(byte[] atr, String protocol) {
        this.atr = new ATR(atr);
        this.protocol = protocol;
    }

    @Override
    public ATR getATR() {
        return atr;
    }

    @Override
    public String getProtocol() {
        return protocol;
    }

    @Override
    public CardChannel getBasicChannel() {
        checkConnected();
        throw new UnsupportedOperationException("The stand-in card exchanges no APDUs");
    }

    @Override
    public CardChannel openLogicalChannel() throws CardException {
        checkConnected();
        throw new CardException("The stand-in card exchanges no APDUs");
    }

    /** Only this JVM sees the card, so exclusive access is always granted. */
    @Override
    public void beginExclusive() throws CardException {
        checkConnected();
    }

    @Override
    public void endExclusive() throws CardException {
        checkConnected();
    }

    @Override
    public byte[] transmitControlCommand(int controlCode, byte[] command) throws CardException {
        checkConnected();
        throw new CardException("The stand-in reader takes no control commands");
    }

    @Override
    public void disconnect(boolean reset) throws CardException {
        connected = false;
    }

    private void checkConnected() {
        if (!connected) {
            throw new IllegalStateException("Card has been disconnected");
        }
    }
}
