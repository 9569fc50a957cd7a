/*
 * Signs an EDOC container from the command line. The arguments are the container path, a numeric
 * signature level and a person code. The code opens the container, signs it through SignEdoc and
 * saves it back over the same path. It writes one status XML document to the path plus ".result"
 * for the calling process to read. Any failure after that file is opened becomes failure XML
 * rather than a missing result.
 */
package lv.valderia.pasts.edoc.KAVIS.signer;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;

import lv.pasts.eme.edoc.EDOC;
import lv.pasts.eme.edoc.EDOCBuilder;
import lv.pasts.eme.edoc.EDOCException;
import lv.valderia.pasts.edoc.KAVIS.Log;
import lv.valderia.pasts.edoc.KAVIS.SignEdoc;

public class Main {
    private static int signatureLevel;
    private static String personCode;

    public static void main(String[] args) {
        if (args != null && args.length > 0) {
            try {
                Log.LogDebug("Sign process start...");

                try {
                    // Removes the previous result so the caller cannot read a stale status. If the
                    // delete fails, it is only logged and the run goes on.
                    new File(args[0] + ".result").delete();
                }

                catch (Exception ex) {
                    Log.LogDebug("Unable to delete old result file...");
                }

                Log.LogDebug("Creating result file...");

                // The result file is opened before the arguments are parsed. A missing or
                // non-numeric args[1], or a missing args[2], then throws inside the inner try and
                // is reported as error XML.
                BufferedWriter out = new BufferedWriter(
                        new OutputStreamWriter(new FileOutputStream(args[0] + ".result"), StandardCharsets.UTF_8));

                File edocFile = new File(args[0]);

                try {
                    signatureLevel = Integer.parseInt(args[1]);
                    personCode = args[2];

                    Log.LogDebug("Build sign class...");

                    SignEdoc signEdoc = new SignEdoc(signatureLevel, true, personCode);

                    Log.LogDebug("Sign class created.");

                    Log.LogDebug("Open EDOC...");

                    EDOC edoc = EDOCBuilder.openEDOC(edocFile, null);

                    Log.LogDebug("Sign EDOC...");

                    // Signing problems show up through getError() rather than as exceptions. The
                    // container is saved and closed before that check, so it is written back even
                    // when an error is recorded.
                    edoc = signEdoc.Sign(edoc);

                    Log.LogDebug("Save EDOC...");

                    edoc.saveTo(edocFile);

                    edoc.close();

                    // A null error means success, reported as result "success" with code "OK".
                    // Otherwise the error text and SignEdoc's own error code are passed on.
                    if (signEdoc.getError() == null) {
                        Log.LogDebug("EDOC signed.");

                        out.write(SignEdoc.getStatusXML(true, "success", "OK"));
                    }

                    else {
                        Log.LogDebug(signEdoc.getError());

                        out.write(SignEdoc.getStatusXML(false, signEdoc.getError(), signEdoc.getErrorCode()));
                    }
                }

                catch (EDOCException e) {
                    Log.LogError(e.toString());
                    Log.LogDebug("Writing EDOC Exception to result file...");

                    String statusXml = SignEdoc.getStatusXML(false, e.toString(), "ERROR");

                    Log.LogDebug(statusXml);

                    out.write(statusXml);
                }

                catch (Exception ex) {
                    Log.LogError(ex.toString());
                    Log.LogDebug("Writing Exception to result file...");

                    String statusXml = SignEdoc.getStatusXML(false, ex.toString(), "ERROR");

                    Log.LogDebug(statusXml);

                    out.write(statusXml);
                }

                out.flush();
                out.close();

                Log.LogDebug("Sign process exit...");

                // The exit code is 0 whenever a result file was written, including for signing
                // failures. The caller must read the XML to learn the outcome.
                System.exit(0);
            }

            catch (Exception e) {
                Log.LogError("Error: " + e.toString());

                // Exit code 1 only when the result file itself could not be created or written.
                System.exit(1);
            }
        }

        else {
            // With no arguments, no result file is created and the process ends with status 0.
            Log.LogDebug("Invalid arguments!");
        }
    }

}
