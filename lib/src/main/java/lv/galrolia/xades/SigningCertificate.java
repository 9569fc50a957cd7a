package lv.galrolia.xades;

/**
 * A signing certificate property in the XAdES 1.3.2 form ({@code xades:SigningCertificate}:
 * certificate digest and issuer name/serial number).
 */
public class SigningCertificate {

    SigningCertificate() {
    }
}
