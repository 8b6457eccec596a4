/*
 * Holds the program-wide state in static fields that Main.start fills in order (home directory,
 * settings, timer, managers, database), with helpers that read that state: time conversion and the
 * current time, translations, the logs directory, HTTP clients and the current user. Only the
 * background user is set when the class loads, so a caller running before Main.start sets a field
 * sees null there; now() and getHttpClient() fall back to defaults in that case.
 */
package com.serotonin.m2m2;

import java.io.File;

import org.apache.http.client.HttpClient;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.impl.client.HttpClientBuilder;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;

import com.serotonin.m2m2.db.DatabaseProxy;
import com.serotonin.m2m2.i18n.Translations;
import com.serotonin.m2m2.rt.EventManager;
import com.serotonin.m2m2.rt.RuntimeManagerI;
import com.serotonin.m2m2.rt.maint.BackgroundProcessing;
import com.serotonin.m2m2.util.MutableProperties;
import com.serotonin.m2m2.vo.User;
import com.serotonin.timer.AbstractTimer;

/**
 * The program's shared state, set up by Main.
 */
public class Common {
    /**
     * Absolute path, set by Main.start before the files are installed; getLogsDir and the GUID
     * file are built on it.
     */
    public static String MA_HOME;
    public static MutableProperties envProps;
    public static AbstractTimer timer;
    public static EventManager eventManager;
    public static RuntimeManagerI runtimeManager;
    public static DatabaseProxy databaseProxy;
    public static BackgroundProcessing backgroundProcessing;
    /**
     * Set when the licence store says this installation's GUID is invalid.
     */
    public static boolean invalid;

    /**
     * One shared admin user named system, made when the class loads; every caller of
     * getBackgroundContextUser gets this same object.
     */
    private static final User BACKGROUND_USER = new User();
    static {
        BACKGROUND_USER.setUsername("system");
        BACKGROUND_USER.setAdmin(true);
    }

    public interface TimePeriods {
        int SECONDS = 1;
        int MINUTES = 2;
        int HOURS = 3;
        int DAYS = 4;
        int WEEKS = 5;
        int MONTHS = 6;
        int YEARS = 7;
        int MILLISECONDS = 8;
    }

    /**
     * @return the length of the given number of periods in milliseconds; months count 30 days, years 365
     */
    public static long getMillis(int periodType, int periods) {
        // Each unit multiplies by a long constant, so the product is computed in long and an int
        // count can't overflow; e.g. HOURS with 2 periods gives 2 × 3600000 = 7200000.
        // MILLISECONDS returns the count unchanged, and an unknown type such as 0 throws.
        switch (periodType) {
            case TimePeriods.MILLISECONDS:
                return periods;
            case TimePeriods.SECONDS:
                return periods * 1000L;
            case TimePeriods.MINUTES:
                return periods * 60000L;
            case TimePeriods.HOURS:
                return periods * 3600000L;
            case TimePeriods.DAYS:
                return periods * 86400000L;
            case TimePeriods.WEEKS:
                return periods * 604800000L;
            case TimePeriods.MONTHS:
                return periods * 2592000000L;
            case TimePeriods.YEARS:
                return periods * 31536000000L;
            default:
                throw new IllegalArgumentException("Unknown period type: " + periodType);
        }
    }

    public static long now() {
        // Reads the system clock until Main.start sets the timer, then the timer's clock.
        return timer == null ? System.currentTimeMillis() : timer.currentTimeMillis();
    }

    public static Translations getTranslations() {
        return Translations.getTranslations();
    }

    public static String translate(String key) {
        return getTranslations().translate(key);
    }

    public static File getLogsDir() {
        // Created on every call so callers can write into it at once; an existing directory is
        // left as it is.
        File dir = new File(MA_HOME, "logs");
        dir.mkdirs();
        return dir;
    }

    public static HttpClient getHttpClient() {
        // One timeout in milliseconds (http.timeout, or 30000 when it is absent or the settings
        // aren't loaded yet) covers connecting, reading and getting a pooled connection; each call
        // builds a new client.
        int timeout = envProps == null ? 30000 : envProps.getInt("http.timeout", 30000);
        RequestConfig config = RequestConfig.custom().setConnectTimeout(timeout).setSocketTimeout(timeout)
                .setConnectionRequestTimeout(timeout).build();
        return HttpClientBuilder.create().setDefaultRequestConfig(config).build();
    }

    /**
     * @return the logged-in user of this request, or null outside one
     */
    public static User getUser() {
        Authentication auth = SecurityContextHolder.getContext().getAuthentication();
        // Null when there is no authentication or its principal is not a User, e.g. a plain name
        // string.
        return auth != null && auth.getPrincipal() instanceof User ? (User) auth.getPrincipal() : null;
    }

    /**
     * @return the user that work done by the program itself runs as
     */
    public static User getBackgroundContextUser() {
        return BACKGROUND_USER;
    }
}
