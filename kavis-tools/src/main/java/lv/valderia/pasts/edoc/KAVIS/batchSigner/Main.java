/*
 * Command-line entry that signs the containers under "<workdir>/edocs" and writes one status XML
 * to "<workdir>/edoc.result". PrepareEdocs2 builds eDoc 2 containers and moves other files to
 * edocs1; the eDoc 2 files are signed first and, only if SignEdoc recorded no error, the eDoc 1
 * containers from GetEdocs1 are signed in a second batch. SignEdoc keeps the error state across
 * both batches and it is read after each one. Afterwards both working directories are deleted and
 * the process exits with 0; exit 1 is reserved for failures outside the inner handling, such as
 * bad arguments.
 */
package lv.valderia.pasts.edoc.KAVIS.batchSigner;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;

import lv.pasts.eme.edoc.EDOC;
import lv.pasts.eme.edoc.EDOCException;
import lv.valderia.pasts.edoc.KAVIS.Log;
import lv.valderia.pasts.edoc.KAVIS.SignEdoc;

import org.apache.log4j.BasicConfigurator;

public class Main
{
	/* 
	   ARG1 - working directory (contains the "edocs" directory)
	   ARG2 - signature level
	   ARG3 - person code
	   ARG4 - optional, 1 to validate the person code
	 */

	// ===================== Fields ======================================================
	private static String tmpDir;
	private static String edocDir;
	private static int signatureLevel;
	private static String personCode;
	private static boolean isValidatePersonCode;



	// ===================== Program ======================================================
	public static void main(String[] args) throws IOException
	{
		// With no arguments main returns silently and no result file is written.
		if (args != null && args.length > 0){
			
			try{
				BasicConfigurator.configure();

				System.out.println("Working Directory = " + System.getProperty("user.dir"));
				tmpDir = args[0];

				// Paths below are built by concatenation, so a trailing separator is added; for
				// example "/work" becomes "/work/" and edocDir "/work/edocs/".
				if (!tmpDir.endsWith(File.separator)) tmpDir = tmpDir + File.separator;

				Log.LogDebug("tmpDir:" + tmpDir);

				edocDir = tmpDir + "edocs" + File.separator;

				Log.LogDebug("edocDir:" + edocDir);

				// A non-numeric or missing argument goes to the outer catch and exits with 1
				// before any result file is touched.
				signatureLevel = Integer.parseInt(args[1]);

				personCode = args[2];

				if (args.length > 3) {
					// Any value other than 1 leaves validation off.
					isValidatePersonCode = Integer.parseInt(args[3]) == 1;
				} else {
					isValidatePersonCode = false;
				}

				try{
					// File.delete returns false instead of throwing when no previous result
					// exists.
					new File(tmpDir + "edoc.result").delete();
				}
				catch(Exception e){

				}

				EdocBuilder edocBuilder = new EdocBuilder(edocDir);
				BufferedWriter out = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(tmpDir + "edoc.result"), StandardCharsets.UTF_8));

				SignEdoc signEdoc = new SignEdoc(signatureLevel, isValidatePersonCode, personCode, tmpDir);
				try
				{	
					Log.LogDebug("Start creating edocs...");
					edocBuilder.PrepareEdocs2();
					File[] edocs = edocBuilder.GetEdocFiles();
					// An empty listing skips the eDoc 2 batch but still lets the eDoc 1 batch run.
					if (edocs != null && edocs.length > 0) {
						Log.LogDebug("Start to sign edocs 2.0...");
						signEdoc.SignBatch(edocs, tmpDir);
						Log.LogDebug("Edoc 2.0 sign complete.");
					}

					if (signEdoc.getError() == null) {
						EDOC[] edoc1List = edocBuilder.GetEdocs1();
						if (edoc1List != null) {
							signEdoc.SignBatch(edoc1List);
						}
					}
					// Checked again, so that an error of the eDoc 1.x batch is reported too.
					if (signEdoc.getError() == null) {
						out.write(SignEdoc.getStatusXML(true, "success", "OK"));
					} else {
						Log.LogDebug(signEdoc.getError());
						out.write(SignEdoc.getStatusXML(false, signEdoc.getError(), signEdoc.getErrorCode()));
					}
					edocs = null;
					edocBuilder = null;
					signEdoc = null;
				}
				catch(EDOCException e){
					Log.LogDebug(e.getMessage());
					String errorCode = "";		    	 		    	 
					// Maps the exception's reason code to the name written as the error code;
					// codes not listed give "ERROR".
					switch(e.getReason()){
					case -1 : errorCode = "REASON_UNKNOWN"; break;
					case 4 : errorCode = "REASON_ILLEGAL_ARGUMENT"; break;
					case 1 : errorCode = "REASON_FILE_READ"; break;
					case 2 : errorCode = "REASON_FILE_WRITE"; break;
					case 3 : errorCode = "REASON_FILE_DELETE"; break;
					case 10 : errorCode = "REASON_INVALID_STRUCTURE"; break;
					case 11 : errorCode = "REASON_SIGNATURES_EXIST"; break;
					case 12 : errorCode = "REASON_BAD_TEMPLATE"; break;
					case 13 : errorCode = "REASON_BAD_FORMAT"; break;
					case 20 : errorCode = "REASON_TIMESTAMP_REQUEST_REJECTED"; break;
					default: errorCode = "ERROR";
					}		    		 		    		     		 

					out.write(SignEdoc.getStatusXML(false, e.getMessage(), errorCode));

				}
				catch(Exception e){
					// e.g. an EDoc2Exception of the eDoc 2.0 batch: reported like the others
					Log.LogError(e.toString());
					// Any other exception is written as a failed status, so the caller always
					// finds a result file.
					out.write(SignEdoc.getStatusXML(false, e.toString(), "ERROR"));
				}


				// The result file is closed before cleanup, so it is complete even if deleting the
				// directories fails.
				out.flush();
				out.close();
				Log.LogDebug("Start Runtime GC...");
				Runtime.getRuntime().gc();
				Log.LogDebug("GC completed!");	    
				try
				{
					Log.LogDebug("Deleting dir : Name=" + edocDir);
					EdocBuilder.deleteDirectory(new File(edocDir));
					// edocs1 sits directly in tmpDir, as a sibling of edocs.
					EdocBuilder.deleteDirectory(new File(tmpDir, "edocs1"));
				} 
				catch (Exception e) {
					Log.LogError("Deleting dir : Name=" + tmpDir + " Error=" + e.getMessage());
				}

				// Exit status 0 is used for both success and failure statuses; the caller reads
				// edoc.result for the outcome.
				System.exit(0);

			}
			catch(Exception e){

				e.printStackTrace();
				Log.LogError("Error: " + e.toString());
				System.exit(1);
			}
		}
	}
}
