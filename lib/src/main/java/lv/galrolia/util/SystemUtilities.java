package lv.galrolia.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * System environment helpers.
 */
public final class SystemUtilities {

    /** "%NAME%". */
    private static final Pattern VARIABLE = Pattern.compile("%([^%]+)%");

    private SystemUtilities() {
    }

    /**
     * Replaces "%NAME%" in a path with the system property NAME or, if there is none,
     * the environment variable NAME. Unknown variables are left as they are.
     *
     * @param path path that may contain variables
     * @return the expanded path
     */
    public static String getEnvPath(String path) {
        Matcher matcher = VARIABLE.matcher(path);
        StringBuilder result = new StringBuilder();
        while (matcher.find()) {
            String name = matcher.group(1);
            String value = System.getProperty(name, System.getenv(name));
            matcher.appendReplacement(result, Matcher.quoteReplacement(value != null ? value : matcher.group()));
        }
        matcher.appendTail(result);
        return result.toString();
    }
}
