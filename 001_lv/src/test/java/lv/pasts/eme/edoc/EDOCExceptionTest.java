package lv.pasts.eme.edoc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.io.IOException;

import org.junit.jupiter.api.Test;

class EDOCExceptionTest {

    @Test
    void wrapKeepsTheReasonOfAnEDOCExceptionAndWrapsOthers() {
        EDOCException rejected = new EDOCException("rejected", 20);
        assertSame(rejected, EDOCException.wrap(rejected, "Could not create signature", -1));
        assertSame(rejected, EDOCException.wrap(rejected, -1));
        assertSame(rejected, EDOCException.create(rejected, "Could not validate signature", -1));

        IOException io = new IOException("disk");
        EDOCException wrapped = EDOCException.wrap(io, "Could not load signature", 1);
        assertEquals(1, wrapped.getReason());
        assertEquals("Could not load signature", wrapped.getMessage());
        assertSame(io, wrapped.getCause());
        assertEquals("disk", EDOCException.wrap(io, -1).getMessage());
    }
}
