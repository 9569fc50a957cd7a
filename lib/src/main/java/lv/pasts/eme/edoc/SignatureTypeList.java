package lv.pasts.eme.edoc;

import java.util.ArrayList;
import java.util.List;

/**
 * The signature types a template offers, in the template's order.
 */
public class SignatureTypeList {

    private final List<SignatureType> signatureTypes;

    SignatureTypeList(List<SignatureType> signatureTypes) {
        this.signatureTypes = new ArrayList<SignatureType>(signatureTypes);
    }

    public SignatureType[] getSignatureTypes() {
        return signatureTypes.toArray(new SignatureType[0]);
    }

    /**
     * @param name the type name; null or "" is the simple type
     * @return the type, or null when the template has no such type
     */
    SignatureType find(String name) {
        String key = name == null ? "" : name;
        for (SignatureType signatureType : signatureTypes) {
            if (signatureType.getName().equals(key)) {
                return signatureType;
            }
        }
        return null;
    }
}
