/*
 * Keeps this installation's GUID in a file under MA_HOME, fails the check while Common.invalid is
 * set, and on request raises a licence event and schedules the shutdown. The constructor needs
 * Common.MA_HOME; startTimer needs Common.timer and the IMangoLifecycle provider, both of which
 * Main.start adds before the licences.
 */
package com.serotonin.m2m2;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.UUID;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import com.serotonin.m2m2.i18n.TranslatableMessage;
import com.serotonin.m2m2.rt.event.type.SystemEventType;
import com.serotonin.provider.Providers;

/**
 * The core licence. The installation's GUID is made at the first start and kept in MA_HOME/guid. The check
 * fails once the licence store has marked this GUID invalid (see LicMonitor.checkInvalidatedStartup); a
 * failed check starts the shutdown timer.
 */
public class CoreLicenseDefinition implements ICoreLicense {
    private static final Log LOG = LogFactory.getLog(CoreLicenseDefinition.class);
    static final long SHUTDOWN_DELAY = 15000;

    private final String guid;
    private boolean timerStarted;

    public CoreLicenseDefinition() {
        File file = new File(Common.MA_HOME, "guid");
        // A missing file gets a random UUID, so the GUID stays the same across restarts; trim
        // drops a line break left by editing the file. Failing I/O becomes an unchecked exception
        // that ends Main.start.
        try {
            if (!file.exists())
                Files.write(file.toPath(), UUID.randomUUID().toString().getBytes(StandardCharsets.UTF_8));
            guid = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).trim();
        } catch (IOException e) {
            throw new IllegalStateException("Can't keep the installation's GUID in " + file, e);
        }
    }

    @Override
    public String getGuid() {
        return guid;
    }

    @Override
    public void licenseCheck(boolean initialization) throws LicenseViolatedException {
        // The result depends only on Common.invalid, so it is the same at start-up and later.
        if (Common.invalid)
            throw new LicenseViolatedException(new TranslatableMessage("license.invalidGuid", guid));
    }

    /**
     * Raises the licence event and schedules the shutdown, once.
     */
    public synchronized void startTimer(String key) {
        // The flag is read and set under the lock, so repeated calls log, raise the event and
        // schedule the 15 s shutdown only once.
        if (timerStarted)
            return;
        timerStarted = true;
        TranslatableMessage message = new TranslatableMessage(key);
        LOG.fatal(message.translate(Common.getTranslations()));
        SystemEventType.raiseEvent(new SystemEventType(SystemEventType.TYPE_LICENSE_CHECK, 0, 4),
                Common.timer.currentTimeMillis(), false, message);
        Providers.get(IMangoLifecycle.class).scheduleShutdown(SHUTDOWN_DELAY, false,
                Common.getBackgroundContextUser());
    }
}
