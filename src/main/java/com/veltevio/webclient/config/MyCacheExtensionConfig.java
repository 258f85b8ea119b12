/*
 * Keeps a mutable set of cacheable file extensions, seeded with the defaults and changed through
 * chainable add and remove calls. Every extension passes through normalize before it is stored or
 * looked up, so " .PNG", ".png" and "png" all name the same entry.
 */
package com.veltevio.webclient.config;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * The file extensions the cache interceptor serves and keeps, without the dot and in lower case.
 * Pages themselves (html) are never in the default list, so a new game version is always seen.
 */
public class MyCacheExtensionConfig {
    private static final String[] DEFAULT_EXTENSIONS = {
            "js", "css", "bin",
            "png", "jpg", "jpeg", "gif", "webp", "bmp", "svg",
            "ttf", "otf", "woff", "woff2", "eot",
            "mp4"
    };

    private final Set<String> extensions = new HashSet<>();

    public MyCacheExtensionConfig() {
        for (String extension : DEFAULT_EXTENSIONS) {
            extensions.add(extension);
        }
    }

    public MyCacheExtensionConfig addExtension(String extension) {
        // A null extension throws here because normalize calls trim on it. Only canCache checks
        // for null before normalizing.
        extensions.add(normalize(extension));
        return this;
    }

    public MyCacheExtensionConfig removeExtension(String extension) {
        extensions.remove(normalize(extension));
        return this;
    }

    public boolean canCache(String extension) {
        return extension != null && extensions.contains(normalize(extension));
    }

    private static String normalize(String extension) {
        String ext = extension.trim().toLowerCase(Locale.ROOT);
        // Only one leading dot is stripped, so "..js" becomes ".js" and matches no default entry.
        return ext.startsWith(".") ? ext.substring(1) : ext;
    }
}
