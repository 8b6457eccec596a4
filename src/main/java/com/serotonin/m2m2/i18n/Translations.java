/*
 * Loads every matching message file found on the class path into one Properties table, once, and
 * formats a key's pattern with MessageFormat when asked. getTranslations creates the single
 * instance on first use under a lock, so all callers share the loaded table.
 */
package com.serotonin.m2m2.i18n;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.Properties;

import org.springframework.core.io.Resource;
import org.springframework.core.io.support.PathMatchingResourcePatternResolver;

/**
 * The program's messages: the core's i18n.properties and each module's web/modules/NAME/i18n.properties
 * on the class path. A key that is missing translates to ???key???.
 */
public class Translations {
    private static Translations instance;

    private final Properties messages = new Properties();

    public static synchronized Translations getTranslations() {
        if (instance == null)
            instance = new Translations();
        return instance;
    }

    private Translations() {
        try {
            PathMatchingResourcePatternResolver resolver = new PathMatchingResourcePatternResolver();
            for (String pattern : new String[] { "classpath*:i18n.properties", "classpath*:web/modules/*/i18n.properties" }) {
                for (Resource r : resolver.getResources(pattern)) {
                    try (InputStream in = r.getInputStream()) {
                        // Files are read as UTF-8; a key defined in more than one file keeps the
                        // value loaded last.
                        messages.load(new InputStreamReader(in, StandardCharsets.UTF_8));
                    }
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException("Can't read the translations", e);
        }
    }

    public String translate(String key, Object... args) {
        String pattern = messages.getProperty(key);
        if (pattern == null)
            return "???" + key + "???";
        // Example: a pattern "Found {0} nodes" with argument 3 gives "Found 3 nodes".
        // MessageFormat's quoting rules apply, so a single quote in a pattern must be doubled to
        // show.
        return new MessageFormat(pattern).format(args == null ? new Object[0] : args);
    }
}
