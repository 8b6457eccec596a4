/*
 * Starts the program in a fixed order: home directory and installed files, settings, providers,
 * modules, licences, database and DAOs, runtime, web server, then the deferred startup tasks.
 * Later steps depend on earlier ones through Common's static fields and the Providers registry.
 * stop() closes things in roughly the reverse order and runs only from the shutdown hook, which
 * main installs once start has returned.
 */
package com.serotonin.m2m2;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Collections;
import java.util.concurrent.CountDownLatch;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.core.io.Resource;
import org.springframework.core.io.support.PathMatchingResourcePatternResolver;

import com.serotonin.m2m2.db.DatabaseProxy;
import com.serotonin.m2m2.db.dao.BaseDao;
import com.serotonin.m2m2.module.Module;
import com.serotonin.m2m2.module.ModuleElementDefinition;
import com.serotonin.m2m2.module.ModuleRegistry;
import com.serotonin.m2m2.module.license.ITimedLicenseDefinition;
import com.serotonin.m2m2.module.license.ITimedLicenseRegistrar;
import com.serotonin.m2m2.rt.EventManager;
import com.serotonin.m2m2.rt.RuntimeManager;
import com.serotonin.m2m2.rt.RuntimeManagerProvider;
import com.serotonin.m2m2.rt.maint.BackgroundProcessing;
import com.serotonin.m2m2.rt.register.SystemRegister;
import com.serotonin.m2m2.rt.register.SystemRegisterImpl;
import com.serotonin.m2m2.util.MutableProperties;
import com.serotonin.m2m2.util.MutablePropertiesProvider;
import com.serotonin.m2m2.vo.User;
import com.serotonin.m2m2.web.WebServer;
import com.serotonin.provider.InputStreamEPollProvider;
import com.serotonin.provider.Providers;
import com.serotonin.provider.TimerProvider;
import com.serotonin.timer.RealTimeTimer;

/**
 * The program's start. MA_HOME (system property ma.home, else the MA_HOME environment variable, else ./ma-home)
 * holds env.properties, the database, the logs and the modules' files; what is missing there is installed from
 * the class path at start.
 */
public class Main {
    private static final Log LOG = LogFactory.getLog(Main.class);

    public static void main(String[] args) throws Exception {
        // The system property wins over the environment variable; when neither is set, the
        // relative directory ma-home is used.
        String home = System.getProperty("ma.home", System.getenv("MA_HOME"));
        Main main = new Main();
        main.start(new File(home == null ? "ma-home" : home));
        // The hook is added only after start returns, so a failing start throws out of main
        // without running stop, and stop always finds the fields that start has set.
        Runtime.getRuntime().addShutdownHook(new Thread(main::stop, "Shutdown"));
        // Runs until the process is ended (Ctrl-C or a scheduled shutdown); the hook stops the program.
        new CountDownLatch(1).await();
    }

    private Lifecycle lifecycle;
    private ITimedLicenseRegistrar registrar;
    private RuntimeManager runtimeManager;
    private WebServer webServer;

    public void start(File maHome) throws Exception {
        maHome.mkdirs();
        // Stored as an absolute path so later paths don't depend on the working directory; the
        // system property is rewritten with the same value for code that reads ma.home.
        Common.MA_HOME = maHome.getAbsolutePath();
        System.setProperty("ma.home", Common.MA_HOME);
        // Must come after MA_HOME is set, because the copies go there, and before env.properties
        // is read, so a new home gets the class path copy; if neither exists, opening the file
        // throws.
        installFiles();
        Properties props = new Properties();
        try (Reader in = Files.newBufferedReader(new File(maHome, "env.properties").toPath(), StandardCharsets.UTF_8)) {
            props.load(in);
        }
        Common.envProps = new MutableProperties(props);
        LOG.info("Starting in " + Common.MA_HOME);

        lifecycle = new Lifecycle();
        lifecycle.setLifecycleState(Lifecycle.STARTING);
        Providers.add(IMangoLifecycle.class, lifecycle);
        // The timer, register and settings providers are added before the modules load and before
        // DatabaseProxy.initialize, whose point value store uses them.
        Common.timer = new RealTimeTimer();
        Providers.add(TimerProvider.class, () -> Common.timer);
        Providers.add(SystemRegister.class, new SystemRegisterImpl());
        Providers.add(MutablePropertiesProvider.class, () -> Common.envProps);
        // Serial ports are read by the Modbus library itself; its poller is a token it doesn't use.
        Object ePoll = new Object();
        Providers.add(InputStreamEPollProvider.class, () -> ePoll);
        Common.eventManager = new EventManager();

        ModuleRegistry.loadModules();
        for (Module module : ModuleRegistry.getModules())
            LOG.info("Module " + module.getName() + " " + module.getVersion() + " loaded");

        // Licences
        Providers.add(ICoreLicense.class, new CoreLicenseDefinition());
        registrar = new TimedLicenseRegistrar();
        Providers.add(ITimedLicenseRegistrar.class, registrar);
        // Every module definition that is a timed licence is registered before the single check,
        // which runs with initialization set to true.
        for (Module module : ModuleRegistry.getModules()) {
            for (ModuleElementDefinition def : module.getDefinitions()) {
                if (def instanceof ITimedLicenseDefinition)
                    registrar.registerTimedLicense((ITimedLicenseDefinition) def);
            }
        }
        registrar.checkLicenses(true);
        LicMonitor.checkInvalidatedStartup();
        LicMonitor.start();

        // Database, DAOs and the point value store
        DatabaseProxy.initialize();
        Common.eventManager.initialize();
        // When the user table is empty, an admin user is created with the password from
        // admin.password, or admin when that is unset; this needs the DAOs that
        // DatabaseProxy.initialize built.
        if (BaseDao.userDao.getUsers().isEmpty()) {
            User admin = new User();
            admin.setUsername("admin");
            admin.setPassword(Common.envProps.getString("admin.password", "admin"));
            admin.setAdmin(true);
            BaseDao.userDao.saveUser(admin);
            LOG.info("Created user admin");
        }

        // Runtime
        lifecycle.setLifecycleState(Lifecycle.RUNTIME_INITIALIZE);
        // Background processing exists before the runtime manager is built and initialized.
        Common.backgroundProcessing = new BackgroundProcessing();
        runtimeManager = new RuntimeManager();
        Common.runtimeManager = runtimeManager;
        Providers.add(RuntimeManagerProvider.class, runtimeManager);
        runtimeManager.initialize();

        // Web
        webServer = new WebServer();
        // Defaults to all interfaces and port 8080.
        webServer.start(Common.envProps.getString("web.host", "0.0.0.0"), Common.envProps.getInt("web.port", 8080));
        LOG.info("Web server on port " + webServer.getPort());

        // Runs last, so the deferred tasks find the database, runtime and web server in place; the
        // state becomes RUNNING afterwards.
        lifecycle.runStartupTasks();
        LOG.info("Started");
    }

    public void stop() {
        LOG.info("Stopping");
        // Set first so code that checks the state during shutdown sees TERMINATING.
        lifecycle.setLifecycleState(Lifecycle.TERMINATING);
        // The web server, runtime and background processing stop in that order inside one try: if
        // one throws, the later ones in this block are skipped, but the registrar, database and
        // timer are still closed.
        try {
            if (webServer != null)
                webServer.stop();
            if (runtimeManager != null)
                runtimeManager.terminate();
            if (Common.backgroundProcessing != null)
                Common.backgroundProcessing.terminate();
        } catch (Exception e) {
            LOG.error("Stopping failed", e);
        }
        registrar.shutdown();
        if (Common.databaseProxy != null)
            Common.databaseProxy.terminate();
        // Cancelled last, after the parts that schedule on it have stopped.
        Common.timer.cancel();
        LOG.info("Stopped");
    }

    public WebServer getWebServer() {
        return webServer;
    }

    /**
     * Copies env.properties, db/ and web/ from the class path into MA_HOME where they are not there yet.
     */
    private static void installFiles() throws IOException {
        PathMatchingResourcePatternResolver resolver = new PathMatchingResourcePatternResolver();
        for (String name : new String[] { "env.properties", "db/", "web/" }) {
            for (URL root : Collections.list(Main.class.getClassLoader().getResources(name))) {
                // base is the class path root that holds name, so cutting it off each found URL
                // leaves the path relative to that root: e.g. root x/classes/db/ gives base
                // x/classes/, and x/classes/db/a.sql is copied to MA_HOME/db/a.sql.
                String base = root.toString().substring(0, root.toString().length() - name.length());
                // Names ending in / are directories and get ** so everything beneath them matches;
                // env.properties matches only itself.
                for (Resource r : resolver.getResources(root + (name.endsWith("/") ? "**" : ""))) {
                    File target = new File(Common.MA_HOME, r.getURL().toString().substring(base.length()));
                    // Files already in MA_HOME are never overwritten, so local edits survive
                    // restarts, and when several class path roots hold the same path the first one
                    // found wins. Entries that can't be read are skipped.
                    if (r.isReadable() && !target.exists()) {
                        target.getParentFile().mkdirs();
                        try (InputStream in = r.getInputStream()) {
                            Files.copy(in, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
                        }
                    }
                }
            }
        }
    }
}
