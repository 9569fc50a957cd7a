package lv.pasts.eme.cert;

import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import lv.galrolia.tsl.TrustedListService;

/**
 * A trusted certificate (from a key store or a Trusted List) and the Trusted List services it
 * is the digital identity of.
 */
public class TrustedCertificate {

    private final X509Certificate certificate;

    private final String thumbprintSHA1;

    private final CopyOnWriteArrayList<TrustedListService> services = new CopyOnWriteArrayList<>();

    /**
     * @param certificate    the certificate
     * @param thumbprintSHA1 lowercase hex SHA-1 of the certificate's DER encoding
     */
    public TrustedCertificate(X509Certificate certificate, String thumbprintSHA1) {
        this.certificate = certificate;
        this.thumbprintSHA1 = thumbprintSHA1;
    }

    public X509Certificate getCertificate() {
        return certificate;
    }

    public String getThumbprintSHA1() {
        return thumbprintSHA1;
    }

    /**
     * @return the Trusted List services, in the order they were added; empty for a key store
     *         certificate
     */
    public List<TrustedListService> getServices() {
        return services;
    }

    /**
     * Adds the services not already present.
     */
    public void addServices(Collection<TrustedListService> newServices) {
        for (TrustedListService service : newServices) {
            services.addIfAbsent(service);
        }
    }

    public boolean hasTrustedListServices() {
        return !services.isEmpty();
    }

    /**
     * @param serviceTypeIdentifier service type URI, e.g. http://uri.etsi.org/TrstSvc/Svctype/CA/QC
     * @param date                  the time the status must be granted at; <code>null</code> means now
     * @return the first service of that type whose status is granted at the date, else <code>null</code>
     */
    public TrustedListService getTrustedListService(String serviceTypeIdentifier, Date date) {
        Date time = (date == null) ? new Date() : date;
        for (TrustedListService service : services) {
            if (serviceTypeIdentifier.equals(service.getServiceTypeIdentifier()) && service.isGrantedAt(time)) {
                return service;
            }
        }
        return null;
    }

    /**
     * Checks that the certificate is within its validity period at the date.
     */
    public void checkValidity(Date date) throws CertificateExpiredException, CertificateNotYetValidException {
        certificate.checkValidity(date);
    }
}
