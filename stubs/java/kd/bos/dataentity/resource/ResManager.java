package kd.bos.dataentity.resource;

/**
 * Stand-in for the host platform's resource manager: the text of a resource is the one given in
 * code, as no translations are loaded.
 */
public final class ResManager {

    private ResManager() {
    }

    /**
     * @param text the text in the code's language
     * @param resourceId resource key
     * @param project resource project
     * @param args unused format arguments
     * @return the text as given
     */
    public static String loadKDString(String text, String resourceId, String project, Object... args) {
        return text;
    }
}
