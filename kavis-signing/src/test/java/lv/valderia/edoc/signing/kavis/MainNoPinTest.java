package lv.valderia.edoc.signing.kavis;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * The stdin protocol of the signer when the user cannot sign: no card in the reader, PIN entry
 * cancelled. A separate class (JVM) from {@link MainTest}, because a cancelled PIN2 stays
 * cancelled for the rest of the process.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class MainNoPinTest {

    @BeforeAll
    static void prepare() throws Exception {
        KavisHarness.prepare();
    }

    @Test
    @Order(1)
    void asksForCardWhenNoneInReader() {
        System.setProperty(KavisHarness.ATR_PROPERTY, "");
        try {
            assertEquals(List.of("--->Lūdzu, ievietojiet lasītājā e-paraksta kartiņu."),
                KavisHarness.run("verifySignPreconditions 123456-12345"));
        } finally {
            System.setProperty(KavisHarness.ATR_PROPERTY, KavisHarness.atr);
        }
    }

    @Test
    @Order(2)
    void cancelledPinEntryGivesNoSignature() {
        KavisHarness.expectPinDialogs((String) null);
        assertEquals(List.of(">>>ok", "--->Atcelta PIN2 koda ievade!"),
            KavisHarness.run("verifySignPreconditions 123456-12345", "getSignatureValue S0FWSVM= SHA256withRSA"));
        assertEquals(1, KavisHarness.pinDialogsShown());
    }
}
