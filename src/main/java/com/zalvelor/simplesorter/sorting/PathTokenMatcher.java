/*
 * Decides whether a lowercased path, with hyphens turned into underscores, contains a token as a
 * whole segment; a trailing or leading separator on the token asks for prefix or suffix matching
 * instead.
 */
package com.zalvelor.simplesorter.sorting;

import java.util.Locale;

public final class PathTokenMatcher {
    private PathTokenMatcher() {
    }

    public static boolean matches(String path, String token) {
        if (path == null || token == null || token.isBlank()) return false;
        String p = path.toLowerCase(Locale.ROOT).replace('-', '_');
        String t = token.trim().toLowerCase(Locale.ROOT).replace('-', '_');
        if (t.endsWith("/") || t.endsWith("_")) {
            return p.startsWith(t) || p.contains("/" + t);
        }
        if (t.startsWith("/") || t.startsWith("_")) {
            return p.endsWith(t) || p.contains(t + "/");
        }
        // Each hit needs a separator or string edge on both sides; on failure the search resumes
        // one character later, so "ingots/ingot" fails at 0 but matches at 7.
        for (int at = 0; (at = p.indexOf(t, at)) >= 0; at++) {
            int end = at + t.length();
            if ((at == 0 || isSeparator(p.charAt(at - 1))) && (end == p.length() || isSeparator(p.charAt(end)))) {
                return true;
            }
        }
        return false;
    }

    private static boolean isSeparator(char c) {
        return c == '_' || c == '/' || c == '.' || c == '-';
    }
}
