/*
 * Represents one PDF signature, either one already in the document, parsed from its signature
 * dictionary and CMS container, or a new one built here and signed externally. A new signature
 * goes through getSignableBytes, which adds the signature dictionary, appends an incremental
 * update to the document's working file and returns the bytes to sign. setSignatureValue and
 * setSignatureTimestamp then change a cached CMS container, and complete writes that container as
 * hex into the space reserved in /Contents, and writes any DSS additions as a further incremental
 * update. The locked and persisted flags enforce this order, and several steps reload the
 * document, so the signature dictionary is fetched again by id. New and removed revisions both go
 * through a file named "scratch" in the document's temporary directory, which then replaces the
 * working file.
 */
package lv.galrolia.pdf;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.security.interfaces.ECKey;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import lv.galrolia.org.apache.pdfbox.cos.COSArray;
import lv.galrolia.org.apache.pdfbox.cos.COSBase;
import lv.galrolia.org.apache.pdfbox.cos.COSDictionary;
import lv.galrolia.org.apache.pdfbox.cos.COSDocument;
import lv.galrolia.org.apache.pdfbox.cos.COSName;
import lv.galrolia.org.apache.pdfbox.cos.COSObject;
import lv.galrolia.org.apache.pdfbox.cos.COSStream;
import lv.galrolia.org.apache.pdfbox.cos.COSString;
import lv.galrolia.org.apache.pdfbox.pdmodel.PDDocument;
import lv.galrolia.org.apache.pdfbox.pdmodel.common.PDStream;
import lv.galrolia.org.apache.pdfbox.pdmodel.interactive.digitalsignature.COSFilterInputStream;
import lv.galrolia.org.apache.pdfbox.pdmodel.interactive.digitalsignature.PDSignature;
import lv.galrolia.org.apache.pdfbox.pdmodel.interactive.digitalsignature.SignatureInterface;
import lv.galrolia.org.apache.pdfbox.pdmodel.interactive.digitalsignature.SignatureOptions;
import lv.galrolia.org.apache.pdfbox.pdmodel.interactive.form.PDAcroForm;
import lv.galrolia.org.bouncycastle.v170.asn1.cms.AttributeTable;
import lv.galrolia.org.bouncycastle.v170.cert.ocsp.OCSPException;
import lv.galrolia.org.bouncycastle.v170.cms.CMSException;
import lv.galrolia.org.bouncycastle.v170.cms.CMSSignedData;
import lv.galrolia.org.bouncycastle.v170.cms.SignerInformation;
import lv.galrolia.org.bouncycastle.v170.operator.OperatorCreationException;
import lv.galrolia.org.bouncycastle.v170.tsp.TimeStampToken;
import lv.galrolia.pdf.signature.CmsSignature;
import lv.galrolia.pdf.signature.SignatureAlgorithms;
import lv.galrolia.pdf.signature.SignatureInterfaceImpl;
import lv.galrolia.pdf.writer.IncrementalPdfWriter;
import lv.galrolia.util.AlgorithmUtils;
import lv.galrolia.util.SHA1DC;
import lv.galrolia.util.Stream;
import lv.galrolia.validation.SignatureProfile;
import lv.galrolia.validation.SignatureType;
import lv.pasts.eme.cert.CertValidator;
import lv.pasts.eme.util.DigestGenerator;
import lv.pasts.eme.util.StringUtilities;
import lv.pasts.eme.util.X509CertificateInfo;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Implementation of the PDF signature.<br>
 * 
 */
class PdfSignatureImpl implements PdfBasicSignature, PdfQualifiedSignature {
    private static final Logger log = LogManager.getLogger(PdfSignatureImpl.class);

    /**
     * The character '0' that complete() writes over and over to fill the unused rest of the
     * reserved Contents hex string, so that the gap keeps its size.
     */
    private static final byte[] zeroBytes = "0".getBytes();

    /**
     * Owning document; gives the working file, the temporary directory, the PDFBox model and
     * reload(), which the write steps rely on.
     */
    final PdfDocument document;

    /**
     * Replaced with a fresh object from document.getSignature after each reload, because reload
     * rebuilds the document model from the working file.
     */
    private PDSignature pdSignature;
    /**
     * Null for a new signature until getSignableBytes stores the id of the last signature in the
     * document; basicSignature and complete compare or refresh it by that id.
     */
    private String signatureId;
    private SignatureType signatureType;
    private X509Certificate signingCertificate;
    /**
     * For existing signatures this comes from the first signer's digest and encryption OIDs; it is
     * null when the Contents cannot be parsed as CMS.
     */
    private String signatureMethodAlgorithm;
    /**
     * Parsed lazily by getCmsContainer and kept, so value and timestamp changes build up here
     * until complete() writes them out.
     */
    private CmsSignature cmsContainer;

    /**
     * <code>true</code> if the signature cannot be modified. Existing
     * signatures are locked until <code>basicSignature()</code> unlocks the
     * last signature of the document.
     */
    private boolean locked;

    /**
     * Cached DSS dictionary of the catalog, found or created by getOrCreateDss.
     */
    private COSDictionary dssDictionary;
    /**
     * True once the working file holds a revision with this signature dictionary; getOrCreateDss
     * clears it so that complete() appends the DSS changes.
     */
    private boolean persisted;
    /**
     * Set by setVisualSignature; null means the signature gets no visible appearance.
     */
    SignatureAppearanceBuilder appearanceBuilder;

    /**
     * Keeps document timestamp signature.
     */
    private PDSignature documentTimestampSignature;

    /**
     * Keeps index of file position to cancel signature addition.
     */
    private long rollbackLength = -1;

    /**
     * Constructs signature object for already existing signature.
     * 
     * @param document pdf document
     * @param signature signature instance
     * @param signatureId signature id
     */
    protected PdfSignatureImpl(PdfDocument document, PDSignature signature, String signatureId) throws CertificateException, CMSException, IOException {
        this.document = document;
        this.pdSignature = signature;
        this.signatureId = signatureId;
        // getSignerInformation returns null instead of throwing when the Contents is not a CMS
        // structure, so a signature of another kind can still be constructed here.
        SignerInformation si = getSignerInformation();
        this.signingCertificate = loadSigningCertificate();
        this.signatureType = parseSignatureType();
        // An adbe.x509.rsa_sha1 signature has no CMS signer, hence no method.
        this.signatureMethodAlgorithm = si != null
                ? SignatureAlgorithms.signatureMethodFromOids(si.getDigestAlgOID(), si.getEncryptionAlgOID())
                : null;
        // Existing signatures start locked, so getSignableBytes, writeIncrementalSignature and
        // complete reject them until basicSignature unlocks the last one.
        this.persisted = true;
        this.locked = true;
    }

    /**
     * Constructs new empty signature.
     * 
     * @param document pdf document to sign
     * @param signatureMethodOID signature method OID.
     */
    protected PdfSignatureImpl(PdfDocument document, String signatureMethodOID) throws NoSuchAlgorithmException {
        this.document = document;
        // Throws NoSuchAlgorithmException when the OID maps to no known signature method, before
        // any document state is touched.
        this.signatureMethodAlgorithm = SignatureAlgorithms.signatureMethodFromOid(signatureMethodOID);

        // A fresh dictionary of type /Sig; Contents and ByteRange are only added later, when
        // PDFBox adds the signature.
        COSDictionary signatureDict = new COSDictionary();
        signatureDict.setItem(COSName.TYPE, COSName.SIG);
        pdSignature = new PDSignature(signatureDict);

        // Every new signature uses the Adobe.PPKLite filter with the ETSI CAdES detached
        // subfilter, and signatureType is set to match.
        pdSignature.setFilter(PDSignature.FILTER_ADOBE_PPKLITE);
        pdSignature.setSubFilter(PDSignature.SUBFILTER_ETSI_CADES_DETACHED);
        this.signatureType = SignatureType.PDF_ETSI_CADES_DETACHED;
        this.persisted = false;
        this.locked = false;
        // Length of the working file before anything is appended; removeSignature cuts the file
        // back to it. For a 120000-byte file it is 120000.
        this.rollbackLength = document.workingFile.length();
    }

    public PDSignature getDocumentTimestampSignature() {
        return documentTimestampSignature;
    }

    public void setDocumentTimestampSignature(PDSignature documentTimestampSignature) {
        this.documentTimestampSignature = documentTimestampSignature;
    }

    /**
     * Calculates digest on byte range of document timestamp signature.
     * 
     * @param digestAlg digest algorithm
     * @return digest
     * @throws Exception
     */
    public byte[] digestByteRange(String digestAlg) throws Exception {
        // Stays null when no document timestamp signature is set.
        byte[] digest = null;
        if (documentTimestampSignature != null) {
            FileInputStream fis = null;
            try {
                fis = new FileInputStream(document.workingFile);
                // The filter stream yields only the bytes that the document timestamp's byte range
                // covers, so the digest skips its Contents gap.
                COSFilterInputStream cosIn =
                        new COSFilterInputStream(fis, documentTimestampSignature.getByteRange());
                digest = DigestGenerator.digest(cosIn, digestAlg);
            } finally {
                Stream.closeCloseable(fis);
            }
        }
        return digest;
    }
 
    @Override
    public String getId() {
        return signatureId;
    }

    @Override
    public String getSignatureMethodAlgorithm() {
        return signatureMethodAlgorithm;
    }

    @Override
    public Date getClaimedSigningTime() throws PdfException {
        // Only adbe.pkcs7.detached signatures read the signing time from the CMS signed
        // attributes; CAdES signatures and any CMS parse failure fall back to the /M date of the
        // dictionary.
        if (signatureType == SignatureType.PDF_ADBE_PKCS7_DETACHED) {
            try {
                Date claimedTime = getCmsContainer().getSigningTime();
                if (claimedTime != null) {
                    return claimedTime;
                }
            } catch (CMSException | ParseException e) {
                // ignoring exception
                log.warn(e.getMessage(), e);
            }
        }

        Calendar signDate = pdSignature.getSignDate();
        // Null when the dictionary has no /M entry.
        return signDate != null ? signDate.getTime() : null;
    }

    @Override
    public String getLocation() throws PdfException {
        return pdSignature.getLocation();
    }

    @Override
    public void setLocation(String location) {
        pdSignature.setLocation(location);
    }

    @Override
    public String getReason() throws PdfException {
        return pdSignature.getReason();
    }

    @Override
    public void setReason(String reason) {
        pdSignature.setReason(reason);
    }

    @Override
    public void setContactInfo(String contactInfo) {
        pdSignature.setContactInfo(contactInfo);
    }

    @Override
    public PdfBasicSignature basicSignature() throws PdfException {
        try {
            // Only the last signature in the document can be unlocked; any other id ends in the
            // "Cannot modify" exception below.
            String lastId = document.getLastSignatureId(false);
            if (signatureId.equals(lastId)) {
                // revert locking signature
                locked = false;
                return this;
            }
        } catch (IOException e) {
            log.warn(e.getMessage(), e);
            throw new PdfException(e.getMessage(), e, -1);
        }
        throw new PdfException("Cannot modify signature " + signatureId, -1);
    }

    @Override
    public PdfQualifiedSignature qualifiedSignature() throws PdfException {
        // The cast holds because this class implements both interfaces, and the same
        // last-signature check applies.
        return (PdfQualifiedSignature) basicSignature();
    }

    private X509Certificate loadSigningCertificate()
            throws CMSException, CertificateException, IOException {

        // An adbe.x509.rsa_sha1 signature carries its certificate in the /Cert string; every other
        // subfilter takes it from the CMS container.
        String subfilter = pdSignature.getSubFilter();
        if (PDSignature.SUBFILTER_ADBE_X509_RSA_SHA1.getName().equals(subfilter)) {
            COSString cosString =
                    (COSString) pdSignature.getCOSObject().getDictionaryObject("Cert");
            return CertValidator.parse(cosString.getBytes());
        }

        return getCmsContainer().getSigningCertificate();
    }

    private SignatureType parseSignatureType() {
        String subfilter = pdSignature.getSubFilter();

        // Only these two subfilters are recognised; anything else, adbe.x509.rsa_sha1 included,
        // becomes UNKNOWN_TYPE and is logged.
        if (PDSignature.SUBFILTER_ADBE_PKCS7_DETACHED.getName().equals(subfilter)) {
            return SignatureType.PDF_ADBE_PKCS7_DETACHED;
        } else if (PDSignature.SUBFILTER_ETSI_CADES_DETACHED.getName().equals(subfilter)) {
            return SignatureType.PDF_ETSI_CADES_DETACHED;
        }

        log.warn("PDF signature with subfilter '" + subfilter + "' is not supported.");
        return SignatureType.UNKNOWN_TYPE;
    }

    @Override
    public X509Certificate getSigningCertificate() throws PdfException {
        return signingCertificate;
    }

    @Override
    public void setSigningCertificate(X509Certificate signingCertificate) throws PdfException {
        this.signingCertificate = signingCertificate;
    }

    private static List<String> buildSignatureText(X509Certificate cert, Date date, String location,
            String reason) {
        // Lines of text for the visible appearance: the signer's common name, the date in the
        // default time zone as year.month.day hours:minutes:seconds zone, and then location and
        // reason only when they are non-empty.
        ArrayList text = new ArrayList();
        text.add(
                "Digitally signed by " + X509CertificateInfo.getCommonName(cert.getSubjectX500Principal()));

        SimpleDateFormat sd = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss z");
        text.add("Date: " + sd.format(date));
        if (location != null && location.length() != 0)
            text.add("Location: " + location);
        if (reason != null && reason.length() != 0)
            text.add("Reason: " + reason);
        return text;
    }

    @Override
    public byte[] getSignableBytes() throws PdfException {
        // Locked existing signatures are rejected first; then a signature that is already
        // persisted is rejected, so each new signature is prepared only once.
        if (locked) {
            throw new PdfException("Signature cannot be modified", -1);
        }

        if (persisted) {
            throw new PdfException("getSignableBytes() cannot be invoked on an existing signature", -1);
        }

        // The same instance goes to addSignature and to the incremental writer, and it is asked
        // for the signable bytes only after the write has run.
        SignatureInterfaceImpl signatureInterface = new SignatureInterfaceImpl(signatureMethodAlgorithm, signingCertificate);

        try {
            // The sign date is set before the appearance text is built, because
            // getClaimedSigningTime reads this /M date back for a CAdES signature.
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(new Date());
            pdSignature.setSignDate(calendar);
            // A name the caller set is kept; otherwise the certificate's common name is used.
            if (pdSignature.getName() == null) {
                pdSignature.setName(X509CertificateInfo.getCommonName(signingCertificate.getSubjectX500Principal()));
            }
            if (appearanceBuilder != null) {
                float version = document.pdDocument.getVersion();
                appearanceBuilder.setDocVersion(version);
                // The visual signature numbers pages from 1 and the page property list from 0, so
                // page 1 reads entry 0.
                int pageNumber = appearanceBuilder.visualSignature.getPageNumber();
                appearanceBuilder.setPageProperties(
                        document.getPageProperties().get(pageNumber - 1));
                // Text is generated only when the caller supplied none.
                if (appearanceBuilder.visualSignature.getText() == null)
                    appearanceBuilder.visualSignature.setText(buildSignatureText(signingCertificate,
                            getClaimedSigningTime(), getLocation(), getReason()));
            }

            // The options are computed when PDFBox asks for them, so the appearance document is
            // created during addSignature.
            SignatureOptions signatureOptions = new SignatureOptions() {
                @Override
                public int getPage() {
                    // PDFBox counts pages from 0, the visual signature from 1.
                    if (appearanceBuilder != null) {
                        return appearanceBuilder.visualSignature.getPageNumber() - 1;
                    }
                    return 0;
                }

                @Override
                public COSDocument getVisualSignature() {
                    try {
                        if (appearanceBuilder == null) {
                            return null;
                        }
                        PDAcroForm acroForm = document.pdDocument.getDocumentCatalog().getAcroForm();
                        if (acroForm != null) {
                            // Sets the form's default appearance to font Helv with size 0 and gray
                            // 0 fill, replacing any value the form had.
                            acroForm.getCOSObject().setString(COSName.DA, "/Helv 0 Tf 0 g ");
                        }
                        return appearanceBuilder.createSignatureDocument();
                    } catch (IOException e) {
                        log.debug(e.getMessage(), e);
                        // getVisualSignature cannot throw checked exceptions, so the IOException
                        // is wrapped; that RuntimeException is not caught by the IOException
                        // handler below and leaves getSignableBytes as it is.
                        throw new RuntimeException(e.getMessage());
                    }
                }
            };
            // Space reserved for the CMS container; complete() later rejects a container whose hex
            // form exceeds the gap this leaves in the file.
            signatureOptions.setPreferredSignatureSize(15000);

            document.pdDocument.addSignature(pdSignature, signatureInterface, signatureOptions);

            // save current signature id
            signatureId = document.getLastSignatureId(true);

            // save incremental update to temp file
            writeIncrementalSignature(signatureInterface);
            // free temporary data
            if (appearanceBuilder != null) {
                appearanceBuilder.close();
            }
            // The reload makes the document model match the updated file, and the signature is
            // fetched again so its byte range and Contents are the written ones that complete()
            // patches.
            document.reload();
            pdSignature = document.getSignature(signatureId);
        } catch (IOException e) {
            throw new PdfException(e.getMessage(), e, -1);
        }

        return signatureInterface.getSignableBytes();
    }

    @Override
    public void setSignatureValue(byte[] signatureValue) throws PdfException {
        // persisted is only true after getSignableBytes (or for an existing signature), so there
        // must be a written container to change.
        if (!persisted) {
            throw new PdfException("setSignatureValue() cannot be called before getSignableBytes", -1);
        }

        try {
            CmsSignature cms = getCmsContainer();

            PublicKey publicKey = cms.getSigningCertificate().getPublicKey();
            // An EC signature value that is not already a DER SEQUENCE is taken as raw and
            // converted to DER, with the curve order from the certificate key passed to the
            // conversion; values for other key types are used as given.
            if (publicKey instanceof ECKey) {
                ECKey ecKey = (ECKey) publicKey;

                if (!AlgorithmUtils.isASN1Sequence(signatureValue)) {
                    log.debug("setSignatureValue: ecdsaSignatureValueRawToDer");
                    signatureValue =
                            AlgorithmUtils.ecdsaSignatureValueRawToDer(ecKey.getParams().getOrder(),
                                    signatureValue);
                }
            }

            // The change stays in the cached container until complete() writes it to the file.
            cms.replaceSignatureValue(signatureValue);
        } catch (CMSException | OperatorCreationException | IOException | CertificateException e) {
            log.warn(e.getMessage(), e);
            throw new PdfException(e.getMessage(), e, -1);
        }
    }

    @Override
    public byte[] getSignatureValue() throws PdfException {
        SignerInformation signerInformation = getSignerInformation();
        // Null when the Contents could not be parsed as CMS.
        if (signerInformation != null) {
            return signerInformation.getSignature();
        }
        return null;
    }

    @Override
    public byte[] getSignatureValueDigest(String messageDigestAlgorithm) throws PdfException {
        // The digest covers the raw signature value bytes; there is none to digest when there is
        // no CMS signer.
        byte[] signatureValue = getSignatureValue();
        if (signatureValue != null) {
            try {
                // An unknown algorithm name becomes a PdfException.
                MessageDigest digest = MessageDigest.getInstance(messageDigestAlgorithm);
                return digest.digest(signatureValue);
            } catch (NoSuchAlgorithmException e) {
                log.warn(e.getMessage(), e);
                throw new PdfException(e.getMessage(), e, -1);
            }
        }
        return null;
    }

    @Override
    /**
     * {@inheritDoc}
     */
    public void setSignatureTimestamp(byte[] signatureTimestamp) throws PdfException {
        // Validation runs before anything is added, so a token with an unsupported or deprecated
        // imprint algorithm leaves the container unchanged.
        validateTimestamp(signatureTimestamp);
        try {
            getCmsContainer().addTimestamp(signatureTimestamp);
        } catch (CMSException e) {
            log.warn(e.getMessage(), e);
            throw new PdfException(e.getMessage(), e, -1);
        }
    }

    private void validateTimestamp(byte[] encoded) throws PdfException {
        try {
            // The bytes must parse first as CMS signed data and then as a timestamp token; the OID
            // of the message imprint algorithm is turned into a name and checked.
            CMSSignedData cms = new CMSSignedData(encoded);
            TimeStampToken token = new TimeStampToken(cms);
            String mdAlgOID = token.getTimeStampInfo().getMessageImprintAlgOID().getId();
            checkDigestAlgorithm(AlgorithmUtils.getMessageDigestAlgNameByOid(mdAlgOID));
        } catch (PdfException exc) {
            throw exc;
        } catch (Exception exc) {
            log.warn(exc.getMessage(), exc);
            throw new PdfException("Invalid TimeStamp!", exc, -1);
        }
    }

    private void checkDigestAlgorithm(String name) throws PdfException {
        AlgorithmUtils.AlgorithmInfo info = AlgorithmUtils.getMessageDigestAlgInfo(name);
        // Unknown names, or OIDs not in DIGEST_ALGORITHMS, are unsupported; OIDs that are listed
        // but also marked deprecated are rejected with their own message.
        if (info == null
                || !SignatureAlgorithms.DIGEST_ALGORITHMS.containsKey(info.oid)) {
            throw new PdfException("Unsupported MessageDigest algorithm: " + name, -1);
        } else if (SignatureAlgorithms.DEPRECATED_DIGEST_ALGORITHMS.contains(info.oid)) {
            throw new PdfException("Deprecated MessageDigest algorithm: " + name, -1);
        }
    }

    @Override
    public byte[] getSignatureTimestamp() throws PdfException {
        try {
            return getCmsContainer().getTimestampToken();
        } catch (CMSException | IOException e) {
            log.warn(e.getMessage(), e);
            throw new PdfException(e.getMessage(), e, -1);
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see lv.galrolia.pdf.PdfQualifiedSignature#getDocumentTimestamp()
     */
    @Override
    public byte[] getDocumentTimestamp() throws PdfException {
        try {
            // Null when no document timestamp signature was set.
            if (documentTimestampSignature == null) {
                return null;
            }

            COSString cosString = (COSString) documentTimestampSignature.getCOSObject()
                    .getDictionaryObject(COSName.CONTENTS);
            // Parsing and re-encoding returns the encoding of the parsed CMS structure, not the
            // raw Contents string.
            CMSSignedData cmsSignedData = new CMSSignedData(cosString.getBytes());
            return cmsSignedData.getEncoded();
        } catch (CMSException | IOException e) {
            log.warn(e.getMessage(), e);
            throw new PdfException(e.getMessage(), e, -1);
        }
    }

    @Override
    public List<byte[]> getOCSPs() throws PdfException {
        try {
            return collectOcsps();
        } catch (IOException | CMSException | OCSPException e) {
            log.warn(e.getMessage(), e);
            throw new PdfException(e.getMessage(), e, -1);
        }
    }

    @Override
    public List<byte[]> getCRLs() throws PdfException {
        try {
            return collectCrls();
        } catch (IOException | CMSException e) {
            log.warn(e.getMessage(), e);
            throw new PdfException(e.getMessage(), e, -1);
        }
    }

    @Override
    public List<byte[]> getCerts() throws PdfException {
        try {
            return collectCerts();
        } catch (IOException | CertificateException | CMSException e) {
            log.warn(e.getMessage(), e);
            throw new PdfException(e.getMessage(), e, -1);
        }
    }

    private CmsSignature getCmsContainer() throws CMSException {
        // Parsed once from the current /Contents and cached; later changes to pdSignature do not
        // replace the cache.
        if (cmsContainer == null) {
            COSString cosString = (COSString) pdSignature.getCOSObject()
                    .getDictionaryObject(COSName.CONTENTS);
            cmsContainer = new CmsSignature(cosString.getBytes());
        }
        return cmsContainer;
    }

    AttributeTable getSignedAttributes() throws CMSException {
        return getCmsContainer().getSignedAttributes();
    }

    private SignerInformation getSignerInformation() {
        // Only the first signer is used; a CMS parse failure is logged and gives null.
        try {
            CMSSignedData signedData = getCmsContainer().getSignedData();
            Collection<SignerInformation> signers = signedData.getSignerInfos().getSigners();
            return signers.iterator().next();
        } catch (CMSException e) {
            log.warn(e.getMessage(), e);
            return null;
        }
    }

    private void writeIncrementalSignature(SignatureInterface signInterface) throws PdfException {
        // Existing signatures must be unlocked before a new revision may be written.
        if (locked) {
            throw new PdfException("Signature cannot be modified", -1);
        }

        FileOutputStream fos = null;
        try {
            // Same fixed scratch name as removeSignature; the new revision is written there and
            // then replaces the working file.
            File tempFile = new File(document.tempDirectory, "scratch");
            fos = new FileOutputStream(tempFile);
            log.debug("save incremental to " + tempFile);
            // The writer gets both the output stream and the current working file, and the
            // signature interface, which is null when complete() writes a DSS-only update.
            IncrementalPdfWriter writer = new IncrementalPdfWriter(fos, document.workingFile);
            writer.write(document.pdDocument, signInterface);
            writer.close();
            // The scratch file is closed before the rename; setting fos to null keeps the finally
            // block from closing it again.
            fos.close();
            fos = null;
            // The working file is deleted and the scratch file renamed in its place; a failed
            // rename becomes an IOException and then a PdfException.
            document.workingFile.delete();
            if (!tempFile.renameTo(document.workingFile)) {
                throw new IOException("Cannot move scratch file " + tempFile.getAbsolutePath());
            }
            // persisted is set only after the rename succeeds, so any failure leaves it false.
            persisted = true;
        } catch (IOException e) {
            log.warn(e.getMessage(), e);
            throw new PdfException(e.getMessage(), e, -1);
        } finally {
            Stream.closeCloseable(fos);
        }
    }

    /**
     * Rolls back file and PDDocument to state before adding the signature.
     * 
     * @throws IOException
     */
    void removeSignature() throws IOException {
        // Only new signatures record a rollback length; for existing ones it stays -1 and removal
        // is refused.
        if (rollbackLength > -1) {
            byte[] buffer = new byte[1024];
            File tempFile = new File(document.tempDirectory, "scratch");
            try (FileOutputStream fos = new FileOutputStream(tempFile);
                    FileInputStream fin = new FileInputStream(document.workingFile)) {
                // The first rollbackLength bytes are copied in 1024-byte blocks plus a remainder;
                // for 2500 bytes that is 2 full blocks and 452 bytes.
                int count = (int) rollbackLength / buffer.length;
                int remain = (int) rollbackLength - count * buffer.length;
                for (int i = 0; i < count; i++) {
                    fin.read(buffer);
                    fos.write(buffer);
                }
                fin.read(buffer, 0, remain);
                fos.write(buffer, 0, remain);
            }
            // Replacing the working file with the shortened copy and reloading drops the appended
            // revision from the document model.
            document.workingFile.delete();
            if (!tempFile.renameTo(document.workingFile)) {
                throw new IOException("Cannot move scratch file " + tempFile.getAbsolutePath());
            }
            document.reload();
        } else {
            throw new IOException("Cannot remove signature " + getId() + ", rollback index is missing.");
        }
    }

    @Override
    public synchronized void complete() throws PdfException {
        // Locked existing signatures cannot be completed.
        if (locked) {
            throw new PdfException("Signature cannot be modified", -1);
        }

        // write the modified CMS container into the reserved Contents space
        if (cmsContainer != null && cmsContainer.isModified()) {
            // ByteRange is [start1, length1, start2, length2]; the gap between length1 and start2
            // holds "<hex>", so the hex digits start one byte after length1 and are two bytes
            // shorter than the gap. For [0, 1000, 31002, 500] the pointer is 1001 and the length
            // 30000.
            int[] byteRange = pdSignature.getByteRange();
            int cosPointer = byteRange[1] + 1;
            int cosLength = byteRange[2] - byteRange[1] - 2;
            try {
                byte[] cmsSignatureBytes = cmsContainer.getSignedData().getEncoded();
                COSString cosString = new COSString(cmsSignatureBytes);
                // Each container byte takes two hex digits, so a 9000-byte container needs 18000
                // of the reserved digits.
                int signedLength = cmsSignatureBytes.length * 2;
                log.debug("COS data pointer: " + cosPointer + ", length: " + cosLength
                        + ", signed data length: " + signedLength);
                if (signedLength > cosLength) {
                    throw new PdfException("Signature is oversized!", -1);
                }
                // The file is patched in place, so nothing else in the file moves and the byte
                // range keeps pointing at the same bytes.
                try (RandomAccessFile raf = new RandomAccessFile(document.workingFile, "rw")) {
                    raf.seek(cosPointer);
                    raf.write(cosString.toHexString().getBytes());
                    // The rest of the gap is filled with '0' characters; in the example above,
                    // 30000 minus 18000 leaves 12000 of them.
                    int zeroByteLength = cosLength - signedLength;
                    log.debug("COS data adding: " + zeroByteLength + " zero bytes");
                    for (int i = 0; i < zeroByteLength; i++) {
                        raf.write(zeroBytes);
                    }
                }
                // Clearing the flag keeps a later complete() from writing the same container
                // again.
                cmsContainer.setModified(false);
            } catch (IOException e) {
                log.warn(e.getMessage(), e);
                throw new PdfException(e.getMessage(), e, -1);
            }
        }

        // persisted is false when getOrCreateDss added DSS data, or when a new signature was never
        // prepared; either way a new incremental revision is appended.
        if (!persisted) {
            // save as incremental update if new signature is added & completed.
            writeIncrementalSignature(null);
        }

        try {
            // After the reload the last signature's id and dictionary are taken again, so this
            // object follows the newest revision.
            document.reload();
            signatureId = document.getLastSignatureId(true);
            pdSignature = document.getSignature(signatureId);
        } catch (IOException e) {
            log.warn(e.getMessage(), e);
            throw new PdfException(e.getMessage(), e, -1);
        }
    }

    @Override
    public void setVisualSignature(PdfVisualSignature pdfVisualSignature) throws PdfException {
        // The builder is set up with page properties and text in getSignableBytes, so this must be
        // called before it; null removes the appearance.
        appearanceBuilder =
                pdfVisualSignature != null ? new SignatureAppearanceBuilder(pdfVisualSignature) : null;
    }

    private EtsiProfile detectProfile() {
        // Starts at NOT_CONFORMANT; a CAdES subfilter gives B, a signature timestamp raises it to
        // T, and a DSS dictionary in the catalog raises it to LT. The DSS check looks at the whole
        // document, not at this signature.
        EtsiProfile profile = EtsiProfile.NOT_CONFORMANT;
        try {
            if (PDSignature.SUBFILTER_ETSI_CADES_DETACHED.getName()
                    .equals(pdSignature.getSubFilter())) {

                profile = EtsiProfile.BASELINE_B;
                byte[] signatureTimestamp = getSignatureTimestamp();
                if (signatureTimestamp != null) {
                    profile = EtsiProfile.BASELINE_T;
                    COSDictionary catalog =
                            document.pdDocument.getDocumentCatalog().getCOSObject();
                    COSDictionary dss =
                            (COSDictionary) catalog.getDictionaryObject(COSName.getPDFName("DSS"));
                    if (dss != null) {
                        profile = EtsiProfile.BASELINE_LT;
                    }
                }
            }
        } catch (Exception e) {
            // Any failure is logged, and the level reached so far is returned.
            log.warn(e.getMessage(), e);
        }
        return profile;
    }

    @Override
    public SignatureProfile getProfile() throws PdfException {
        EtsiProfile etsiProfile = detectProfile();
        // adbe.pkcs7.detached signatures always come out of detectProfile as NOT_CONFORMANT, so
        // they reach the proprietary branch below.
        if (etsiProfile == EtsiProfile.BASELINE_B || etsiProfile == EtsiProfile.BASELINE_T) {
            return SignatureProfile.BASIC_SIGNATURE;
        } else if (etsiProfile == EtsiProfile.BASELINE_LT || etsiProfile == EtsiProfile.BASELINE_LTA) {
            return SignatureProfile.QUALIFIED_SIGNATURE;
        } else if (signatureType == SignatureType.PDF_ADBE_PKCS7_DETACHED) {
            return SignatureProfile.PROPRIETARY_SIGNATURE;
        }
        return SignatureProfile.UNKNOWN_SIGNATURE;
    }

    /**
     * Adds non empty values to DSS dictionary.
     * 
     * @param document pdf document [in] [out]
     * @param list list of values to add [in]
     * @param dssDictionary dictionary to fill [out]
     * @param key key in dss dictionary [in]
     * @throws Exception
     */
    static void addValuesToDss(PDDocument document, List<byte[]> list,
            COSDictionary dssDictionary, String key) throws Exception {
        try {

            // Hex SHA-1 hashes of the decoded contents of the streams already present; values
            // whose hash is among them are not added again.
            Set existingHashes = new HashSet();
            COSArray array = null;
            COSName name = COSName.getPDFName(key);

            // The entry may be a direct array or a reference to one; anything else counts as
            // missing.
            COSBase cosBase = dssDictionary.getItem(name);
            if (cosBase instanceof COSArray) {
                array = (COSArray) cosBase;
            } else if (cosBase instanceof COSObject) {
                array = (COSArray) ((COSObject) cosBase).getObject();
            }

            if (array == null) {
                array = new COSArray();
                dssDictionary.setItem(name, array);
            } else {
                for (int i = 0; i < array.size(); i++) {
                    // A member that cannot be read or hashed is logged and skipped, so its content
                    // is not among the known hashes.
                    try {
                        COSStream stream = (COSStream) array.getObject(i);
                        byte[] hash =
                                DigestGenerator.digest(stream.getUnfilteredStream(), "SHA-1");
                        existingHashes.add(StringUtilities.hex(hash));
                        stream.close();
                    } catch (Exception exc) {
                        log.warn(exc.getMessage(), exc);
                    }
                }
            }

            // The array is made indirect so it is written as its own object. An indirect array
            // already in the file (as other programs write it) is written again only when
            // flagged; otherwise the new entries would be lost.
            array.setDirect(false);
            array.setNeedToBeUpdated(true);

            // Each value is compared by the SHA-1 hash of its bytes and only added when no
            // existing stream has the same hash.
            for (byte[] data : list) {
                byte[] hash = DigestGenerator.digest(data, "SHA-1");
                if (!existingHashes.contains(StringUtilities.hex(hash))) {
                    array.add(createStream(document, data));
                }
            }
            // Flags the dictionary so the next incremental revision writes it; every failure,
            // PdfException included, is wrapped in a new PdfException.
            dssDictionary.setNeedToBeUpdated(true);
        } catch (Exception e) {
            log.warn(e.getMessage(), e);
            throw new PdfException(e.getMessage(), e, -1);
        }
    }

    /**
     * Creates stream item to hold binary data.
     * 
     * @param document pdf document to attach binary data to.
     * @param data binary data
     * @return PDStream containing binary data.
     * @throws Exception
     */
    static PDStream createStream(PDDocument document, byte[] data) throws Exception {
        // The stream belongs to the given document and gets no filter, so the data is stored as
        // given; closing the output stream finishes it before it is added to an array.
        PDStream pds = new PDStream(document);
        OutputStream os = pds.createOutputStream();
        os.write(data);
        os.close();
        return pds;
    }

    @Override
    public void setCertificateValues(List<byte[]> certificateValues) throws PdfException {
        // A null or empty list does nothing and does not create a DSS dictionary; otherwise
        // getOrCreateDss clears persisted so complete() appends the new values.
        if (certificateValues != null && certificateValues.size() > 0) {
            COSDictionary dssDictionary = getOrCreateDss();
            try {
                addValuesToDss(document.pdDocument, certificateValues, dssDictionary, "Certs");
            } catch (Exception e) {
                log.warn(e.getMessage(), e);
                throw new PdfException(e.getMessage(), e, -1);
            }
        }
    }

    boolean hasCertificates() throws IOException {
        // readDssArray returns a list, possibly empty, whenever a DSS dictionary exists, so this
        // is true even when DSS has no Certs array.
        return readDssArray("Certs") != null;
    }

    private List<byte[]> readDssArray(String arrayName) throws IOException {
        COSDictionary catalogDictionary =
                document.pdDocument.getDocumentCatalog().getCOSObject();
        // Null means there is no DSS to read, which callers tell apart from an empty list.
        if (catalogDictionary == null) {
            return null;
        }

        COSDictionary dssDictionary =
                (COSDictionary) catalogDictionary.getDictionaryObject(COSName.getPDFName("DSS"));
        // With a DSS present the result is a list, empty if the named array is missing; null
        // members are skipped and every other member must be a stream.
        if (dssDictionary != null) {
            ArrayList list = new ArrayList();
            COSBase arrayObject = dssDictionary.getItem(COSName.getPDFName(arrayName));

            COSArray array = null;
            if (arrayObject instanceof COSObject) {
                array = (COSArray) ((COSObject) arrayObject).getObject();
            } else if (arrayObject instanceof COSArray) {
                array = (COSArray) arrayObject;
            }

            if (array != null) {
                for (int i = 0; i < array.size(); i++) {
                    COSBase arrayItem = array.getObject(i);
                    if (arrayItem != null) {
                        PDStream stream = new PDStream((COSStream) arrayItem);
                        // createInputStream decodes the stream's filters, so the list holds the
                        // decoded bytes.
                        byte[] data = Stream.readStream(stream.createInputStream());
                        list.add(data);
                    }
                }
            }

            return list;
        }
        return null;
    }

    @Override
    public void setRevocationValues(List<byte[]> ocspValues, List<byte[]> crlValues)
            throws PdfException {
        // OCSP and CRL lists are handled separately; each one is added only when non-empty, and
        // both go into the same cached DSS.
        if (ocspValues != null && ocspValues.size() > 0) {
            COSDictionary dssDictionary = getOrCreateDss();
            try {
                addValuesToDss(document.pdDocument, ocspValues, dssDictionary, "OCSPs");
            } catch (Exception e) {
                log.warn(e.getMessage(), e);
                throw new PdfException(e.getMessage(), e, -1);
            }
        }
        if (crlValues != null && crlValues.size() > 0) {
            COSDictionary dssDictionary = getOrCreateDss();
            try {
                addValuesToDss(document.pdDocument, crlValues, dssDictionary, "CRLs");
            } catch (Exception e) {
                log.warn(e.getMessage(), e);
                throw new PdfException(e.getMessage(), e, -1);
            }
        }
    }

    /**
     * Collects certificates.
     * 
     * @return certificates collected from CMS container and DSS
     *         (Certificates)
     * @throws IOException
     * @throws CertificateException
     * @throws CMSException
     */
    List<byte[]> collectCerts() throws IOException, CertificateException, CMSException {

        // CMS certificates come first and DSS certificates after them.
        List list = getCmsContainer().getOtherCertificates();
        List dssList = readDssArray("Certs");
        return mergeLists(list, dssList);
    }

    /**
     * Collects OCSP messages.
     * 
     * @return OCSPs collected from CMS container and DSS (OCSPs)
     * @throws IOException
     * @throws CMSException
     * @throws OCSPException
     */
    List<byte[]> collectOcsps() throws IOException, CMSException, OCSPException {
        // OCSP responses from the CMS container come before those from the DSS.
        List list = getCmsContainer().getOcspResponses();
        List dssList = readDssArray("OCSPs");
        return mergeLists(list, dssList);
    }

    /**
     * Collects CRLs.
     * 
     * @return CRLs collected from CMS container and DSS (CRLs)
     * @throws IOException
     * @throws CMSException
     */
    List<byte[]> collectCrls() throws IOException, CMSException {
        // CRLs from the CMS container come before those from the DSS.
        List list = getCmsContainer().getCrls();
        List dssList = readDssArray("CRLs");
        return mergeLists(list, dssList);
    }

    private List<byte[]> mergeLists(List<byte[]> list1, List<byte[]> list2) {
        // Null lists count as empty, and duplicates are kept.
        List list = new ArrayList();
        if (list1 != null) {
            list.addAll(list1);
        }
        if (list2 != null) {
            list.addAll(list2);
        }

        return list;
    }

    private COSDictionary getOrCreateDss() {
        // Built only on the first call; an existing DSS in the catalog is reused, otherwise a new
        // indirect one is attached.
        if (dssDictionary == null) {

            COSDictionary catalogDictionary =
                    document.pdDocument.getDocumentCatalog().getCOSObject();
            dssDictionary = (COSDictionary) catalogDictionary
                    .getDictionaryObject(COSName.getPDFName("DSS"));

            if (dssDictionary == null) {
                dssDictionary = new COSDictionary();
                dssDictionary.setDirect(false);
                catalogDictionary.setItem(COSName.getPDFName("DSS"), dssDictionary);
            }

            // The Extensions dictionary and its ESIC entry are created as direct objects when
            // missing.
            COSDictionary extDictionary = (COSDictionary) catalogDictionary
                    .getDictionaryObject(COSName.getPDFName("Extensions"));

            if (extDictionary == null) {
                extDictionary = new COSDictionary();
                extDictionary.setDirect(true);
                catalogDictionary.setItem(COSName.getPDFName("Extensions"), extDictionary);
            }

            COSDictionary esicDictionary = (COSDictionary) extDictionary
                    .getDictionaryObject(COSName.getPDFName("ESIC"));

            if (esicDictionary == null) {
                esicDictionary = new COSDictionary();
                esicDictionary.setDirect(true);
                extDictionary.setItem(COSName.getPDFName("ESIC"), esicDictionary);
            }

            // BaseVersion 1.7 and ExtensionLevel 1 are set on every first call, replacing any
            // values already there.
            esicDictionary.setName(COSName.getPDFName("BaseVersion"), "1.7");
            esicDictionary.setInt(COSName.getPDFName("ExtensionLevel"), 1);

            // All four dictionaries are flagged so the incremental writer includes them.
            extDictionary.setNeedToBeUpdated(true);
            esicDictionary.setNeedToBeUpdated(true);
            catalogDictionary.setNeedToBeUpdated(true);
            dssDictionary.setNeedToBeUpdated(true);

            // Cleared so that complete() appends a revision with the DSS changes.
            persisted = false;
        }

        return dssDictionary;
    }

    public SignatureType getSignatureType() {
        return signatureType;
    }

    boolean validateSignature(String provider) throws PdfException, CertificateException,
            OperatorCreationException, FileNotFoundException, CMSException, IOException {
        log.debug("validate...");
        boolean isValid;
        // The stream yields only the bytes that this signature's byte range covers, which the CMS
        // container is checked against with the named provider.
        try (InputStream in = new COSFilterInputStream(new FileInputStream(document.workingFile), pdSignature.getByteRange())) {
            isValid = getCmsContainer().verifySignature(in, provider);
        }
        log.debug("validate: isValid: " + isValid);
        return isValid;
    }

    /**
     * Checks for probable signature corruption by calculating probable SHA1 collision
     * using shattered attack detection mechanism.
     * 
     * @return true if possible alteration was detected, otherwise false.
     * @throws IOException if an IO error occurs.
     */
    boolean hasSha1Collision() throws IOException {
        InputStream is = null;
        try {
            is = new COSFilterInputStream(new FileInputStream(document.workingFile),
                    pdSignature.getByteRange());
            SHA1DC sha1dc = new SHA1DC();
            // The whole byte-range content is hashed; the digest itself is discarded and only the
            // collision flag, read after the digest is finished, decides the result.
            sha1dc.engineUpdate(is);
            sha1dc.engineDigest();
            if (sha1dc.isCollision()) {
                return true;
            }
        } finally {
            Stream.closeCloseable(is);
        }
        return false;
    }

}
