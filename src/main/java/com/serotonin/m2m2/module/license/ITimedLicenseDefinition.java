package com.serotonin.m2m2.module.license;

/**
 * A licence that runs out: tells how long it has left.
 */
public interface ITimedLicenseDefinition {
    /**
     * @return milliseconds from now until the licence expires, or a negative number when there is nothing to track
     */
    long licenseCheck();

    /**
     * @return the message key announcing the shutdown, given the expiry time as its argument
     */
    String getShutdownDescriptionKey();
}
