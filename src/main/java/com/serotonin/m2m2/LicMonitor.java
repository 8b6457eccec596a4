/*
 * Runs license checks at startup and then periodically on the shared timer, plus a one-off startup
 * query to the store server. start runs one check synchronously and then schedules the same task
 * at a fixed rate. Each run checks the core license, every module's license definitions and the
 * timed licenses. A violation of the core or timed licenses is logged as fatal and starts a
 * failure timer on the core license definition.
 */
package com.serotonin.m2m2;

import com.serotonin.m2m2.module.LicenseDefinition;
import com.serotonin.m2m2.module.Module;
import com.serotonin.m2m2.module.ModuleRegistry;
import com.serotonin.m2m2.module.license.ITimedLicenseRegistrar;
import com.serotonin.provider.Providers;
import com.serotonin.timer.FixedRateTrigger;
import com.serotonin.timer.TimerTask;
import com.serotonin.web.http.HttpUtils4;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;

public class LicMonitor extends TimerTask {
    private static final Log LOG = LogFactory.getLog(LicMonitor.class);

    private static final long TIMEOUT = Common.getMillis(2, 15);

    public static void start() {
        LicMonitor licMon = new LicMonitor();
        // Running once before scheduling means a violation is caught at startup instead of waiting
        // one full period.
        licMon.run(Common.timer.currentTimeMillis());
        Common.timer.schedule(licMon);
    }

    private LicMonitor() {
        // The same interval is used as both the initial delay and the period between checks.
        super(new FixedRateTrigger(TIMEOUT, TIMEOUT), "License Monitor");
    }

    /**
     * Asks the store whether the license for this GUID has been invalidated, and marks the instance as invalid if
     * so.
     */
    public static void checkInvalidatedStartup() {
        ICoreLicense license = Providers.get(ICoreLicense.class);
        String storeUrl = Common.envProps.getString("store.url");

        // With an empty or missing store URL, no request is made and the instance stays valid.
        if (!StringUtils.isEmpty(storeUrl)) {
            // Submit the check.
            HttpGet get = new HttpGet(storeUrl + "/servlet/simpleValidationCheck?guid=" + license.getGuid());
            try {
                HttpResponse response = Common.getHttpClient().execute(get);
                if (response.getStatusLine().getStatusCode() != 200)
                    return;
                String body = HttpUtils4.readResponseBody(response, 5);
                // Only an explicit "false" marks the license as invalid.
                if (!"false".equals(body))
                    return;

                Common.invalid = true;
                LOG.fatal("This GUID has an invalid license.");
            } catch (Exception e) {
                return;
            }
        }
    }

    @Override
    public void run(long fireTime) {
        ICoreLicense license = Providers.get(ICoreLicense.class);

        try {
            // Check the core license.
            license.licenseCheck(false);

            // Check the module licenses.
            for (Module module : ModuleRegistry.getModules()) {
                for (LicenseDefinition def : module.getDefinitions(LicenseDefinition.class)) {
                    // The inner catch takes any Throwable, so one failing module definition is
                    // logged without stopping the others, and module violations never reach the
                    // outer catch.
                    try {
                        def.licenseCheck(false);
                    } catch (Throwable e) {
                        // Log and continue with the next definition
                        LOG.error(e.getMessage());
                    }
                }
            }

            // Check timed licenses.
            ITimedLicenseRegistrar registrar = Providers.get(ITimedLicenseRegistrar.class);
            registrar.checkLicenses(false);

        } catch (LicenseViolatedException e) {
            // Only core or timed license violations arrive here, because module failures are
            // handled inside the loop.
            LOG.fatal("License Violation detected: " + e.getErrorMessage().translate(Common.getTranslations()));
            ((CoreLicenseDefinition) license).startTimer("license.checkFailure");
        }
    }
}
