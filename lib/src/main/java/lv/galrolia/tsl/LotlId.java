package lv.galrolia.tsl;

/**
 * Identifies the list of trusted lists (LOTL) a trusted list was reached through.
 * <p>
 * Only one LOTL address is configured ({@code tsl.lotl.url}). Its id is read from the LOTL
 * itself: a list whose TSLType is the EU list of the lists
 * ({@code http://uri.etsi.org/TrstSvc/TrustedList/TSLType/EUlistofthelists}) is {@link #EU};
 * any other list of the lists at that address, that is the list of trusted lists of third
 * countries recognised by the EU (TSLType {@code .../TSLType/CClistofthelists}), is
 * {@link #EU_TC}.
 */
public enum LotlId {

    /** The EU list of trusted lists of the member states. */
    EU,

    /** A list of trusted lists of third countries recognised by the EU. */
    EU_TC
}
