/*
 * Provider interface that CoreLicenseDefinition implements and Main.start registers; licenseCheck
 * reports a failure by throwing.
 */
package com.serotonin.m2m2;

import com.serotonin.provider.Provider;

/**
 * The core's licence: this installation's GUID and its check.
 */
public interface ICoreLicense extends Provider {
    String getGuid();

    void licenseCheck(boolean initialization) throws LicenseViolatedException;
}
