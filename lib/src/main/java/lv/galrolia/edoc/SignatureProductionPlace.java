package lv.galrolia.edoc;

/**
 * The place a signature claims to be made at (XAdES SignatureProductionPlace). Any field may be
 * null.
 */
public class SignatureProductionPlace {

    public String city;
    public String stateOrProvince;
    public String postalCode;
    public String countryName;

    public SignatureProductionPlace() {
    }

    public SignatureProductionPlace(String city) {
        this.city = city;
    }
}
