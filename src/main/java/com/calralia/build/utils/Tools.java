package com.calralia.build.utils;

/**
 * General helpers shared by the build tools.
 */
public final class Tools {

    private Tools() {}

    /**
     * Joins the values' string forms with the separator between them.
     */
    public static String join(String separator, Object... values) {
        StringBuilder joined = new StringBuilder();
        for (int i = 0; i < values.length; i++) {
            if (i > 0) {
                joined.append(separator);
            }
            joined.append(values[i]);
        }
        return joined.toString();
    }
}
