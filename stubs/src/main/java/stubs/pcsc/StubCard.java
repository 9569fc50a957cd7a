/*
 * Stands in for the eID card in a PC/SC reader: it only tells its ATR (the keys live in the SoftHSM2
 * token that the ATR maps to in galrolia.properties), so no APDUs are exchanged.
 */
package stubs.pcsc;

import javax.smartcardio.ATR;
import javax.smartcardio.Card;
import javax.smartcardio.CardChannel;

/**
 * A connection to the stand-in card: CardAccessor reads the ATR and disconnects.
 */
final class StubCard extends Card {

    private final ATR atr;

    StubCard(byte[] atr) {
        this.atr = new ATR(atr);
    }

    @Override
    public ATR getATR() {
        return atr;
    }

    /** Nothing to release. */
    @Override
    public void disconnect(boolean reset) {
    }

    @Override
    public String getProtocol() {
        throw new UnsupportedOperationException();
    }

    @Override
    public CardChannel getBasicChannel() {
        throw new UnsupportedOperationException();
    }

    @Override
    public CardChannel openLogicalChannel() {
        throw new UnsupportedOperationException();
    }

    @Override
    public void beginExclusive() {
        throw new UnsupportedOperationException();
    }

    @Override
    public void endExclusive() {
        throw new UnsupportedOperationException();
    }

    @Override
    public byte[] transmitControlCommand(int controlCode, byte[] command) {
        throw new UnsupportedOperationException();
    }
}
