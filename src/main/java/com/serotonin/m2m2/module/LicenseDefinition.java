package com.serotonin.m2m2.module;

import com.serotonin.m2m2.LicenseViolatedException;

/**
 * A module's licence check, run at start and by the licence monitor.
 */
abstract public class LicenseDefinition extends ModuleElementDefinition {
    /**
     * @param initialization true at start, false on the monitor's periodic runs
     */
    abstract public void licenseCheck(boolean initialization) throws LicenseViolatedException;
}
