// Stand-in for the platform's resource manager: returns the given text, with any arguments put in.
package kd.bos.dataentity.resource;

public class ResManager {
    /**
     * resourceId and systemType are ignored here; the platform uses them to find the text in the
     * user's language.
     */
    public static String loadKDString(String text, String resourceId, String systemType, Object... args) {
        return args == null || args.length == 0 ? text : String.format(text, args);
    }
}
