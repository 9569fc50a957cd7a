package lv.galrolia.asic;

import java.io.IOException;

/**
 * An ASiC container, or a signature document in it, does not have the required structure.
 */
public class ContainerStructureException extends IOException {

    private static final long serialVersionUID = 1L;

    public ContainerStructureException(String message) {
        super(message);
    }
}
