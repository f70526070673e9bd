package kd.bos.dataentity.resource;

/**
 * Stand-in for the Kingdee Cosmic platform's ResManager: multi-language texts. Only the Chinese text
 * is held, so the text passed in is the text given back.
 */
public class ResManager {

    public static String loadKDString(String text, String resourceId, String project, Object... args) {
        return text;
    }
}
