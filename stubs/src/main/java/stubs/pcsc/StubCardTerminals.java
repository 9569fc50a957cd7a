/*
 * Stands in for the PC/SC smart card reader (pcscd): the list of readers, which holds one reader.
 */
package stubs.pcsc;

import java.util.Collections;
import java.util.List;

import javax.smartcardio.CardException;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.CardTerminals;

/**
 * The one stand-in reader, listed by state like PC/SC does.
 */
final class StubCardTerminals extends CardTerminals {

    private final StubCardTerminal terminal;

    /** Card presence at the end of the last waitForChange, null before the first call. */
    private Boolean known;

    StubCardTerminals(StubCardTerminal terminal) {
        this.terminal = terminal;
    }

    @Override
    public synchronized List<CardTerminal> list(State state) throws CardException {
        if (state == null) {
            throw new NullPointerException("state");
        }
        boolean present = terminal.isCardPresent();
        boolean listed;
        switch (state) {
            case CARD_PRESENT:
                listed = present;
                break;
            case CARD_ABSENT:
                listed = !present;
                break;
            case CARD_INSERTION:
                listed = Boolean.TRUE.equals(known);
                break;
            case CARD_REMOVAL:
                listed = Boolean.FALSE.equals(known);
                break;
            default:
                listed = true;
        }
        return listed ? Collections.<CardTerminal>singletonList(terminal) : Collections.<CardTerminal>emptyList();
    }

    /**
     * Returns at once if the card came or went since the last call, else waits for that (the first call
     * always waits for a change from the present state).
     */
    @Override
    public synchronized boolean waitForChange(long timeout) throws CardException {
        final boolean before = (known != null) ? known : terminal.isCardPresent();
        if (!terminal.await(!before, timeout)) {
            return false;
        }
        known = !before;
        return true;
    }
}
