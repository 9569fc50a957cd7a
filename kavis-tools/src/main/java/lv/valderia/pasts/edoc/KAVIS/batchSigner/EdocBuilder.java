/*
 * Turns the subdirectories of one working directory into signable containers and lists the
 * containers found there. CreateEdocs and PrepareEdocs build the EDOC format, and PrepareEdocs2
 * builds eDoc 2 and moves plain files that are not eDoc 2 into the sibling "edocs1" directory.
 * GetEdocFiles and GetEdocs1 read back what PrepareEdocs2 left, so it must run before them. The
 * only shared state is _edocsDir; deleteDirectory is a static helper that callers use to clear the
 * directories afterwards.
 */
package lv.valderia.pasts.edoc.KAVIS.batchSigner;

import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import lv.galrolia.edoc.EDoc2;
import lv.galrolia.edoc.EDoc2Builder;
import lv.pasts.eme.edoc.EDOC;
import lv.pasts.eme.edoc.EDOCBuilder;
import lv.pasts.eme.edoc.EDOCSource;
import lv.valderia.pasts.edoc.KAVIS.Log;

/**
 * Builds containers from the subdirectories of _edocsDir and lists the .edoc files found there.
 * _edocsDir must end with a file separator, because some paths are built by string concatenation.
 */
public class EdocBuilder {

	// ===================== Fields ======================================================
	private String _edocsDir;
	 

	// ===================== Program ======================================================
	public EdocBuilder(String edocsDir){
		_edocsDir = edocsDir;
	}

	/**
	 * Depth-first removal: contents go before the directory itself, because File.delete fails on a
	 * non-empty directory. Only the result of the final delete is returned, and failures of inner
	 * deletes are ignored.
	 */
	public static boolean deleteDirectory(File path) {
		Log.LogDebug("deleteDirectory " + path.getPath());
	    if( path.exists() ) {
	      File[] files = path.listFiles();
	      // The null check covers a plain file or an unreadable directory, which is then deleted
	      // directly by the last line.
	      for(int i=0; files != null && i<files.length; i++) {
	         if(files[i].isDirectory()) {
	           deleteDirectory(files[i]);
	         }
	         else {
	           files[i].delete();
	         }
	      }
	    }
	    return( path.delete() );
	}
	
	/**
	 * Case-insensitive, so "A.EDOC" and "a.edoc" both match.
	 */
	private boolean isEdocExtension(String fileName){
		return fileName.toLowerCase().endsWith(".edoc");
	}
	
	/**
	 * One EDOCSource per subdirectory, named after the directory with no extension, holding every
	 * entry of it; nothing is saved to disk. A directory that fails leaves a null slot in the
	 * result.
	 */
	public EDOCSource[] CreateEdocs() throws Exception {
		EDOCSource[] result;
		EDOCSource source;
		File edocDir;
		String localDir;
		String edocFileName;
		
		File dir = new File(_edocsDir);
		
		
		FilenameFilter ff = new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                return new File(dir, name).isDirectory();
            }
        };		
        
		// The filter keeps subdirectories only. A null array means _edocsDir could not be listed as
		// a directory.
		String[] dirs = dir.list(ff);
		
		if (dirs==null) {
			Log.LogError(_edocsDir + "is not a directory.");
			throw new Exception(_edocsDir + "is not a directory.");
		}		
		else {
			result = new EDOCSource[dirs.length];
			
			int i = 0;
			for (String d: dirs) {
				// Relies on _edocsDir ending with a separator; for example "/w/edocs/" and "x"
				// give "/w/edocs/x/".
				localDir = _edocsDir + d + File.separator;
				Log.LogDebug("Creating edoc : Directory=" + localDir);
				edocDir = new File(localDir);
				edocFileName = d;
				
				try
				{
					// Nested subdirectories are listed too and passed to addFile like plain files.
					File[] dataFiles = edocDir.listFiles();
					Log.LogDebug("Creating edoc : " +dataFiles.length + " files to add...");
					Log.LogDebug("Creating edoc : Name=" + edocFileName);
					source = new EDOCSource(edocFileName);
					for (File f : dataFiles ) {
						source.addFile(f);
					}
					
					result[i] = source;
					Log.LogDebug("Creating edoc : " + edocFileName + " created!");
				} 
				catch (Exception e) {
					Log.LogError("Creating edoc : " + edocFileName + " Error=" + e.getMessage());
				}

				edocDir = null;
				// The index advances even after a failure, so result slots stay aligned with dirs.
				i++;
			}
		}
		dir = null;
		return result;
	}

	/**
	 * Opens every .edoc file directly in _edocsDir; the first file that fails to open throws and
	 * the rest are not opened.
	 */
	public EDOC[] GetEdocs() throws Exception {
		EDOC[] result;
		File dir = new File(_edocsDir);
				
		FilenameFilter ff = new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                return name.toLowerCase().endsWith(".edoc");
            }
        };		
        
		File[] edocFiles = dir.listFiles(ff);
		
		if (edocFiles==null) {
			Log.LogError(_edocsDir + "is not a directory.");
			throw new Exception(_edocsDir + "is not a directory.");
		}		
		else{
			result = new EDOC[edocFiles.length];
			
			int i = 0;
			for (File f: edocFiles) {
				Log.LogDebug("GetEdocs: " + f.getCanonicalPath());
				
				result[i] = EDOCBuilder.openEDOC(f, null);
				i++;
			}
		}
		
		return result;
	}
	
	/**
	 * Unlike GetEdocs, a directory that cannot be listed returns null instead of throwing, while
	 * an empty directory returns an empty array; getEdoc1Dir creates edocs1 if it is missing.
	 */
	public EDOC[] GetEdocs1() throws Exception {
		File dir = getEdoc1Dir();
				
		FilenameFilter ff = new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                return name.toLowerCase().endsWith(".edoc");
            }
        };		
        
		File[] edocFiles = dir.listFiles(ff);
		
		if (edocFiles==null) {
			return null;
		}		
		else{
			EDOC[] result = new EDOC[edocFiles.length];
			
			int i = 0;
			for (File f: edocFiles) {
				Log.LogDebug("GetEdocs1: " + f.getCanonicalPath());
				
				result[i] = EDOCBuilder.openEDOC(f, null);
				i++;
			}
			
			return result;
		}
		
	}
	
	/**
	 * An empty directory yields an empty array. The exception is thrown only when _edocsDir cannot
	 * be listed.
	 */
	public File[] GetEdocFiles() throws Exception {
		File dir = new File(_edocsDir);
				
		FilenameFilter ff = new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                return name.toLowerCase().endsWith(".edoc");
            }
        };		
        
		File[] edocs = dir.listFiles(ff);
		
		if (edocs == null) {
			Log.LogError(_edocsDir + " does not contain edocs.");
			throw new Exception(_edocsDir + " does not contain edocs.");
		}
		else {
			
			return edocs;
		}
	}
	
	
	/**
	 * Each subdirectory is packed into "<name>.edoc" saved in _edocsDir, and plain files are opened
	 * as existing containers. The array has one slot per entry, and a failed directory leaves
	 * null. The saved files are not revisited, because the listing was taken beforehand.
	 */
	public EDOC[] PrepareEdocs() throws Exception {
		EDOC[] result;
		EDOC edoc;
		File edocDir;
		String edocFileName;
		
		File dir = new File(_edocsDir);
		File[] entries = dir.listFiles();
		
		if (entries==null) {
			Log.LogError(_edocsDir + "is not a directory.");
			throw new Exception(_edocsDir + "is not a directory.");
		}		
		else {
			// Sized by all entries, directories and plain files alike, so each entry keeps its own
			// slot.
			result = new EDOC[entries.length];
			
			int i = 0;
			for (File f: entries) {
				// Subdirectories are packed and saved; any other entry is opened as a container
				// whatever its extension, and a failure there throws out of the method.
				if (f.isDirectory()){
					Log.LogDebug("Creating edoc : Directory=" + f.getCanonicalPath());
					edocDir = new File(f.getCanonicalPath());
					edocFileName = f.getName() + ".edoc";
					
					try
					{
						File[] dataFiles = edocDir.listFiles();
						Log.LogDebug("Creating edoc : " +dataFiles.length + " files to add...");
						Log.LogDebug("Creating edoc : Name=" + edocFileName);
						
						
						edoc = EDOCBuilder.newEDOC();
						for (File dataFile : dataFiles ) {
							edoc.addFile(dataFile);
						}
						// The container is saved beside its source directory, for example "a/"
						// gives "a.edoc" in _edocsDir.
						edoc.saveTo(new File(_edocsDir, edocFileName));
						
						result[i] = edoc;
						Log.LogDebug("Creating edoc : " + edocFileName + " created!");
					} 
					catch (Exception e) {
						Log.LogError("Creating edoc : " + edocFileName + " Error=" + e.getMessage());
					}
					
					edocDir = null;
				}
				else
					result[i] = EDOCBuilder.openEDOC(f, null);
				
				i++;
				
			}
		}
		dir = null;
		return result;
	}
	
	/**
	 * Each subdirectory becomes "<name>.edoc" in eDoc 2 format, written into _edocsDir for
	 * GetEdocFiles to pick up. Plain files already in eDoc 2 format stay in place.
	 */
	public void PrepareEdocs2() throws Exception {
		File dir = new File(_edocsDir);
		File[] entries = dir.listFiles();
		if (entries==null) {
			Log.LogError(_edocsDir + "is not a directory.");
			throw new Exception(_edocsDir + "is not a directory.");
		}		
		else {
			for (File f: entries) {
				if (f.isDirectory()) {
					Log.LogDebug("Creating edoc : Directory=" + f.getCanonicalPath());
					File edocDir = new File(f.getCanonicalPath());
					String edocFileName = f.getName() + ".edoc";

					try {
						File[] dataFiles = edocDir.listFiles();
						Log.LogDebug("Creating edoc : " + dataFiles.length + " files to add...");
						Log.LogDebug("Creating edoc : Name=" + edocFileName);

						EDoc2 edoc = EDoc2Builder.newEDoc();
						for (File dataFile : dataFiles) {
							// probeContentType returns null when the type cannot be determined,
							// and the generic binary type is used then.
							String mimeType = Files.probeContentType(dataFile.toPath());
							if (mimeType == null) {
								mimeType = "application/octet-stream";
							}
							// try-with-resources closes each input stream once its data object has
							// been added.
							try (FileInputStream fileInputStream = new FileInputStream(dataFile)) {
								edoc.addDataObject(fileInputStream, dataFile.getName(), mimeType);
							}
						}
						edoc.writeTo(new File(_edocsDir, edocFileName));
						edoc.close();

						Log.LogDebug("Creating edoc : " + edocFileName + " created!");
					} catch (Exception e) {
						// A failed directory is only logged, and the loop goes on with the next
						// entry.
						Log.LogError("Creating edoc : " + edocFileName + " Error=" + e.getMessage());
					}
				} else {
					// Plain files that are not eDoc 2 are moved into edocs1, replacing a file of
					// the same name there; an IOException from the move is not caught here and
					// ends the method.
					if (!EDoc2Builder.isEDoc2(f, f.getName())) {
						// edoc 1.x files are moved aside to be signed separately
						Log.LogDebug(f.getName() + " is not edoc 2.0.");
						Files.move(f.toPath(), new File(getEdoc1Dir(), f.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
					}
				}
			}
		}
	}
	/**
	 * edocs1 is a sibling of _edocsDir. For example, "/work/edocs/" gives "/work/edocs1".
	 */
	private File getEdoc1Dir() throws IOException {
		// mkdir creates only the last level, so the parent of _edocsDir must already exist.
		File edoc1Dir = new File(new File(_edocsDir).getParent(), "edocs1");
		
		if (!edoc1Dir.exists()) {
			edoc1Dir.mkdir();
		}
		
		return edoc1Dir;
	}
}
