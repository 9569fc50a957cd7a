/*
 * Command-line entry with the same arguments and result file as Main, but signing in the EDOC
 * format only. PrepareEdocs packs each subdirectory of "<workdir>/edocs" into a container and
 * opens any plain files there, and everything is signed in one SignEdoc.SignBatch call. Only an
 * EDOCException is turned into a failure status; any other exception reaches the outer catch,
 * which prints it and exits with 1, skipping the status write and the cleanup.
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

public class MainOld {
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
    public static void main(String[] args) throws IOException {
        // With no arguments nothing happens and no result file is written.
        if (args != null && args.length > 0){
	    	
	        try{
				BasicConfigurator.configure();
		
				System.out.println("Working Directory = " + System.getProperty("user.dir"));
				tmpDir = args[0];
	
				// A trailing separator is added because edocDir and the result path are
				// concatenated from tmpDir.
				if (!tmpDir.endsWith(File.separator)) tmpDir=tmpDir + File.separator;
				
				Log.LogDebug("tmpDir:" +tmpDir);
				
				edocDir = tmpDir + "edocs" + File.separator;
				
				Log.LogDebug("edocDir:" +edocDir);
				
				signatureLevel = Integer.parseInt(args[1]);
		
				personCode = args[2];
				
				if(args.length > 3){
					// Only the value 1 enables person code validation.
					isValidatePersonCode = Integer.parseInt(args[3])==1;
				}else{
					isValidatePersonCode = false;
				}
	
		        try{
			    	// Removing a previous result is best effort; a missing file is no error.
			    	new File(tmpDir + "edoc.result").delete();
		    	 }
		    	 catch(Exception e){
		    		
		    	 }
		        
		        EdocBuilder edocBuilder = new EdocBuilder(edocDir);
		    	
		    	BufferedWriter out = new BufferedWriter(new OutputStreamWriter( new FileOutputStream(tmpDir + "edoc.result"),StandardCharsets.UTF_8)); 
		    	 		    	 
		    	SignEdoc signEdoc = new SignEdoc(signatureLevel, isValidatePersonCode, personCode, tmpDir); 
		    	 try
		    	 {	    	    
		    		 Log.LogDebug("Start creating edocs...");		    		  
		    		 // Slots of directories that failed to pack stay null and are passed to
		    		 // SignBatch as they are.
		    		 EDOC[] edocs = edocBuilder.PrepareEdocs();
		    		 
		    		 Log.LogDebug("Start to sign...");
		    		 signEdoc.SignBatch(edocs);
		    		 Log.LogDebug("Sign complete!");
		    		 // SignEdoc records signing errors itself instead of throwing, so its error
		    		 // state decides the status written.
		    		 if (signEdoc.getError() == null) 
		    			 out.write(SignEdoc.getStatusXML(true, "success", "OK"));
		    		 else {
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
		    		 // The reason code of the exception selects the error code name; unlisted
		    		 // codes give "ERROR".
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
		    	 
		    	 
		    	 // Flushed and closed before cleanup, so the status survives a failed deletion.
		    	 out.flush();
		    	 out.close();
		    	 Log.LogDebug("Start Runtime GC..."); 		    	 
		    	 Runtime.getRuntime().gc();
				 Log.LogDebug("GC completed!");	    
				 try
				 {
					Log.LogDebug("Deleting dir : Name=" + edocDir);
					// Only edocs is removed here, because PrepareEdocs moves no files into edocs1.
					EdocBuilder.deleteDirectory(new File(edocDir));
				 } 
				 catch (Exception e) {
					Log.LogError("Deleting dir : Name=" + tmpDir + " Error=" + e.getMessage());
				 }	 
		    
				 // 0 is returned even when the status reports a failure.
				 System.exit(0);
						
		    }
	        catch(Exception e){	    	
		    	 // Reached on bad arguments or any exception other than EDOCException during
		    	 // signing.
		    	 e.printStackTrace();
		    	 Log.LogError("Error: " + e.toString());
		    	 System.exit(1);
		    }
        }
    }
}
