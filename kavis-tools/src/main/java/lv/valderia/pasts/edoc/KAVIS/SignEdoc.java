/*
 * Runs smart-card signing and batch creation of electronic documents, and also acts as the
 * callback object that the document and card libraries call during that work. A caller uses one of
 * several entry points: Sign for one document, one of three SignBatch overloads, or CreateBatch.
 * Each entry point passes this object along, so PIN prompts, certificate choice, signature level
 * and per-document saving come back through the methods below. The settings and the progress
 * dialog are static fields, so every instance shares them and the last constructor run decides
 * them. Errors raised inside callbacks are stored in _error and _errorCode instead of being
 * thrown, and getStatusXML wraps an outcome into the reply string.
 */
package lv.valderia.pasts.edoc.KAVIS;

import java.awt.Dimension;
import java.awt.Toolkit;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import lv.galrolia.edoc.EDoc2;
import lv.galrolia.edoc.EDoc2Exception;
import lv.galrolia.edoc.SignatureProductionPlace;
import lv.galrolia.helpers.EDoc2Batch;
import lv.galrolia.helpers.EDoc2BatchResult;
import lv.pasts.eme.edoc.EDOC;
import lv.pasts.eme.edoc.EDOCBatch;
import lv.pasts.eme.edoc.EDOCBatchCallback;
import lv.pasts.eme.edoc.EDOCException;
import lv.pasts.eme.edoc.EDOCSignatureCallback;
import lv.pasts.eme.edoc.EDOCSource;
import lv.pasts.eme.edoc.SignatureType;
import lv.pasts.eme.edoc.SignatureTypeList;
import lv.pasts.eme.security.CertificateEntry;
import lv.pasts.eme.security.KeyAccessor;
import lv.pasts.eme.smartcard.CardAccessor;
import lv.pasts.eme.smartcard.CardAccessorCallback;

import org.apache.xml.security.signature.XMLSignature;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Edoc signature builder
 */
public class SignEdoc implements EDOCBatchCallback, CardAccessorCallback, EDOCSignatureCallback {

	/**
	 * Level of signature
	 */
	private static int signatureLevel;
	
	/**
	 * True if check signature person code
	 */
	private static boolean isValidatePersonCode;
	
	/**
	 * Person code for validation
	 */
	private static String personCode;
	
	/**
	 * Temporary directory
	 */
	private static String tmpDir;
	
	/**
	 * True if certificate person code is valid; else false
	 */
	private static boolean isPersonCodeValid;

	/* XML template to return status */
	private static final String statusXML = "<result><code>[code]</code><message>[message]</message><errorCode>[errorCode]</errorCode></result>";
	
	/**
	 * Progress dialog
	 */
	private static Progress progress;
	
	/** Error string */
	private String _error = null;

	/** Get error string */
	public String getError()
	{
		return _error;
	}

	/**
	 * Error code
	 */
	private String _errorCode = null;

	/**
	 * Get error code
	 */
	public  String getErrorCode() {
		return _errorCode;
	}
	
	/** Constructor */
	public SignEdoc()
	{
	}
	
	/** Constructor with parameters for single document sign */
	public SignEdoc(int _signatureLevel, boolean _isValidatePersonCode, String _personCode)
	{
		// These fields are static, so a new SignEdoc replaces the settings for every existing
		// instance too; tmpDir keeps whatever value it had before.
		signatureLevel = _signatureLevel;
		isValidatePersonCode = _isValidatePersonCode;
		personCode = _personCode;
	}
	
	/** Constructor with parameters for batch documents sign */
	public SignEdoc(int _signatureLevel, boolean _isValidatePersonCode, String _personCode, String _tmpDir)
	{
		signatureLevel = _signatureLevel;
		isValidatePersonCode = _isValidatePersonCode;
		personCode = _personCode;
		// tmpDir is the folder afterProcessing saves created documents into, and only this
		// constructor sets it.
		tmpDir = _tmpDir;
	}
	
	/** Generate XML status message to return to caller */
	public static String getStatusXML(boolean isOK, String message, String errorCode)
	{
		// The placeholders are filled with String.replace, so errorCode must not be null, because
		// replace throws NullPointerException on a null replacement; for example (false, "x",
		// "ERROR") yields code 1 and errorCode ERROR.
		String status =  statusXML;
		if (isOK) 
			status = status.replace("[code]", "0");
		else 
			status = status.replace("[code]", "1");
		
		// The message first goes through the dictionary, so the reply carries the matching
		// explanation text when one exists.
		status = status.replace("[message]", TranslateMessage(message));
		status = status.replace("[errorCode]", errorCode);
		
		return status;
	}
	
	/** Translate message using the dictionary file */
	private static String TranslateMessage(String message)
	{
		try {
			Log.LogDebug("Translating message...");
			// The path is relative, so it resolves against the process working directory; a
			// missing file makes parse throw, and the catch below returns the message unchanged.
			File file = new File("edoc.language"); 
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance(); 
			// External general and parameter entities are switched off, so the parser does not
			// resolve entity references to outside resources while reading the dictionary.
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document doc = builder.parse(file);
			doc.getDocumentElement().normalize(); 
			Log.LogDebug("Dictionary found!");
			
			// Each translation element needs a messageText and an explanation whose first child
			// holds the text; if either is missing, a null dereference is caught below and the
			// untranslated message is returned.
			NodeList translations = doc.getElementsByTagName("translation"); 
			for (int s = 0; s < translations.getLength(); s++) { 
				
				Node translationNode = translations.item(s); 

				if (translationNode.getNodeType() == Node.ELEMENT_NODE) { 

					Element translation = (Element) translationNode; 
					NodeList messageTextElements = translation.getElementsByTagName("messageText"); 
					Element messageTextElement = (Element) messageTextElements.item(0); 
					NodeList messageTextChildren = messageTextElement.getChildNodes(); 
			
					String text = messageTextChildren.item(0).getNodeValue();
					// The match is a case-insensitive substring test with spaces removed from both
					// sides, and the first matching entry in document order wins; for example,
					// "Invalid person code!!" and "invalid person code" both reduce so that
					// "INVALIDPERSONCODE" is found.
					if (message.replaceAll(" ", "").toUpperCase().indexOf(text.replaceAll(" ", "").toUpperCase()) > -1)
					{
						Log.LogDebug("Translation found!");
						NodeList explanationElements = translation.getElementsByTagName("explanation"); 
						Element explanationElement = (Element) explanationElements.item(0); 
						NodeList explanationChildren = explanationElement.getChildNodes(); 
						Log.LogDebug("Message translated.");
						return explanationChildren.item(0).getNodeValue();
					}
				} 
			} 
			return message;
		} catch (Exception ex) {
			Log.LogError("Translation error: " + ex.toString());
			return message;
		}
	}
	
	/**
	 * Sign edoc
	 */
	public EDOC Sign(EDOC edoc) throws  EDOCException {
		
		Log.LogDebug("Start sign...");
		
		// This object serves as both the card callback and the signature callback, so the
		// library's prompts and selections are answered by the methods below.
		KeyAccessor keyAccessor = CardAccessor.getInstance(this);
	    // The same edoc instance is changed and then returned.
	    edoc.addSignature(keyAccessor, this);

	    Log.LogDebug("Sign complete.");
	    
	    return edoc;
	}
	
	/**
	 * Sign batch edoc files
	 * @param edocs - EDOC file array
	 */
	public void SignBatch(EDOCSource[] edocs) throws EDOCException
	{
		Log.LogDebug("Start batch sign...");

		// progress is static and is read by beforeProcessing, afterProcessing and getCardPIN, so
		// it must exist before batch.sign starts calling back.
		progress = new Progress(edocs.length, false);
		
		EDOCBatch batch = new EDOCBatch();
		// this object is the callback, so that getError() sees what the callbacks report
		KeyAccessor keyAccessor = CardAccessor.getInstance(this);
		
	    batch.sign(edocs,this, keyAccessor, this); 
	    
	    // Clearing progress afterwards makes getCardPIN skip its progress update during later
	    // single-document signing.
	    progress.dispose();
	    progress = null;
	    keyAccessor = null;
	    batch = null;
	    
	    Log.LogDebug("Batch sign complete.");
	}

	/**
	 * Sign batch edoc files
	 * @param edocs - EDOC objects array
	 */
	public void SignBatch(EDOC[] edocs) throws EDOCException
	{
		Log.LogDebug("Start batch sign...");

		// This overload follows the same order as the EDOCSource one: the dialog is set up first,
		// then signing runs, then the dialog is cleared.
		progress = new Progress(edocs.length, false);
		
		EDOCBatch batch = new EDOCBatch();
		KeyAccessor keyAccessor = CardAccessor.getInstance(this);
		
	    batch.sign(edocs,this, keyAccessor, this); 
	    
	    progress.dispose();
	    progress = null;
	    keyAccessor = null;
	    batch = null;
	    
	    Log.LogDebug("Batch sign complete.");
	}

	/**
	 * Sign batch edoc files
	 * @param edocs - files array
	 * @param targetDir - target directory to save signed EDOC
	 */
	public void SignBatch(File[] edocs, String targetDir) throws EDOCException, EDoc2Exception, NoSuchAlgorithmException, InvalidKeyException, KeyStoreException, SignatureException, FileNotFoundException, IOException
	{
		Log.LogDebug("Start batch sign...");

		// This path does not use the EDOC signature callbacks. It asks the batch for the bytes to
		// sign, signs them locally with java.security.Signature, attaches the results, and writes
		// each document out itself.
		progress = new Progress(edocs.length, true);
		
		EDoc2Batch batch = EDoc2Batch.fromFiles(edocs, true);
		
		System.out.println("2 - EDOC batch job created");
		
		KeyAccessor keyAccessor = CardAccessor.getInstance(this);
		// The single alias supplies both the certificate placed in every signature and the private
		// key used in the loop, which keeps the two paired.
		String signingAlias = keyAccessor.selectDocumentSigningCertificate();
		X509Certificate certificate = keyAccessor.getCertificate(signingAlias);
		
		batch.setSignatureProductionPlace(new SignatureProductionPlace("Riga"));
		batch.setSigningCertificate(certificate);
		
		System.out.println("3.1 - Signature prepared");
		
		Map<String, String> signatureProperties = new HashMap<String, String>();
		signatureProperties.put("signatureMethodURI", XMLSignature.ALGO_ID_SIGNATURE_RSA_SHA256);
		// Both maps are keyed per document, and the loop relies on those shared keys to pair each
		// document's bytes with its algorithm name.
		Map<String, byte[]> signableBytesMap = batch.getSignableBytes(signatureProperties);
		Map<String, String> signatureMethodAlgorithmMap = batch.getSignatureMethodAlgorithm();
		Map<String, byte[]> signatureValueMap = new HashMap<String, byte[]>();

		for (String key : signableBytesMap.keySet())
		{
			byte[] signableBytes = signableBytesMap.get(key);
			String signatureMethodAlgorithm = signatureMethodAlgorithmMap.get(key);
			// The algorithm name from the batch goes straight to Signature.getInstance; an unknown
			// name throws NoSuchAlgorithmException, which ends the whole batch before any file is
			// written.
			Signature signature = Signature.getInstance(signatureMethodAlgorithm);

			signature.initSign(keyAccessor.getPrivateKey(signingAlias));
			signature.update(signableBytes);
			byte[] signatureValue = signature.sign();

			signatureValueMap.put(key, signatureValue);
		}
		batch.setSignatureValue(signatureValueMap);

		System.out.println("3.2 - Signature added");
		
		// Any level above zero (for example 1 or 2) adds SHA-256 timestamps; level 0 or a negative
		// level skips them.
		boolean requestTimeStamp = signatureLevel > 0;
		if (requestTimeStamp)
			batch.setSignatureTimestamps("SHA-256", keyAccessor);
		
		List<EDoc2BatchResult> resultList = batch.complete();

		System.out.println("4 - EDOC batch job completed");
		
		File targetDirectory = new File(targetDir);
		// If the folder cannot be created, opening the first output file throws
		// FileNotFoundException, and that exception leaves this method.
		if (targetDirectory.exists() == false) {
			targetDirectory.mkdirs();
		}

		for (EDoc2BatchResult result : resultList)
		{
			// Each failure overwrites _error and _errorCode, so after several failures only the
			// last one remains, while successful documents are still written.
			if (result.hasException())
			{
				System.out.println("hasException:");
				result.getException().printStackTrace();
				// The failed document is not written, and the caller is told through getError()
				_error = result.getException().toString();
				_errorCode = "ERROR";
				continue;
			}
			EDoc2 edoc = result.getEDoc();

			FileOutputStream fileOutputStream = null;
			try
			{
				// The output name comes from the batch result, and a file already at that path is
				// overwritten.
				File targetFile = new File(targetDirectory, result.getFileName());
				fileOutputStream = new FileOutputStream(targetFile);
				edoc.writeTo(fileOutputStream);
			}
			finally
			{
				// finally closes the stream whether or not writeTo succeeds; a write exception
				// still propagates and stops the remaining documents.
				if (fileOutputStream != null)
					fileOutputStream.close();
			}
		}
	    
	    progress.dispose();
	    
	    System.out.println("5 - EDOC files written to " + targetDir);
	}
	
	/**
	 * Create batch edoc files
	 * @param edocs - Source file array
	 */
	public void CreateBatch(EDOCSource[] edocs) throws EDOCException
	{
		Log.LogDebug("Start batch create...");
		
		progress = new Progress(edocs.length, false);
		
		EDOCBatch batch = new EDOCBatch();
		
		// Only the batch callback is passed, so no card is used; afterProcessing saves each
		// created document into tmpDir.
		batch.create(edocs, this);
		
	    progress.dispose();
	    progress = null;
	    batch = null;
	    
	    Log.LogDebug("Batch create complete.");
	}
	
	/**
	 * Select signature type
	 */
	public SignatureType selectSignatureType(SignatureTypeList signatureTypeList) {

		Log.LogDebug("Select signature type.");
		
		// Only the first offered type is used, and its level is the configured one plus one: 0
		// becomes 1, 1 becomes 2, 2 becomes 3. Any other value keeps the type's own level, and an
		// empty list returns null without setting _error.
		if (signatureTypeList.getSignatureTypes().length > 0)
	    {
			try{
			
				SignatureType signatureType = signatureTypeList.getSignatureTypes()[0];
				
				if (signatureLevel == 0)
					signatureType.setSignatureLevel(1);
				
				if (signatureLevel == 1)
					signatureType.setSignatureLevel(2);
				
				if (signatureLevel == 2)
					signatureType.setSignatureLevel(3);
			 
				Log.LogDebug("Signature level set!");
				
				return signatureType;
			} 
			catch (Exception exc)
			{
				// If setSignatureLevel throws, the failure is recorded as INVALID_SIGNATURE_LEVEL
				// and null is returned instead of a type.
				Log.LogError(exc);
				_error = exc.toString();
				_errorCode = "INVALID_SIGNATURE_LEVEL";
				return null;
			}			
	    } 
		
	    return null;
		
	}

	/**
	 * Confirm signature
	 */
	public boolean confirmSignature(SignatureType signatureType,
			X509Certificate signingCertificate, X509Certificate timeStampCertificate) {
		Log.LogDebug("Confirm signature.");
	    // Every signature is accepted without asking the user.
	    return true;
	}

	/**
	 * Select Certificate for digital signature
	 */
	public CertificateEntry selectDocumentSigningCertificate(
			CertificateEntry[] certificateEntries) {
		Log.LogDebug("Prompt for document signing certificate");

		// The flag is reset first, so an empty list or a failed match leaves it false.
		isPersonCodeValid = false;
		
		if (certificateEntries == null || certificateEntries.length <= 0)
		{
			_error = "No cards available!";
			_errorCode = "NO_CARD_AVAILABLE";
			return null;
		}
	    
		if (isValidatePersonCode == true) {
			
			// The pattern matches the attribute names SERIALNUMBER, OID.2.5.4.5 or Serial Number,
			// then "=" with optional spaces, and captures the value up to the next comma.
			String patternStr = "\\s*(SERIALNUMBER|OID.2.5.4.5|Serial Number)(?:\\s*=\\s*)([^,]*)";
			Pattern pattern = Pattern.compile(patternStr);
			
			for (CertificateEntry certEntry : certificateEntries) {
				
				String certPersonCode = "";
				
				Matcher matcher = pattern.matcher(certEntry.getCertificate().getSubjectDN().getName());
		        // When the subject has several matches, the last one overwrites certPersonCode.
		        while (matcher.find()) 
		        {	        	
		        	if (matcher.group(1).equals("Serial Number") || matcher.group(1).equals("SERIALNUMBER") || matcher.group(1).equals("OID.2.5.4.5"))
		        	{
		        		certPersonCode = matcher.group(2).trim();
		        		// Spaces and hyphens are removed, so "12345-678901" becomes "12345678901".
		        		certPersonCode = certPersonCode.replaceAll(" ", "").replaceAll("-","");
		        	}
		        }
		        
				// A certificate without a serial number must not pass validation
				if (!certPersonCode.isEmpty() && personCode.replaceAll(" ", "").replaceAll("-","").indexOf(certPersonCode) > -1) 
				{
					// The check is that the stripped configured code contains the stripped
					// certificate value; for example, configured "123456-78901" also reduces to
					// "12345678901" and matches. Entries are tried in array order, and the first
					// match is returned.
					isPersonCodeValid = true;
					
					Log.LogDebug("Return certificate with person code validation: " + certEntry.getAlias());
					
					return certEntry;
				}
			}
			
			// No entry matched, so the selection fails with INVALID_PERSON_CODE.
			_error = "Invalid person code!!"; 
			_errorCode = "INVALID_PERSON_CODE";
			return null;
		}
		else
		{
			isPersonCodeValid = true;
			
			// Without validation, the first entry is always chosen.
			Log.LogDebug("Return certificate without person code validation: " + certificateEntries[0].getAlias());
			
			return certificateEntries[0];
		}
	}

	/**
	 * Select Certificate for client authentication
	 */
	public CertificateEntry selectClientAuthenticationCertificate(
			CertificateEntry[] certificateEntries) {
		
		Log.LogDebug("Prompt for authentication certificate");
		
		// The flag is reset here for the same reason as in the signing selector.
		isPersonCodeValid = false;
		
		if (certificateEntries == null || certificateEntries.length <= 0)
		{
			_error = "No authentication certificate!";
			_errorCode = "NO_AUTH_CERT";
			return null;
		}

		if (isValidatePersonCode) {

			for (CertificateEntry certEntry : certificateEntries) {
				// Unlike the signing selector, this searches the whole subject name in the other
				// direction: the subject, with spaces and hyphens removed, must contain the
				// configured code.
				if (certEntry.getCertificate().getSubjectDN().getName().replaceAll(" ", "").replaceAll("-","")
						.indexOf(personCode.replaceAll(" ", "").replaceAll("-","")) > -1) 
				{
					isPersonCodeValid = true;
					
					Log.LogDebug("Return certificate with person code validation: " + certEntry.getAlias());
					
					return certEntry;
				}
			}
			
			// When nothing matches, null is returned and _error and _errorCode are left as they
			// were.
			return null;
		}
		else
		{
			isPersonCodeValid = true;
			
			Log.LogDebug("Return certificate without person code validation: " + certificateEntries[0].getAlias());
			
			return certificateEntries[0];
		}
	}
	
    /**
     * Insert card into card reader
     */
    public boolean insertCard() {
    	
    	Log.LogDebug("Prompt for card");
    	
    	InsertCardDialog dialog = new InsertCardDialog();
    	
    	int	width = 400;
		int height = 113;
		
		Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
		// Integer division centres the 400x113 dialog; on a 1920x1080 screen, x = 760 and y =
		// (1080-113)/2 = 483.
		int x = (screen.width - width) / 2;
		int y = (screen.height - height) / 2;
		
        dialog.setBounds(x, y, width, height);
		dialog.setAlwaysOnTop(true);
        dialog.setVisible(true);

    	// The result is IsOk as read after setVisible returns.
    	return dialog.IsOk;
    }

    /**
     * Check for Edoc extension and get name 
     **/
    private String getEdocName(String name)
    {
    	// The check ignores case, so "a.EDOC" is kept as is while "a.pdf" becomes "a.pdf.edoc".
    	if (name.toLowerCase().endsWith(".edoc"))
    		return name;
    	else
    		return name + ".edoc";
    }
    
    /**
     * event: before create Edoc
     */
	public boolean beforeProcessing(int index, EDOC edoc) {

		// Recalculate edoc filename
		String edocName = getEdocName(edoc.getName());
		
		Log.LogDebug("Start batch edoc[" + index + "] :" + edocName);
		
		// progress must already be set by a batch method, because this uses it without a null
		// check.
		progress.SetProgress(edocName);
		
		return true;
		
	}

	/**
	 * event: after create Edoc
	 */
	public boolean afterProcessing(int index, EDOC edoc) {

		// Save edoc
		String edocName = getEdocName(edoc.getName());

		progress.SetProgressAfter(edocName);
		
		try
		{
			Log.LogDebug("Saving edoc[" + index + "] : Name=" + edocName);
			
			// Creation and save use the same normalised name; if tmpDir is null, File(String,
			// String) treats the name as a path relative to the working directory.
			edoc.saveTo(new File(tmpDir, edocName));
			edoc.close();
			
			edoc = null;
			Log.LogDebug("Edoc[" + index + "] created.");
		}
		catch (EDOCException e)
		{
			Log.LogError("Saving edoc[" + index + "] :" + edocName + " Error="
					+ e.getMessage());
			// A save failure is recorded but true is still returned, so the batch goes on, and
			// later failures overwrite this error.
			_error = e.toString();
			_errorCode = "ERROR";
		}
		
		return true;
		
	}
	
	/**
	 * Event: signature progress
	 */
	public void signatureProgress() {
		Log.LogDebug("Signature progress...");
	}

	/** 
	 * PIN temporary storage
	 */
	private char[] _pin = null;
	private String _tokenSerial = null;

	/** Get card PIN; reuses the stored PIN for the same token unless retrying */
	public char[] getCardPIN(String tokenSerial, String tokenLabel, long sessionId, X509Certificate cert, boolean isRetry) {

		Log.LogDebug("Request for PIN...");

		if (progress != null)
			progress.SetProgressAtPin();
		
		// A cached PIN is reused only when this is not a retry and the token serial matches, so a
		// retry always prompts again; once a PIN is cached, tokenSerial must be non-null.
		if (!isRetry && _pin != null && tokenSerial.equals(_tokenSerial))
		{
			return _pin;
		}
		
		EnterPinDialog pinDialog = new EnterPinDialog(isRetry);

		pinDialog.ShowPin();
				
		// The PIN and its token serial are saved together, so the next call can tell whether the
		// cache belongs to the same token.
		_pin = pinDialog.pin;
		_tokenSerial = tokenSerial;
		return pinDialog.pin;
	}
}
