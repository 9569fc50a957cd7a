/*
 * Builds an ASiC-E archive in a private temporary staging directory from caller-supplied payload
 * and signature streams. It writes nothing to the output unless every staged byte matches a
 * SHA-256 digest given in advance. writeTo copies all payloads first and then pulls signatures
 * from the iterator one at a time. Each signature is reopened with the payload digests collected
 * so far, then checked for profile, signing-certificate digest, signature value and
 * signature-specific results. The archive is written only when the signature count equals the
 * expected count. The staging directory is deleted when the try-with-resources closes the
 * assembly, on success or failure.
 */
package lv.galrolia.edoc;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import lv.galrolia.asic.AbstractAsicContainer;
import lv.galrolia.conf.ConfigManager;
import lv.galrolia.conf.GalroliaConfiguration;
import lv.galrolia.util.Stream;
import lv.galrolia.validation.SignatureProfile;
import lv.galrolia.validation.ValidationResult;
import lv.galrolia.validation.ValidationStatus;

/** Assembles an ASiC-E container from accepted payloads and signatures. */
public final class EDoc2AsicEAssembler {

    /**
     * Only static entry points exist, so instances are never created.
     */
    private EDoc2AsicEAssembler() {
    }

    /** Payload with expected digest and a stream source. */
    public static final class Payload {
        private final EDoc2FileDigest digest;
        private final StreamSource source;

        /**
         * The digest object supplies the archive name, MIME type and expected SHA-256 that
         * stagePayloads uses, so neither argument may be null.
         */
        public Payload(EDoc2FileDigest digest, StreamSource source) {
            if (digest == null || source == null) {
                throw new IllegalArgumentException("Payload metadata and source are required");
            }
            this.digest = digest;
            this.source = source;
        }
    }

    /** Signature XML with the expected XML and signing certificate digests. */
    public static final class AcceptedSignature {
        private final String signatureId;
        private final byte[] xmlSha256;
        private final byte[] certificateSha256;
        private final StreamSource source;

        public AcceptedSignature(String signatureId, byte[] xmlSha256,
                byte[] signingCertificateSha256, StreamSource source) {
            // The ID must start with a letter or underscore, followed by letters, digits, dots,
            // underscores or hyphens: "S1" passes and "1S" fails. Both digests go through
            // copyDigest, which rejects wrong lengths and clones the arrays, so later changes to
            // the caller's arrays cannot alter the comparison.
            if (signatureId == null || !signatureId.matches("[A-Za-z_][A-Za-z0-9._-]*") || source == null) {
                throw new IllegalArgumentException("Valid signature ID and source are required");
            }
            this.signatureId = signatureId;
            this.xmlSha256 = copyDigest(xmlSha256);
            this.certificateSha256 = copyDigest(signingCertificateSha256);
            this.source = source;
        }
    }

    /** Stages and checks payloads and signatures, then writes the container. */
    public static void writeTo(List<Payload> payloads, Iterator<AcceptedSignature> signatures,
            long expectedSignatureCount, OutputStream outputStream) throws EDoc2Exception {
        // The checks run before any staging, so invalid arguments fail without creating a
        // temporary directory.
        if (payloads == null || payloads.isEmpty() || signatures == null || expectedSignatureCount <= 0L
                || outputStream == null) {
            throw new EDoc2Exception("Payloads, signature snapshot, positive count and output are required", -1);
        }
        GalroliaConfiguration.init();
        try (StagingAssembly assembly = new StagingAssembly()) {
            // Staging iterates a copy, so later changes to the caller's list are not seen.
            assembly.stagePayloads(new ArrayList<Payload>(payloads));
            long count = 0;
            while (signatures.hasNext()) {
                // The limit is checked before next(), so a surplus signature is rejected without
                // being staged. For example, with an expected count of 2, a third hasNext() finds
                // count == 2 and fails.
                if (count == expectedSignatureCount) throw new IOException("More signatures than expected in snapshot");
                AcceptedSignature signature = signatures.next();
                if (signature == null) throw new IOException("Null signature in snapshot");
                // The pre-increment makes the index 1-based, so the first signature is staged as
                // edoc-signatures-1.xml.
                assembly.stageSignature(signature, ++count);
            }
            // If the expected count is 3 but the iterator ends after 2, this fails before
            // writeContainer touches the output stream.
            if (count != expectedSignatureCount) throw new IOException("Fewer signatures than expected in snapshot");
            assembly.writeContainer(outputStream);
        } catch (Exception e) {
            // Try-with-resources has already closed the assembly and removed the staging directory
            // by the time this handler wraps the failure with code 11.
            throw EDoc2Exception.wrap(e, 11);
        }
    }

    /**
     * Exactly 32 bytes, the SHA-256 length, is accepted; a null array or any other length makes
     * the AcceptedSignature constructor throw.
     */
    private static byte[] copyDigest(byte[] digest) {
        if (digest == null || digest.length != 32) {
            throw new IllegalArgumentException("A 32-byte SHA-256 digest is required");
        }
        return digest.clone();
    }

    /**
     * Reuses AbstractAsicContainer's manifest and archive writing, with the temporary directory as
     * its work dir. stagedNames maps archive names to staging file names for writeArchive, digests
     * keeps verified payload digests in order for reopening signatures, and signatureIds rejects
     * repeated IDs.
     */
    private static final class StagingAssembly extends AbstractAsicContainer implements AutoCloseable {
        private final File stagingDir;
        private final Map<String, String> stagedNames = new HashMap<String, String>();
        private final List<EDoc2FileDigest> digests = new ArrayList<EDoc2FileDigest>();
        private final Set<String> signatureIds = new HashSet<String>();

        StagingAssembly() throws IOException {
            stagingDir = Files.createTempDirectory(ConfigManager.getTempDir().toPath(), "edoc-assembly-").toFile();
            // If setup fails, the directory is removed here, because the caller never receives the
            // object and its try-with-resources cannot close it.
            try {
                initEmpty();
                // META-INF must exist before stageSignature writes into it, because CREATE_NEW
                // does not create parent directories.
                Files.createDirectory(new File(stagingDir, "META-INF").toPath());
            } catch (IOException|RuntimeException e) {
                try {
                    close();
                } catch (Exception cleanupFailure) {
                    e.addSuppressed(cleanupFailure);
                }
                throw e;
            }
        }

        void stagePayloads(List<Payload> payloads) throws Exception {
            Set<String> names = new HashSet<String>();
            Set<String> caseInsensitive = new HashSet<String>();
            for (Payload payload : payloads) {
                // Exact duplicate archive names are rejected first. Next, staging names that
                // differ only in case are rejected, because such names would map to one file on a
                // case-insensitive filesystem.
                if (payload == null || !names.add(payload.digest.getArchiveName())) {
                    throw new IOException("Null or duplicate payload");
                }
                String tempName = DataObjectResolver.encodeTempFileName(payload.digest.getArchiveName(), stagedNames);
                if (!caseInsensitive.add(tempName.toLowerCase(Locale.ROOT))) {
                    throw new IOException("Payload staging names collide on a case-insensitive filesystem");
                }
                File staged = new File(stagingDir, tempName);
                // The digest and manifest entry are recorded only after the staged bytes have
                // matched the expected digest.
                stageSource(payload.source, staged, payload.digest.getDigest());
                digests.add(payload.digest);
                addFile(payload.digest.getArchiveName(), payload.digest.getMimeType());
            }
        }

        void stageSignature(AcceptedSignature expected, long index) throws Exception {
            if (!signatureIds.add(expected.signatureId)) throw new IOException("Duplicate signature ID in snapshot");
            // The 1-based index keeps staged signature file names unique within one assembly.
            File staged = new File(new File(stagingDir, "META-INF"), "edoc-signatures-" + index + ".xml");
            // The XML bytes are verified against the snapshot digest before they are parsed.
            stageSource(expected.source, staged, expected.xmlSha256);
            try (InputStream input = new FileInputStream(staged);
                    EDoc2DetachedSignature detached = EDoc2DetachedSignature.reopen(input, digests, expected.signatureId);
                    ) {
                EDocSignatureImpl signature = (EDocSignatureImpl)detached.getSignature();
                if (signature.getProfile() != SignatureProfile.QUALIFIED_SIGNATURE) {
                    throw new IOException("Accepted signature must contain LT evidence");
                }
                // The digest covers the certificate's encoded form and is compared in the same way
                // as the staged bytes.
                byte[] certificateDigest = MessageDigest.getInstance("SHA-256")
                        .digest(signature.getSigningCertificate().getEncoded());
                if (!MessageDigest.isEqual(certificateDigest, expected.certificateSha256)) {
                    throw new IOException("Signing certificate differs from accepted snapshot");
                }
                // An empty signature value is rejected before the cryptographic check against the
                // signing certificate's public key.
                if (signature.getSignatureValue().length == 0
                        || !signature.xmlSignature.checkSignatureValue(signature.getSigningCertificate().getPublicKey())) {
                    throw new IOException("Invalid or incomplete signature value");
                }
                SignatureValidator validator = new SignatureValidator(signature, null);
                // Every signature-specific result must be PASSED; any other status fails the whole
                // assembly.
                for (ValidationResult result : validator.getSignatureSpecificResults()) {
                    if (result.getStatus() != ValidationStatus.PASSED) {
                        throw new IOException("Signature reference or certificate binding is invalid");
                    }
                }
            }
        }

        /**
         * The manifest comment records the format and library version as "EDOC/2.0; LIB/" followed
         * by the implementation version.
         */
        void writeContainer(OutputStream outputStream) throws IOException {
            prepareForWrite();
            Map<String, String> comments = Collections.singletonMap("META-INF/manifest.xml",
                    "EDOC/2.0; LIB/" + ConfigManager.IMPL_VERSION);
            writeArchive(outputStream, stagedNames, comments);
        }

        @Override protected File getWorkDir() { return stagingDir; }
        /**
         * Staged signature XML is written as-is, so the base class must never derive a new
         * signature file name here.
         */
        @Override protected String signatureFileName(String signatureId, String qualifier) {
            throw new UnsupportedOperationException("Assembly preserves staged signature XML");
        }
        /**
         * An already-missing directory counts as closed, and a failed deletion is reported as an
         * IOException, which writeTo wraps.
         */
        @Override public void close() throws IOException {
            if (stagingDir.exists() && !Stream.deleteFile(stagingDir)) {
                throw new IOException("Could not remove ASiC-E staging directory: " + stagingDir);
            }
        }
    }

    @FunctionalInterface
    public interface StreamSource {
        /** Opens a stream over the source bytes. */
        InputStream openStream() throws IOException;
    }

    /**
     * Copies the source in 32 KiB chunks while hashing the same bytes, and compares digests only
     * after both streams are closed. CREATE_NEW makes the copy fail if the destination already
     * exists. A null stream is rejected inside the try block, because try-with-resources skips
     * closing a null resource.
     */
    private static void stageSource(StreamSource source, File destination, byte[] expectedDigest) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream input = source.openStream();
                OutputStream output = Files.newOutputStream(destination.toPath(),
                        StandardOpenOption.CREATE_NEW, StandardOpenOption.WRITE)) {
            if (input == null) throw new IOException("Source returned a null stream");
            byte[] buffer = new byte[32 * 1024];
            for (int read; (read = input.read(buffer)) != -1;) {
                output.write(buffer, 0, read);
                digest.update(buffer, 0, read);
            }
        }
        if (!MessageDigest.isEqual(digest.digest(), expectedDigest)) {
            throw new IOException("Staged bytes differ from trusted SHA-256 digest");
        }
    }
}
