package renretia.util;

public final class StringUtils {

    private StringUtils() {
    }

    public static String quote(String value) {
        return "\"" + value + "\"";
    }

    /**
     * Strips one pair of surrounding double quotes; other values are returned as they are.
     */
    public static String unQuote(String value) {
        // The length check keeps a lone " from passing both tests and making substring(1, 0)
        // throw.
        if (value != null && value.length() >= 2 && value.startsWith("\"") && value.endsWith("\"")) {
            return value.substring(1, value.length() - 1);
        }
        return value;
    }
}
