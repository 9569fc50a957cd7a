package lv.galrolia.helpers;

import java.io.File;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lv.galrolia.edoc.EDoc2;
import lv.galrolia.edoc.EDoc2BasicSignature;
import lv.galrolia.edoc.EDoc2Builder;
import lv.galrolia.edoc.EDoc2Exception;
import lv.galrolia.edoc.EDoc2QualifiedSignature;
import lv.galrolia.edoc.SignatureProductionPlace;
import lv.galrolia.util.AlgorithmUtils;
import lv.pasts.eme.cert.TrustStore;
import lv.pasts.eme.security.KeyAccessor;
import lv.pasts.eme.tsp.TimeStamp;
import lv.pasts.eme.tsp.TimeStampGenerator;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Signs several eDoc 2.0 containers with one external signer (e.g. a smart card): one container
 * per input file, each with at most one new signature. The steps follow those of
 * {@link EDoc2BasicSignature}, for all items at once, keyed by the input file name:
 * {@link #getSignableBytes(Map)}, {@link #getSignatureMethodAlgorithm()},
 * {@link #setSignatureValue(Map)}, optionally {@link #setSignatureTimestamps(String, KeyAccessor)},
 * then {@link #complete(boolean)}. A failure of one item is recorded in its
 * {@link EDoc2BatchResult} and does not stop the others.
 */
public class EDoc2Batch {

    private static final Logger LOG = LogManager.getLogger(EDoc2Batch.class);

    /** Time-stamp imprint digests the signatures refuse. */
    private static final Set<String> DEPRECATED_DIGESTS = new HashSet<String>(Arrays.asList("SHA-1", "SHA-224"));

    private static final class Item {
        final String fileName;
        final EDoc2 edoc;
        EDoc2BasicSignature signature;
        boolean signed;
        Exception exception;

        Item(String fileName, EDoc2 edoc) {
            this.fileName = fileName;
            this.edoc = edoc;
        }

        /** Whether the item has a signature that no step has failed on. */
        boolean isPending() {
            return signature != null && exception == null;
        }
    }

    private final Map<String, Item> items;

    private SignatureProductionPlace signatureProductionPlace;
    private List<String> signerClaimedRoles;
    private X509Certificate signingCertificate;

    private EDoc2Batch(Map<String, Item> items) {
        this.items = items;
    }

    /** Same as {@link #fromFiles(File[], boolean)} with new containers. */
    public static EDoc2Batch fromFiles(File[] files) throws EDoc2Exception {
        return fromFiles(files, false);
    }

    /**
     * @param files input files; their names are the item keys and must differ
     * @param openAsEDoc true: the files are eDoc 2.0 containers to open; false: each file goes
     *            into a new container
     * @throws EDoc2Exception if a file cannot be opened or added; nothing stays open then
     */
    public static EDoc2Batch fromFiles(File[] files, boolean openAsEDoc) throws EDoc2Exception {
        Map<String, Item> items = new LinkedHashMap<String, Item>();
        try {
            for (File file : files) {
                if (items.containsKey(file.getName())) {
                    throw new EDoc2Exception("Duplicate file name: " + file.getName(), -1);
                }
                EDoc2 edoc = openAsEDoc ? EDoc2Builder.openEDoc(file) : EDoc2Builder.newEDoc();
                items.put(file.getName(), new Item(file.getName(), edoc));
                if (!openAsEDoc) {
                    edoc.addDataObject(file);
                }
            }
            return new EDoc2Batch(items);
        } catch (EDoc2Exception e) {
            for (Item item : items.values()) {
                try {
                    item.edoc.close();
                } catch (EDoc2Exception closeFailure) {
                    e.addSuppressed(closeFailure);
                }
            }
            throw e;
        }
    }

    /** Applied to each signature in {@link #getSignableBytes(Map)}. */
    public void setSignatureProductionPlace(SignatureProductionPlace signatureProductionPlace) {
        this.signatureProductionPlace = signatureProductionPlace;
    }

    /** Applied to each signature in {@link #getSignableBytes(Map)}. */
    public void setSignerClaimedRoles(List<String> signerClaimedRoles) {
        this.signerClaimedRoles = signerClaimedRoles;
    }

    /** Applied to each signature in {@link #getSignableBytes(Map)}. */
    public void setSigningCertificate(X509Certificate signingCertificate) {
        this.signingCertificate = signingCertificate;
    }

    /**
     * Adds a signature to every container and takes the bytes to sign.
     *
     * @param signatureProperties as for {@link EDoc2#addSignature(Map)}
     * @return file name → bytes to sign, for the items that succeeded
     */
    public Map<String, byte[]> getSignableBytes(Map<String, String> signatureProperties) throws EDoc2Exception {
        Map<String, byte[]> signableBytes = new LinkedHashMap<String, byte[]>();
        for (Item item : items.values()) {
            try {
                item.signature = item.edoc.addSignature(signatureProperties);
                item.signature.setSigningCertificate(signingCertificate);
                item.signature.setSignatureProductionPlace(signatureProductionPlace);
                item.signature.setSignerClaimedRoles(signerClaimedRoles);
                signableBytes.put(item.fileName, item.signature.getSignableBytes());
            } catch (Exception e) {
                LOG.warn(item.fileName + ": " + e.getMessage(), e);
                item.exception = e;
            }
        }
        return signableBytes;
    }

    /** @return file name → JCA name of the signature method, for the keys of getSignableBytes */
    public Map<String, String> getSignatureMethodAlgorithm() {
        Map<String, String> algorithms = new LinkedHashMap<String, String>();
        for (Item item : items.values()) {
            if (item.isPending()) {
                algorithms.put(item.fileName, item.signature.getSignatureMethodAlgorithm());
            }
        }
        return algorithms;
    }

    /** @param signatureValues file name → signature value over that item's signable bytes */
    public void setSignatureValue(Map<String, byte[]> signatureValues) throws EDoc2Exception {
        for (Item item : items.values()) {
            if (item.isPending()) {
                try {
                    byte[] value = signatureValues.get(item.fileName);
                    if (value == null) {
                        throw new EDoc2Exception("No signature value for " + item.fileName, -1);
                    }
                    item.signature.setSignatureValue(value);
                    item.signed = true;
                } catch (EDoc2Exception e) {
                    LOG.warn(item.fileName + ": " + e.getMessage(), e);
                    item.exception = e;
                }
            }
        }
    }

    /**
     * Time-stamps every signed item at the TSA, over TLS with the client authentication
     * certificate of the key accessor.
     *
     * @param digestAlgorithm imprint digest, e.g. "SHA-256"
     * @throws EDoc2Exception if the digest algorithm is unknown or refused (SHA-1, SHA-224)
     */
    public void setSignatureTimestamps(String digestAlgorithm, KeyAccessor keyAccessor) throws EDoc2Exception {
        AlgorithmUtils.AlgorithmInfo algorithm = AlgorithmUtils.getMessageDigestAlgInfo(digestAlgorithm);
        if (algorithm == null) {
            throw new EDoc2Exception("Unsupported MessageDigest algorithm: " + digestAlgorithm, -1);
        }
        // checked before any TSA round trip, because the signatures refuse such tokens afterwards
        if (DEPRECATED_DIGESTS.contains(algorithm.name)) {
            throw new EDoc2Exception("Deprecated MessageDigest algorithm: " + digestAlgorithm, -1);
        }
        for (Item item : items.values()) {
            if (item.isPending() && item.signed) {
                try {
                    EDoc2QualifiedSignature signature = item.signature.qualifiedSignature();
                    byte[] digest = signature.getSignatureValueDigest(algorithm.name);
                    TimeStamp timeStamp = TimeStampGenerator.requestTimeStamp(algorithm.oid, digest, keyAccessor);
                    if (timeStamp == null) {
                        throw new EDoc2Exception("No client authentication certificate selected", -1);
                    }
                    signature.setSignatureTimestamps(Collections.singletonList(timeStamp.getEncoded()));
                } catch (Exception e) {
                    LOG.warn(item.fileName + ": " + e.getMessage(), e);
                    item.exception = e;
                }
            }
        }
    }

    /** Same as {@link #complete(boolean)} without the EU trusted lists. */
    public List<EDoc2BatchResult> complete() throws EDoc2Exception {
        return complete(false);
    }

    /**
     * Writes the signatures into their containers. A time-stamped signature first gets its
     * validation data (certificates, OCSP responses, CRLs). A signature that failed a step or got
     * no value is removed again, so no container holds an incomplete one.
     *
     * @param useTrustedList use the EU trusted lists when collecting validation data
     * @return one result per input file, in input order
     */
    public List<EDoc2BatchResult> complete(boolean useTrustedList) throws EDoc2Exception {
        List<EDoc2BatchResult> results = new ArrayList<EDoc2BatchResult>();
        for (Item item : items.values()) {
            if (item.isPending()) {
                try {
                    if (!item.signed) {
                        throw new EDoc2Exception("Signature value not set", -1);
                    }
                    addValidationData(item.signature, useTrustedList);
                    item.signature.complete();
                } catch (Exception e) {
                    LOG.warn(item.fileName + ": " + e.getMessage(), e);
                    item.exception = e;
                }
            }
            if (item.signature != null && item.exception != null) {
                try {
                    item.edoc.removeSignature(item.signature.getId());
                    item.signature = null;
                } catch (EDoc2Exception e) {
                    item.exception.addSuppressed(e);
                }
            }
            results.add(new EDoc2BatchResult(item.fileName, item.edoc, item.exception));
        }
        return results;
    }

    /**
     * LT data for a time-stamped signature. KeyInfo holds only the signer's certificate, so its
     * CA path goes into CertificateValues beside the certificates the helper collects.
     */
    private static void addValidationData(EDoc2BasicSignature signature, boolean useTrustedList) throws Exception {
        List<byte[]> timestamps = signature.getSignatureTimestamps();
        if (timestamps == null || timestamps.isEmpty()) {
            return;
        }
        X509Certificate certificate = signature.getSigningCertificate();
        PdfQualifiedSignatureHelper helper = new PdfQualifiedSignatureHelper(certificate,
                new TimeStamp(timestamps.get(0)), useTrustedList);
        List<byte[]> certificates = new ArrayList<byte[]>(helper.getCertificates());
        for (Certificate pathCertificate : TrustStore.getInstance(useTrustedList)
                .generateCertificatePath(certificate, true).getCertificates()) {
            if (!pathCertificate.equals(certificate)) {
                certificates.add(pathCertificate.getEncoded());
            }
        }
        EDoc2QualifiedSignature qualified = signature.qualifiedSignature();
        qualified.setCertificateValues(certificates);
        qualified.setRevocationValues(helper.getOCSPs(), helper.getCRLs());
    }

    /** Closes every container. */
    public void close() throws EDoc2Exception {
        EDoc2Exception failure = null;
        for (Item item : items.values()) {
            try {
                item.edoc.close();
            } catch (EDoc2Exception e) {
                if (failure == null) {
                    failure = e;
                } else {
                    failure.addSuppressed(e);
                }
            }
        }
        if (failure != null) {
            throw failure;
        }
    }
}
