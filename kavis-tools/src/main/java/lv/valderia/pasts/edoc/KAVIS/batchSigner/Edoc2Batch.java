/*
 * Command-line tool that builds an eDoc 2 batch from at most three files of a source directory,
 * optionally signs every item with a smartcard key, completes the batch and writes each result as
 * "<name>.edoc" into a target directory. The class is also its own smartcard callback: main
 * creates a second instance holding the PIN, which is handed to CardAccessor.getInstance so
 * getCardPIN and the certificate selectors can answer it. Signing runs in a fixed order: set the
 * certificate and signer details, fetch signable bytes per item key, sign each with the card's
 * private key, hand all values back with setSignatureValue, and only then call complete. The batch
 * is closed in finally, and the process exits with status 0 whether or not a step failed.
 */
package lv.valderia.pasts.edoc.KAVIS.batchSigner;

import java.io.File;
import java.io.FileOutputStream;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lv.galrolia.edoc.EDoc2;
import lv.galrolia.edoc.SignatureProductionPlace;
import lv.galrolia.helpers.EDoc2Batch;
import lv.galrolia.helpers.EDoc2BatchResult;
import lv.pasts.eme.security.CertificateEntry;
import lv.pasts.eme.security.KeyAccessor;
import lv.pasts.eme.smartcard.CardAccessor;
import lv.pasts.eme.smartcard.CardAccessorCallback;

import org.apache.xml.security.signature.XMLSignature;

public class Edoc2Batch implements CardAccessorCallback {

    // ==================== Fields ===========================================
    private char[] _password;

    // ==================== Main ==========================================
    public static void main(String[] args) throws Exception {
        // Both directories are required; with fewer than two arguments this throws before the try,
        // so nothing is created or closed.
        String sourceDir = args[0];
        String targetDir = args[1];

        // The optional third argument is the smartcard PIN; without it the batch is completed and
        // written unsigned.
        char[] password = (args.length > 2 ? args[2].toCharArray() : null);

        EDoc2Batch batch = null;

        try {
            System.out.println("Begin...");

            // load files, at most the first 3
            List<File> sourceFiles = new ArrayList<>();
            File sourceDirectory = new File(sourceDir);

            // listFiles gives no fixed order, so which three files are taken depends on the file
            // system; if sourceDir is not a directory it returns null and the loop throws into the
            // catch below.
            for (File sourceFile : sourceDirectory.listFiles()) {
                if (sourceFile.isFile()) {
                    sourceFiles.add(sourceFile);
                }
                // The cap is checked after adding, and subdirectories are never counted; for
                // example five files and two folders yield exactly three files.
                if (sourceFiles.size() >= 3) {
                    break;
                }
            }

            System.out.println("1 - EDOC batch source prepared: " + sourceFiles.size());

            // create batch job
            batch = EDoc2Batch.fromFiles(sourceFiles.toArray(new File[] {}));
            System.out.println("2 - EDOC batch job created");

            // prepare signature
            if (password != null) {

                // main is static, so a separate instance carries the PIN for getCardPIN to return.
                Edoc2Batch cardAccessorCallback = new Edoc2Batch();
                cardAccessorCallback._password = password;

                KeyAccessor keyAccessor = CardAccessor.getInstance(cardAccessorCallback);

                String signingAlias = keyAccessor.selectDocumentSigningCertificate();
                X509Certificate certificate = keyAccessor.getCertificate(signingAlias);

                batch.setSignatureProductionPlace(new SignatureProductionPlace("Riga"));
                batch.setSignerClaimedRoles(Collections.singletonList("Manager"));
                batch.setSigningCertificate(certificate);
                System.out.println("3.1 - Signature prepared");

                // add signature
                Map<String, String> signatureProperties = new HashMap<String, String>();

                // Requests an RSA with SHA-256 signature method for every item of the batch.
                signatureProperties.put("signatureMethodURI", XMLSignature.ALGO_ID_SIGNATURE_RSA_SHA256);

                // compute the bytes to sign
                Map<String, byte[]> signableBytesMap = batch.getSignableBytes(signatureProperties);
                // Both maps are keyed by batch item; the same key joins the bytes, the algorithm
                // name for Signature.getInstance and the resulting value in signatureValueMap.
                Map<String, String> signatureMethodAlgorithmMap = batch.getSignatureMethodAlgorithm();
                Map<String, byte[]> signatureValueMap = new HashMap<>();

                for (String key : signableBytesMap.keySet()) {
                    byte[] signableBytes = signableBytesMap.get(key);
                    String signatureMethodAlgorithm = signatureMethodAlgorithmMap.get(key);

                    // A new Signature per item, initialised with the signing alias's private key,
                    // so no state carries over between items.
                    Signature signature = Signature.getInstance(signatureMethodAlgorithm);
                    signature.initSign(keyAccessor.getPrivateKey(signingAlias));
                    signature.update(signableBytes);
                    byte[] signatureValue = signature.sign();

                    // set signature value to batch job item
                    signatureValueMap.put(key, signatureValue);
                }

                batch.setSignatureValue(signatureValueMap);

                System.out.println("3.2 - Signature added");

                // With the constant false the timestamp branch never runs; if enabled it passes
                // the digest name and the key accessor.
                boolean requestTimeStamp = false;
                if (requestTimeStamp) {
                    // timestamp needs the digest algorithm as input
                    batch.setSignatureTimestamps("SHA-256", keyAccessor);
                }

            } else {
                System.out.println("3 - Signature not added, smartcard access password not provided");
            }

            // complete
            List<EDoc2BatchResult> resultList = batch.complete();

            System.out.println("4 - EDOC batch job completed");

            // write results
            File targetDirectory = new File(targetDir);
            // The mkdirs result is not checked; if the directory still does not exist, the first
            // FileOutputStream throws into the outer catch.
            if (!targetDirectory.exists())
                targetDirectory.mkdirs();

            for (EDoc2BatchResult result : resultList) {

                // A failed item is printed and skipped, so the other items are still written.
                if (result.hasException()) {
                    System.out.println("hasException:");
                    result.getException().printStackTrace();
                    continue;
                }

                EDoc2 edoc = result.getEDoc();
                FileOutputStream fileOutputStream = null;

                try {
                    // Any existing file of that name in the target directory is overwritten.
                    File targetFile = new File(targetDirectory, result.getFileName() + ".edoc");
                    fileOutputStream = new FileOutputStream(targetFile);
                    edoc.writeTo(fileOutputStream);
                } finally {
                    if (fileOutputStream != null)
                        fileOutputStream.close();
                }
            }

            System.out.println("5 - EDOC files written to " + targetDir);

        } catch (Exception exc) {
            // Errors are only printed; the finally below still closes the batch and main then
            // exits with 0.
            exc.printStackTrace();
        } finally {
            if (batch != null)
                batch.close();
        }

        System.out.println("Finished");
        System.exit(0);
    }

    // ========= Interface ===============================================

    @Override
    public char[] getCardPIN(String tokenSerial, String tokenLabel, long sessionId, X509Certificate cert,
            boolean isRetry) {
        System.out.println("getCardPIN: " + tokenLabel + ", cert: " + cert.getSubjectX500Principal().toString());
        // On a retry null is returned instead of the same PIN, so a wrong PIN is not sent twice.
        if (isRetry) {
            System.err.println("getCardPIN: PIN incorrect, exit!");
            return null;
        }
        System.out.println("using provided PIN");
        return _password;
    }

    @Override
    public CertificateEntry selectDocumentSigningCertificate(CertificateEntry[] certList) {
        // The first certificate offered is always chosen; an empty array gives null.
        if (certList.length > 0)
            return certList[0];
        else
            return null;
    }

    /**
     * Same rule as for the signing certificate: first entry, or null when none is offered.
     */
    @Override
    public CertificateEntry selectClientAuthenticationCertificate(CertificateEntry[] certList) {
        if (certList.length > 0)
            return certList[0];
        else
            return null;
    }
}
