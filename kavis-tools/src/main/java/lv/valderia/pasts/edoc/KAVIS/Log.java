package lv.valderia.pasts.edoc.KAVIS;

import org.apache.log4j.Logger;

public class Log {
	private static Logger logger;
	
	private static Logger getLogger(){
		if(logger != null){
			return logger;
		}
		// All output goes to the log4j logger "lv.valderia", so its configuration decides what is
		// written.
		logger = Logger.getLogger("lv.valderia");
		return logger;
	}
	
	
	public static void LogDebug(String message) {
		getLogger().debug(message);
	}

	public static void LogError(String message) {
		getLogger().error(message);
	}
	
	public static void LogError(Throwable err) {
		getLogger().error("Kļūda", err);
	}
}
