package com.garvador;

/**
 * Helpers for arrays of "Title;URL" style entries.
 */
public class StringArrayUtils {

    /**
     * The text before the first separator of each entry (the whole entry when it has none), in
     * the same order. The separator is plain text, not a pattern.
     */
    public static String[] extractTitles(String[] entries, String separator) {
        String[] titles = new String[entries.length];
        for (int i = 0; i < entries.length; i++) {
            int end = entries[i].indexOf(separator);
            titles[i] = end < 0 ? entries[i] : entries[i].substring(0, end);
        }
        return titles;
    }
}
