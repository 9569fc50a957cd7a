package lv.galrolia.xades;

/**
 * A signing certificate property in the ETSI EN 319 132-1 form ({@code xades:SigningCertificateV2}:
 * certificate digest and DER IssuerSerial).
 */
public class SigningCertificateV2 extends SigningCertificate {

    SigningCertificateV2() {
    }
}
