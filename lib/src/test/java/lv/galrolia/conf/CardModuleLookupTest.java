package lv.galrolia.conf;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/**
 * The PKCS#11 module of a card found through a wildcard ATR key written in uppercase hex.
 */
class CardModuleLookupTest {

    @Test
    void uppercaseWildcardKeyMatchesCardAtr() {
        final String key = "card.3B8080*101534F4654485332.pkcs11.module";
        final String atr = "3b80800101534f4654485332";
        GalroliaConfiguration.setProperty(key, "softhsm");
        LibConfig.setProperty(key, "softhsm");
        assertEquals("softhsm", GalroliaConfiguration.getCardPkcs11ModuleName(atr));
        assertEquals("softhsm", LibConfig.getCardPkcs11ModuleName(atr));
    }
}
