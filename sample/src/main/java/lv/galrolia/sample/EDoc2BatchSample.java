/*
 * Builds EDOC containers in a batch from up to three regular files in a source directory,
 * optionally signs them with a smart card key, and writes each completed container to a target
 * directory. main drives the flow: it collects the files and creates the batch. If a password
 * argument was given, it also fetches the card's signing certificate, gets the bytes to sign for
 * each entry, signs them with java.security.Signature and hands the values back. It then completes
 * the batch and writes the results. The class also acts as the card callback, returning the
 * password field as the PIN and the first offered certificate.
 */
package lv.galrolia.sample;

import java.io.File;
import java.io.FileOutputStream;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.security.interfaces.ECKey;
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

/**
 * Example class demonstrating use of EDOC library batch job interface
 * Allows creating new batch job, attach data files
 * then generate and add signature to container
 * and traverse through each file in batch job	
 */
public class EDoc2BatchSample implements CardAccessorCallback {

	/**
	 * PIN handed to the card by getCardPIN; main sets it on the callback instance, and it stays
	 * null when not set.
	 */
	private char[] password;

	/**
	 * Echoes the given arguments one per line, then shows the expected command form.
	 */
	static void printUsage(String[] args) {

		System.out.println("");
		for (int i = 0; i < args.length; i++) {
			System.out.println(args[i]);
		}
		System.out.println("");
		System.out.println("usage: java lv.galrolia.sample.EDoc2BatchSample sourceDir targetDir [password]");
	}

	public static void main(String[] args) throws Exception {

		// Both directories are required and the password is optional, so a run with exactly two
		// arguments completes the batch without signing.
		if (args.length < 2) {
			printUsage(args);
			return;
		}

		String sourceDir = args[0]; // dir with signable data files, for instance
									// D:\\EDOC\\Data
		String targetDir = args[1]; // where to put generated container,
									// preferably empty folder, for instance
									// D:\\EDOC\\Containers
		char[] password = (args.length > 2) ? args[2].toCharArray() : null;

		EDoc2Batch eDoc2Batch = null;

		try {
			System.out.println("Begin...");

			// prepare list of files to add to container
			List<File> sourceFiles = new ArrayList<File>();
			File sourceDirFile = new File(sourceDir);
			// listFiles order depends on the file system; subdirectories are skipped and the loop
			// stops at three files, so a folder of five files yields three entries.
			for (File file : sourceDirFile.listFiles()) {
				if (file.isFile())
					sourceFiles.add(file);
				if (sourceFiles.size() >= 3)
					break;
			}

			System.out.println("1 - EDOC batch source prepared: " + sourceFiles.size());

			// create new eDoc batch job
			eDoc2Batch = EDoc2Batch.fromFiles(sourceFiles.toArray(new File[0]));

			System.out.println("2 - EDOC batch job created");

			// add signature
			if (password != null) {
				EDoc2BatchSample cardAccessorCallback = new EDoc2BatchSample();
				// The password must be set before CardAccessor.getInstance receives this callback,
				// so that getCardPIN can return it.
				cardAccessorCallback.password = password;
				KeyAccessor cardAccessor = CardAccessor.getInstance(cardAccessorCallback);
				String alias = cardAccessor.selectDocumentSigningCertificate();
				X509Certificate certificate = cardAccessor.getCertificate(alias);
				eDoc2Batch.setSignatureProductionPlace(new SignatureProductionPlace("Riga"));
				eDoc2Batch.setSignerClaimedRoles(Collections.singletonList("Manager"));
				eDoc2Batch.setSigningCertificate(certificate);
				System.out.println("3.1 - Signature prepared");				
				Map<String, String> signatureProperties = new HashMap<String, String>();
				// Chooses ECDSA with SHA-256 for an elliptic-curve public key and RSA with SHA-256
				// otherwise; the batch receives this choice when producing the signable bytes.
				signatureProperties.put("signatureMethodURI", certificate.getPublicKey() instanceof ECKey?XMLSignature.ALGO_ID_SIGNATURE_ECDSA_SHA256:XMLSignature.ALGO_ID_SIGNATURE_RSA_SHA256);
				Map<String,byte[]> bytesToSign = eDoc2Batch.getSignableBytes(signatureProperties);
				Map<String,String> signatureMethodAlgorithms = eDoc2Batch.getSignatureMethodAlgorithm();
				Map<String,byte[]> signatureValues = new HashMap<String, byte[]>();

				// Each key identifies one batch entry. The Java algorithm name is looked up under
				// the same key, and each signature is stored under that key so setSignatureValue
				// can match values to entries.
				for (String key : bytesToSign.keySet()) {
					byte[] data = bytesToSign.get(key);
					// sign with the card's private key
					Signature signature=Signature.getInstance(signatureMethodAlgorithms.get(key));
					signature.initSign(cardAccessor.getPrivateKey(alias));
					signature.update(data);
					signatureValues.put(key, signature.sign());
				}
				eDoc2Batch.setSignatureValue(signatureValues);

				System.out.println("3.2 - Signature added");		
				
				boolean timestamp = false;
				if (timestamp)
				    eDoc2Batch.setSignatureTimestamps("SHA-256", cardAccessor);					
				} else {
					System.out.println("3 - Signature not added, smartcard access password not provided");					
				}

			// complete batch job, using trusted list
			boolean useTrustedList = true;
			// Results may carry an exception; the loop below prints and skips those while still
			// writing the others.
			List<EDoc2BatchResult> batchResults = eDoc2Batch.complete(useTrustedList);
			System.out.println("4 - EDOC batch job completed");

			// write result EDOC files
			File targetDirFile = new File(targetDir);
			if (!targetDirFile.exists())
				targetDirFile.mkdirs();
			for (EDoc2BatchResult result : batchResults) {
				if (result.hasException()) {
					System.out.println("hasException:");
					result.getException().printStackTrace();
					continue;
				}
				EDoc2 eDoc2 = result.getEDoc();
				FileOutputStream fos = null;
				try {
					// Each output file is named after the result's file name with ".edoc"
					// appended, inside the target directory.
					File targetFile = new File(targetDirFile, result.getFileName() + ".edoc");
					fos = new FileOutputStream(targetFile);
					eDoc2.writeTo(fos);
				} finally {
					if (fos != null)
						fos.close();
				}
			}

			System.out.println("5 - EDOC files written to " + targetDir);

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Closing in finally releases the batch even when an earlier step threw.
			if (eDoc2Batch != null)
				eDoc2Batch.close();
		}

		System.out.println("Finished");
		// Exits explicitly, ending the JVM even if other non-daemon threads are still running.
		System.exit(0);
	}

	// CardAccessorCallback implementation
	public char[] getCardPIN(String tokenSerial, String tokenLabel, long sessionId, X509Certificate certificate,
			boolean prevAuthFailed) {
		System.out
				.println("getCardPIN: " + tokenLabel + ", cert: " + certificate.getSubjectX500Principal().toString());
		// Returning null once a previous attempt failed avoids resending a PIN the card already
		// rejected.
		if (prevAuthFailed) {
			System.err.println("getCardPIN: PIN incorrect, exit!");
			return null;
		}
		System.out.println("using PIN: ****");
		return password;
	}

	// CardAccessorCallback implementation
	public CertificateEntry selectDocumentSigningCertificate(CertificateEntry[] entries) {
		// Takes the first offered certificate without prompting; an empty array gives null.
		if (entries.length > 0)
			return entries[0];
		return null;
	}

	// CardAccessorCallback implementation
	public CertificateEntry selectClientAuthenticationCertificate(CertificateEntry[] entries) {
		// Same first-entry choice for client authentication certificates.
		if (entries.length > 0)
			return entries[0];
		return null;
	}

}
