/*
 * Stands in for the PC/SC smart card reader (pcscd): the list of readers, which holds one reader.
 */
package stubs.pcsc;

import java.util.Collections;
import java.util.List;

import javax.smartcardio.CardTerminal;
import javax.smartcardio.CardTerminals;

/**
 * The one stand-in reader, listed while it holds a card (CardTerminals.State.CARD_PRESENT, the only
 * state CardAccessor asks for).
 */
final class StubCardTerminals extends CardTerminals {

    private final StubCardTerminal terminal;

    StubCardTerminals(StubCardTerminal terminal) {
        this.terminal = terminal;
    }

    @Override
    public List<CardTerminal> list(State state) {
        if (state != State.CARD_PRESENT) {
            throw new UnsupportedOperationException("state " + state);
        }
        return terminal.isCardPresent() ? Collections.<CardTerminal>singletonList(terminal) : Collections.<CardTerminal>emptyList();
    }

    @Override
    public boolean waitForChange(long timeout) {
        throw new UnsupportedOperationException();
    }
}
