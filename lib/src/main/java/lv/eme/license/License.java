package lv.eme.license;

import java.util.Date;

/**
 * A licence whose signature has been verified by {@link LicenseReader}. The text format is
 * described there.
 */
public final class License {

    private final String version;
    private final String type;
    private final String productName;
    private final Date expiryDate;

    License(String version, String type, String productName, Date expiryDate) {
        this.version = version;
        this.type = type;
        this.productName = productName;
        this.expiryDate = expiryDate;
    }

    /**
     * @return the licensed version; an implementation version starting with it is covered
     */
    public String getVersion() {
        return version;
    }

    /**
     * @return the licence type, such as "Evaluation", "Development" or "Standard"
     */
    public String getType() {
        return type;
    }

    /**
     * @return the licensed product's name
     */
    public String getProductName() {
        return productName;
    }

    /**
     * @return the instant the licence stops being valid, or null if it does not expire
     */
    public Date getExpiryDate() {
        return expiryDate;
    }

    @Override
    public String toString() {
        return "License [productName=" + productName + ", version=" + version + ", type=" + type
            + ", expiryDate=" + expiryDate + "]";
    }
}
