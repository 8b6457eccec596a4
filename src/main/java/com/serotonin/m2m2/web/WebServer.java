/*
 * Starts and stops an embedded Jetty server on the given host and port. start builds one servlet
 * context at the root path and creates and refreshes the Spring context from WebConfig and
 * SecurityConfig. It then places the Spring Security filter in front of every path and mounts the
 * servlets. stop shuts the server down before closing the Spring context.
 */
package com.serotonin.m2m2.web;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.EnumSet;

import javax.servlet.DispatcherType;

import org.directwebremoting.servlet.DwrServlet;
import org.eclipse.jetty.server.NetworkConnector;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.session.SessionHandler;
import org.eclipse.jetty.servlet.DefaultServlet;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.AnnotationConfigWebApplicationContext;
import org.springframework.web.filter.DelegatingFilterProxy;
import org.springframework.web.servlet.DispatcherServlet;

import com.serotonin.m2m2.Common;
import com.serotonin.m2m2.web.dwr.DwrConfigurator;

/**
 * The web server: Jetty with sessions kept by MAHashSessionManager, the REST controllers under /rest (Spring MVC,
 * behind Spring Security's HTTP Basic login), DWR under /dwr, the publisher edit page under /publisher_edit and the
 * modules' web files under /modules.
 */
public class WebServer {
    private Server server;
    private AnnotationConfigWebApplicationContext context;

    public void start(String host, int port) throws Exception {
        server = new Server(new InetSocketAddress(host, port));
        ServletContextHandler handler = new ServletContextHandler(ServletContextHandler.SESSIONS);
        handler.setContextPath("/");
        // Sessions are kept by MAHashSessionManager rather than Jetty's default store.
        handler.setSessionHandler(new SessionHandler(new MAHashSessionManager()));
        // DefaultServlet serves the files under /modules from the web folder inside MA_HOME.
        handler.setResourceBase(new File(Common.MA_HOME, "web").getAbsolutePath());

        context = new AnnotationConfigWebApplicationContext();
        context.register(WebConfig.class, SecurityConfig.class);
        // The servlet context is attached before refresh so web-aware beans see it while they are
        // created.
        context.setServletContext(handler.getServletContext());
        context.refresh();
        // Registers this as the root web application context, so code that looks it up through the
        // servlet context finds this one.
        handler.setAttribute(WebApplicationContext.ROOT_WEB_APPLICATION_CONTEXT_ATTRIBUTE, context);

        // "springSecurityFilterChain" is the filter bean @EnableWebSecurity registers. REQUEST
        // alone means forwards, includes and error dispatches are not filtered a second time.
        handler.addFilter(new FilterHolder(new DelegatingFilterProxy("springSecurityFilterChain", context)), "/*",
                EnumSet.of(DispatcherType.REQUEST));
        handler.addServlet(new ServletHolder(new DispatcherServlet(context)), "/rest/*");
        ServletHolder dwr = new ServletHolder(new DwrServlet());
        // DWR calls DwrConfigurator to register the publisher DWR classes, the converters and the
        // permission filter.
        dwr.setInitParameter("customConfigurator", DwrConfigurator.class.getName());
        handler.addServlet(dwr, "/dwr/*");
        handler.addServlet(new ServletHolder(new PublisherEditServlet()), "/publisher_edit");
        handler.addServlet(new ServletHolder(new DefaultServlet()), "/modules/*");
        server.setHandler(handler);
        server.start();
    }

    /**
     * @return the port the server listens on (the chosen one when started on port 0)
     */
    public int getPort() {
        // The server was built with a single connector, so index 0 is that one; getLocalPort
        // reports the real port once started.
        return ((NetworkConnector) server.getConnectors()[0]).getLocalPort();
    }

    public void stop() throws Exception {
        // The null checks let stop run even when start failed early or never ran. The server stops
        // first so no request reaches a closing context.
        if (server != null)
            server.stop();
        if (context != null)
            context.close();
    }
}
