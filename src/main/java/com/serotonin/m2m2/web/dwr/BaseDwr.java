/*
 * Gives DWR classes static access to the translations by delegating straight to
 * Common.getTranslations.
 */
package com.serotonin.m2m2.web.dwr;

import com.serotonin.m2m2.Common;
import com.serotonin.m2m2.i18n.Translations;

/**
 * Base of the classes whose methods pages call through DWR.
 */
public class BaseDwr {
    public static Translations getTranslations() {
        return Common.getTranslations();
    }
}
