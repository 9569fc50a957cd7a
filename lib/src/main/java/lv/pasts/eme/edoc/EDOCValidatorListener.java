package lv.pasts.eme.edoc;

/**
 * Listener given to the validation of an {@link EDOC}; passed on to every result node made.
 */
public interface EDOCValidatorListener {
}
