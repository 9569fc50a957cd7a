/*
 * Decides which card certificates and PINs a smartcard signing session uses, and relays
 * user-facing messages to the caller. selectDocumentSigningCertificate picks the certificate whose
 * subject serial number matches the user's person code and remembers its token serial.
 * selectClientAuthenticationCertificate later uses that serial. getCardPIN prompts once per PIN
 * type, caches the entry, and returns it on later calls until a retry or enablePinDialog clears
 * it. Most state is static and shared by every instance, while the waiting and PIN2-cancel flags
 * belong to each instance.
 */
package lv.valderia.edoc.signing.kavis;

import java.security.Guard;
import java.security.GuardedObject;
import java.security.cert.X509Certificate;
import java.util.PropertyPermission;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lv.pasts.eme.security.CertificateEntry;
import lv.pasts.eme.smartcard.CardAccessorCallback;

public class SignatureCardAccessorCallback implements CardAccessorCallback {

	private static String _userPersonCode = null;
	private static boolean _isValidatePersonCode = true;

	private static boolean _pinDialogWasShown = false;
	private boolean _isWaitingOnPinInput = false;
	private static GuardedObject _pin = null;
	public boolean _isPinEntryCanceled = false;
	
	private static boolean _pinDialogWasShown2 = false;
	private boolean _isWaitingOnPinInput2 = false;
	private static GuardedObject _pin2 = null;
	private boolean _isPinEntryCanceled2 = false;
    
	private static String _tokenSerial = null;
	private static String _message = null;

	/**
	 * Overwrites the static person code, so the most recently constructed instance sets the code
	 * for all of them.
	 */
	public SignatureCardAccessorCallback(String userPersonCode) {
		_userPersonCode = userPersonCode;
	}


	@Override
	public char[] getCardPIN(String tokenSerial, String tokenLabel, long sessionId, X509Certificate cert, boolean isRetry) {
		EnterPinDialog pinDialog;
		try {
			// The label picks the PIN kind, and PIN2 is checked first: "Signature PIN2" gives
			// PIN2, "Auth PIN 1" gives PIN1, and any other label gives plain PIN.
			String pinType = "PIN";
			if (tokenLabel.toUpperCase().indexOf("PIN 2") >=0 || tokenLabel.toUpperCase().indexOf("PIN2") >= 0) 
				pinType = "PIN2";
			else if (tokenLabel.toUpperCase().indexOf("PIN 1") >= 0 || tokenLabel.toUpperCase().indexOf("PIN1") >= 0)
				pinType = "PIN1";
			
			// Previously entered PIN was wrong
			if (isRetry) {
				// On a retry this only clears the cached state and returns null, without
				// prompting, so the next non-retry call shows the dialog again.
				if (pinType.equals("PIN2")) {
					_pin2 = null;
					_pinDialogWasShown2 = false;
					_isWaitingOnPinInput2 = false;
					_isPinEntryCanceled2 = false;
					_message = "Ievadītais PIN2 kods nav pareizs!";
                	System.err.println("Incorrect PIN2!");
                    return (null);
				}
				
				_pin = null;
				_pinDialogWasShown = false;
				_isWaitingOnPinInput = false;
				_isPinEntryCanceled = false;
				_message = "Ievadītais " + pinType + " kods nav pareizs!";
                System.err.println("Incorrect " + pinType + "!");
                return (null);
			}
			
			if (pinType.equals("PIN2")) {
				// Once the dialog has been shown, the cached PIN is reused without prompting, and
				// null is returned if that entry was cancelled.
				if (_pinDialogWasShown2) {
					if (_pin2 == null) {
						return (null);
					}
					return ((char[])_pin2.getObject());
				}
				
				_isWaitingOnPinInput2 = true;
				pinDialog = new EnterPinDialog(pinType);
				pinDialog.ShowPin();
				_pinDialogWasShown2 = true;

				// An empty entry counts as a cancel, and the shown flag stays set, so later calls
				// return null until the state is reset.
				if (pinDialog.getEnteredPin().length == 0) {
					_isPinEntryCanceled2 = true;
					_isWaitingOnPinInput2 = false;
					_message = "Atcelta PIN2 koda ievade!";
					pinDialog.dispose();
					return (null);
				}
				
				// GuardedObject.getObject checks this read permission against the installed
				// SecurityManager, if there is one, before handing back the char array.
				Guard guard = new PropertyPermission("java.home", "read");

				_pin2 = new GuardedObject(pinDialog.getEnteredPin(), guard);

				pinDialog.dispose();
				pinDialog = null;
				
				_isWaitingOnPinInput2 = false;
				return ((char[])_pin2.getObject());
				
			} else {
				if (_pinDialogWasShown) {
					if (_pin == null) {
						return (null);
					}
					return ((char[])_pin.getObject());
				}
	
				_isWaitingOnPinInput = true;
				pinDialog = new EnterPinDialog(pinType);
				
				pinDialog.ShowPin();
				_pinDialogWasShown = true;
	
	
				if (pinDialog.getEnteredPin().length == 0) {
					_isPinEntryCanceled = true; 
					_isWaitingOnPinInput = false;
					_message = "Atcelta " + pinType + " koda ievade!";
	        		System.err.println("Cancel PIN. End...");
					pinDialog.dispose();
				    return (null);
				}
				
				Guard guard = new PropertyPermission("java.home", "read");

				_pin = new GuardedObject(pinDialog.getEnteredPin(), guard);

				pinDialog.dispose();
				pinDialog = null;
				
				_isWaitingOnPinInput = false;
				return ((char[])_pin.getObject());
			}
		} catch (Exception exc) {
			// If the failure happened before any PIN was stored, and not after a cancel, the shown
			// flag is cleared so the dialog can appear again.
			_isWaitingOnPinInput = false;
			_isWaitingOnPinInput2 = false;
			if (_pin == null && !_isPinEntryCanceled)
				_pinDialogWasShown = false;
			if (_pin2 == null && !_isPinEntryCanceled2)
				_pinDialogWasShown2 = false;
			
			System.err.println("getCardPIN exception " + exc.getMessage());
			return (null);
		}
	}

	@Override
	public CertificateEntry selectDocumentSigningCertificate(CertificateEntry[] certEntryList) {
		_message = null;
		try {
			if (certEntryList == null || certEntryList.length <= 0) {
				return (null);
			}
			if (_isValidatePersonCode) {
				// The holder's person code is taken from the subject's serial number attribute
				String patternStr = "\\s*(SERIALNUMBER|OID.2.5.4.5|Serial Number)(?:\\s*=\\s*)([^,]*)";
				Pattern pattern = Pattern.compile(patternStr);
	
				for (CertificateEntry certEntry : certEntryList) {
					String cardPersonCode = "";
					Matcher matcher = pattern.matcher(certEntry.getCertificate().getSubjectDN().getName());
					// If several serial attributes are present, the last one wins. Spaces and
					// hyphens are removed, so "123456-12345" becomes "12345612345".
					while (matcher.find()) {
						if (matcher.group(1).equals("Serial Number") 
								|| matcher.group(1).equals("SERIALNUMBER")
								|| matcher.group(1).equals("OID.2.5.4.5")) {
							cardPersonCode = matcher.group(2).trim();
							cardPersonCode = cardPersonCode.replaceAll(" ", "").replaceAll("-", "");
						}
					}
					// This is a substring test on the normalised codes, and a null user code
					// throws and is caught as null. A mismatch sets the message, but a later
					// matching entry clears it.
					if (cardPersonCode.contains(_userPersonCode.replaceAll(" ", "").replaceAll("-", ""))) {
						_message = null;
						_tokenSerial = certEntry.getTokenSerial();
						return certEntry;
					} else {
						_message = "Lietotāja un e-paraksta kartiņas turētāja personas kodi atšķiras!";
					}
				}
			} else {
				// With validation off, the first entry is taken and no token serial is remembered.
				return (certEntryList[0]);
			}
		} catch (Exception exc) {
			System.err.println("selectDocumentSigningCertificate exception " + exc.getMessage());
			return (null);
		}
		
		return (null);
	}

	@Override
	public CertificateEntry selectClientAuthenticationCertificate(CertificateEntry[] certEntryList) {
		try {
			for (CertificateEntry certEntry : certEntryList) {
				// Matches the token remembered by the signing selection. If none was selected, the
				// serial is null and nothing matches.
				if (certEntry.getTokenSerial().equals(_tokenSerial)) {
					return (certEntry);
				}
			}
		} catch (Exception exc) {
			System.err.println("selectClientAuthenticationCertificate exception " + exc.getMessage());
			return (null);
		}
		return (null);
	}


	@Override
	public boolean getIsWaitingOnPinInput() {
		// Reports true only after a dialog has been shown and its input flag is still set.
		return ((_pinDialogWasShown && _isWaitingOnPinInput) || (_pinDialogWasShown2 && _isWaitingOnPinInput2));
	}

	public boolean getIsPinEntryCanceled() {
		return ((_pinDialogWasShown && !_isWaitingOnPinInput && _isPinEntryCanceled)
				|| (_pinDialogWasShown2 && !_isWaitingOnPinInput2 && _isPinEntryCanceled2));
	}

	/**
	 * Clears both PIN caches so that the next getCardPIN call prompts again.
	 */
	public void enablePinDialog() {
		_pin = null;
		_pinDialogWasShown = false;
		_isWaitingOnPinInput = false;
		_isPinEntryCanceled = false;

		_pin2 = null;
		_pinDialogWasShown2 = false;
		_isWaitingOnPinInput2 = false;
		_isPinEntryCanceled2 = false;
	}

	/**
	 * The message is returned once and then cleared.
	 */
	public String getMessage() {
		String message = _message;
		_message = null;
		return (message);
	}
}
