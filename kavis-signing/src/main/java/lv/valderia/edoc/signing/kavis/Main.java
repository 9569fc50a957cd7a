package lv.valderia.edoc.signing.kavis;

import java.util.HashMap;
import java.util.Scanner;

import lv.pasts.eme.client.Installer;

/**
 * Main application class, which could be launched from command line, allowing to
 * process signature creating commands. It mainly waits on input reader stream,
 * processes input and directs output (whatever it means) to output stream
 *
 */
public class Main {

    /**
     * CommonSigner instance used to create signatures
     */
    private static CommonSigner _documentSigner = null;
    /**
     * Hash map to map guid and accumulated parts of Signable
     */
    private static HashMap<String, String> signableChunksByGuid = new HashMap<>();
    /**
     * Prefix used to identify main results
     */
    public static final String RESPONSE_PREFIX = ">>>";

    public static void main(String[] args) {
        Scanner inputScanner = new Scanner(System.in);
        // Line-based protocol: one command per stdin line, handled until input ends or "quit".
        while (inputScanner.hasNextLine()) {
            try {
                String input = inputScanner.nextLine();
                if (input == null || input.trim().isEmpty()) {
                    continue;
                }
                // Tokens are split on single spaces, so a leading or doubled space produces empty
                // tokens. A leading space makes the command name empty and hits the default
                // branch.
                String[] arguments = input.split(" ");
                if (arguments == null || arguments.length == 0) {
                    WriteMessageToOutAndErr("Jāpadod vismaz metodes nosaukums");
                    continue;
                }
                switch (arguments[0]) {
                    case "verifySignPreconditions":
                        // A missing argument throws an index exception, answered by the outer
                        // catch with the default error.
                        String personCode = arguments[1];
                        if (personCode == null || personCode.trim().isEmpty()) {
                            throw new IllegalArgumentException("Person code missing");
                        }
                        // The library is deployed only before the first signer. Each call replaces
                        // the signer and its key accessor, but the shared last message stays.
                        if (_documentSigner == null) {
                            Installer.deployPKCS11Library(); //perform installation of PKCS11 library if needed
                        }
                        _documentSigner = new CommonSigner(personCode);
                        _documentSigner.prepareForSigning();
                        if (_documentSigner != null && _documentSigner.isPrepared()) {
                            WriteMessageToOut("ok");
                        } else {
                            // Prints the stored message, which already carries ERROR_PREFIX.
                            System.out.println(_documentSigner.getMessage());
                        }
                        break;
                    case "getSignCertificate":
                        if (_documentSigner == null) {
                            throw new IllegalStateException();
                        }
                        // Response format is ">>>#<algorithm>#<Base64 certificate>".
                        WriteMessageToOut("#" + _documentSigner.getSignatureMethodAlgorithm() + "#" + _documentSigner.getSignCertificate());
                        break;
                    case "getSignatureValue":
                        if (_documentSigner == null) {
                            throw new IllegalStateException();
                        }
                        try {
                            String signable = arguments[1];
                            // An argument shorter than 16 characters is taken as the algorithm
                            // name. A longer one is a 15-character key at index 0-14, then one
                            // ignored character, then the algorithm from index 16. Example:
                            // "0123456789abcde_" (16 chars) appends this chunk and answers ok.
                            // "0123456789abcde_SHA-256" appends, then signs everything collected
                            // under "0123456789abcde".
                            if (arguments[2] == null || arguments[2].length() == 0) {
                                System.out.println(CommonSigner.ERROR_PREFIX);
                                System.err.println("getSignatureValue: missing argument 2");
                            } else if (arguments[2].length() < 16) { //not enough length for GUID
                                String signatureMethodAlgorithm = arguments[2]; //signature method algorithm
                                String signatureValue = _documentSigner.getSignatureValue(signable, signatureMethodAlgorithm);
                                WriteMessageToOut(signatureValue);
                            } else {
                                String signableGUID = arguments[2].substring(0, 15);
                                String signableAll = signableChunksByGuid.get(signableGUID);
                                if (signableAll == null) {
                                    signableAll = "";
                                }
                                // Chunks are joined as Base64 text before decoding, so they may be
                                // split at any character.
                                signableAll = signableAll.concat(signable); //signable could be the part of complete signable
                                // The entry is removed once its text is signed, so a reused key
                                // starts a new text.
                                signableChunksByGuid.put(signableGUID, signableAll);
                                if (arguments[2].length() > 16) {
                                    signableChunksByGuid.remove(signableGUID);
                                    String signatureMethodAlgorithm = arguments[2].substring(16); //signature method algorithm
                                    String signatureValue = _documentSigner.getSignatureValue(signableAll, signatureMethodAlgorithm);
                                    WriteMessageToOut(signatureValue);
                                } else {
                                    WriteMessageToOut("ok");
                                }
                            }
                        } catch (Exception exc) {
                            // Errors here, including a missing argument, are answered with the
                            // prefix and the exception text instead of the default error.
                            System.out.println(CommonSigner.ERROR_PREFIX + exc.getMessage());
                        }
                        break;
                    case "getTimestamp":
                        if (_documentSigner == null) {
                            throw new IllegalStateException();
                        }
                        WriteMessageToOut(_documentSigner.getTimestamp(arguments[1]));
                        break;
                    case "quit":
                        System.exit(0);
                        break;
                    default:
                        WriteMessageToOutAndErr("Nepareizs metodes nosaukums...");
                }
            } catch (Exception exc) {
                System.out.println(CommonSigner.ERROR_PREFIX + CommonSigner.DEFAULT_ERROR_MESSAGE);
                System.err.println(exc.getMessage());
            }
        }
    }

    /**
     * Write input string into default output stream, attaching application
     * prefix to identify this. Only output stream will be used
     */
    public static void WriteMessageToOut(String message) {
        // Failed calls already printed an ERROR_PREFIX line, so null, empty or "null" results add
        // no ">>>" line.
        if (message == null || message.isEmpty() || message.equals("null")) {
            return;
        }
        System.out.println(RESPONSE_PREFIX + message);
    }

    /**
     * Writes message to the error stream and, with the error prefix attached,
     * to the output stream
     */
    public static void WriteMessageToOutAndErr(String message) {
        // Stderr always gets the message. Stdout gets it only when there is text.
        System.err.println(message);
        if (message == null || message.isEmpty() || message.equals("null")) {
            return;
        }
        System.out.println(CommonSigner.ERROR_PREFIX + message);
    }
}
