/*
 * A provider that takes timed licences, checks them when checkLicenses is called and can shut the
 * program down.
 */
package com.serotonin.m2m2.module.license;

import com.serotonin.provider.Provider;

/**
 * Tracks the timed licences and shuts the program down when one expires.
 */
public interface ITimedLicenseRegistrar extends Provider {
    void registerTimedLicense(ITimedLicenseDefinition license);

    void checkLicenses(boolean initialization);

    void shutdown();
}
