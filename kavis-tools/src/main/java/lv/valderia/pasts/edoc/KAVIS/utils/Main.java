/*
 * Reads the person codes from the document-signing certificates on a smart card. It writes them as
 * a status XML document to the temporary directory argument followed directly by "utils.result".
 * Only method 0 does work: it lists the certificates through CardAccessor and pulls the
 * serial-number attribute from each subject. Each code is then wrapped in a personCode element.
 * Main also serves as the CardAccessorCallback, and every callback declines interaction (no card
 * prompt, empty PIN, no selection), so the lookup runs without user input. The exit code is 0 once
 * the result file is closed and 1 if it cannot be created or written.
 */
package lv.valderia.pasts.edoc.KAVIS.utils;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.security.KeyStoreException;
import java.security.cert.X509Certificate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lv.pasts.eme.security.CertificateEntry;
import lv.pasts.eme.smartcard.CardAccessor;
import lv.pasts.eme.smartcard.CardAccessorCallback;
import lv.valderia.pasts.edoc.KAVIS.Log;

public class Main implements CardAccessorCallback {
    private static int method;
    private static String tmpDir;

    /**
     * getStatusXML replaces the bracketed placeholders and stores the replaced text back into this
     * field.
     */
    private static String statusXML = "<result><code>[code]</code><method>[method]</method><result>[result]</result>" +
        "<errorCode>[errorCode]</errorCode></result>";

    public static void main(String[] args) {
        try {
            tmpDir = args[0];
            method = Integer.parseInt(args[1]);
        }

        catch (Exception e) {
            System.out.println("Call Paremetrs:");
            System.out.println("0=Temporary directory");
            System.out.println("1=Method");
        }

        try {
            Log.LogDebug("Creating result file...");

            // tmpDir is concatenated without a separator, so it must end with one: "/tmp/" gives
            // "/tmp/utils.result".
            FileWriter fstream = new FileWriter(tmpDir + "utils.result");
            BufferedWriter out = new BufferedWriter(fstream);

            if (method == 0) {
                try {
                    Log.LogDebug("Getting certificates...");

                    Main callback = new Main();

                    CardAccessor cardAccessor = CardAccessor.getInstance(callback);

                    // Matches the serial number attribute (person code) in the certificate subject
                    final String patternStr = "\\s*(SERIALNUMBER|OID.2.5.4.5|Serial Number)(?:\\s*=\\s*)([^,]*)";
                    // Group 1 is the attribute name and group 2 its value up to the next comma or
                    // the end of the subject string.
                    final Pattern pattern = Pattern.compile(patternStr);
                    final String template = "<personCode>[personCode]</personCode>";

                    String result = "";

                    boolean found = false;

                    // Every matching attribute of every certificate appends its own personCode
                    // element, so several certificates give several elements and duplicates are
                    // kept.
                    for (CertificateEntry certEntry: cardAccessor.getDocumentSigningCertificateEntries()) {
                        Log.LogDebug("Certificate: " + certEntry.getCertificate().getSubjectDN());

                        String foundCode = "";
                        Matcher matcher = pattern.matcher(certEntry.getCertificate().getSubjectX500Principal().toString());

                        while (matcher.find()) {
                            if (matcher.group(1).equals("Serial Number") || matcher.group(1).equals("SERIALNUMBER") ||
                                matcher.group(1).equals("OID.2.5.4.5")) {

                                // Trims the value and then removes all spaces and hyphens, so a
                                // value of "12 34-56" becomes "123456".
                                foundCode = matcher.group(2).trim();
                                foundCode = foundCode.replaceAll(" ", "").replaceAll("-", "");

                                // found stays false if no certificate yields a code; the status is
                                // then code 1 with an empty result.
                                found = true;

                                result = result + template.replace("[personCode]", foundCode);

                                Log.LogDebug("Person code: " + foundCode);
                            }
                        }
                    }

                    Log.LogDebug("Certificates processed");
                    Log.LogDebug("Writing result...");

                    out.write(getStatusXML(found, result, ""));

                    Log.LogDebug("Result processed!");
                }

                catch (KeyStoreException ke) {
                    Log.LogDebug("Method 0 key store exception");

                    try {
                        Log.LogDebug("Writing result...");

                        Log.LogDebug(getStatusXML(false, ke.getMessage(), "KeyStoreException"));

                        out.write(getStatusXML(false, ke.getMessage(), "KeyStoreException"));

                        Log.LogDebug("Result processed!");
                    }

                    catch (IOException ex) {
                        Log.LogDebug("Writing error!");
                    }
                }

                catch (Exception e) {
                    Log.LogDebug("Method 0 exception");

                    try {
                        Log.LogDebug("Writing result...");

                        // Uses toString() when the message is null, so the result always names the
                        // exception; the error code is left empty.
                        out.write(getStatusXML(false, e.getMessage() != null ? e.getMessage() : e.toString(), ""));

                        Log.LogDebug("Result processed!");
                    }

                    catch (IOException ex) {
                        Log.LogDebug("Writing error!");
                    }
                }
            }

            else {
                // For any other method the usage goes to stdout, and the result file is closed
                // with nothing written to it.
                System.out.println("Methods:");
                System.out.println("0-Get signing certificates person codes.");
            }

            Log.LogDebug("Closing result file...");

            out.flush();
            out.close();
            fstream.close();

            System.exit(0);
        }

        catch (IOException e) {
            Log.LogDebug("Create result file error...");

            System.exit(1);
        }
    }

    /**
     * Sets code 0 for success and 1 for failure, then inserts the method number, result and error
     * code as given. For example, method 0 with (true, "<personCode>123456</personCode>", "")
     * yields
     * <result><code>0</code><method>0</method><result><personCode>123456</personCode></result><errorCode></errorCode></result>.
     */
    private static String getStatusXML(boolean isOK, String result, String errorCode) {
        if (isOK) {
            statusXML = statusXML.replace("[code]", "0");
        }

        else {
            statusXML = statusXML.replace("[code]", "1");
        }

        statusXML = statusXML.replace("[method]", "" + method);

        statusXML = statusXML.replace("[result]", result);

        statusXML = statusXML.replace("[errorCode]", errorCode);

        return statusXML;
    }

    @Override
    public boolean insertCard() {
        Log.LogDebug("insertCard...");
        return false;
    }


    @Override
    public char[] getCardPIN(String tokenSerial, String tokenLabel, long sessionId, X509Certificate cert, boolean isRetry) {
        Log.LogDebug("getCardPIN...");
        return new char[0];
    }


    @Override
    public CertificateEntry selectDocumentSigningCertificate(CertificateEntry[] certificates) {
        Log.LogDebug("selectDocumentSigningCertificate...");
        return null;
    }


    @Override
    public CertificateEntry selectClientAuthenticationCertificate(CertificateEntry[] certificates) {
        Log.LogDebug("selectClientAuthenticationCertificate...");
        return null;
    }

}
