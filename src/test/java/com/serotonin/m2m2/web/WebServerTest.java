/*
 * Starts the application once for all tests and checks it over plain HTTP. It covers Basic
 * authentication and the session cookie that login creates, a 403 for a user without data-source
 * permission, JSON 404 bodies for unknown resources, and module scripts served without login. get
 * sends each request with optional credentials and an optional cookie.
 */
package com.serotonin.m2m2.web;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Base64;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.serotonin.m2m2.Main;
import com.serotonin.m2m2.TestHome;
import com.serotonin.m2m2.db.dao.BaseDao;
import com.serotonin.m2m2.vo.User;

/**
 * Login, sessions, permissions, unknown resources and the modules' scripts on the started server.
 */
public class WebServerTest {
    static Main main;
    static String base;
    static final HttpClient client = HttpClient.newHttpClient();

    @BeforeAll
    static void start() throws Exception {
        main = TestHome.start();
        // Root URL built from the port that the started web server actually bound.
        base = "http://127.0.0.1:" + main.getWebServer().getPort();
    }

    @AfterAll
    static void stop() {
        main.stop();
    }

    /**
     * A null user sends no Authorization header, and a null cookie sends no Cookie header.
     */
    static HttpResponse<String> get(String path, String user, String password, String cookie) throws Exception {
        HttpRequest.Builder b = HttpRequest.newBuilder(URI.create(base + path));
        if (user != null)
            b.header("Authorization", "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes()));
        if (cookie != null)
            b.header("Cookie", cookie);
        return client.send(b.build(), HttpResponse.BodyHandlers.ofString());
    }

    @Test
    void loginKeepsItsSessionAndAWrongPasswordIsRefused() throws Exception {
        // Both a wrong password and missing credentials are refused with 401 rather than the 404
        // that the unknown scan id gets once logged in.
        assertEquals(401, get("/rest/v2/modbus/scan/x", "admin", "wrong", null).statusCode());
        assertEquals(401, get("/rest/v2/modbus/scan/x", null, null, null).statusCode());

        // Correct credentials reach the resource, and the unknown scan x answers 404 with a JSON
        // body that carries the status.
        HttpResponse<String> first = get("/rest/v2/modbus/scan/x", "admin", "secret", null);
        assertEquals(404, first.statusCode());
        assertTrue(first.body().contains("\"status\":404"), first.body());
        // Only the name=value part of the cookie is kept; the attributes after the first semicolon
        // are dropped.
        String cookie = first.headers().firstValue("Set-Cookie").get().split(";")[0];
        // The session alone carries the login.
        assertEquals(404, get("/rest/v2/modbus/scan/x", null, null, cookie).statusCode());
    }

    @Test
    void userWithoutDataSourcePermissionIsRefused() throws Exception {
        // A new user with only a username and password set.
        User u = new User();
        u.setUsername("viewer");
        u.setPassword("viewer");
        BaseDao.userDao.saveUser(u);
        HttpRequest req = HttpRequest.newBuilder(URI.create(base + "/rest/v2/modbus/ip/read"))
                .header("Authorization", "Basic " + Base64.getEncoder().encodeToString("viewer:viewer".getBytes()))
                .header("Content-Type", "application/json").POST(HttpRequest.BodyPublishers.ofString("{}")).build();
        // The user is authenticated, yet the Modbus IP read endpoint answers 403.
        assertEquals(403, client.send(req, HttpResponse.BodyHandlers.ofString()).statusCode());
    }

    @Test
    void modulesScriptsAreServed() throws Exception {
        // Module scripts are fetched with no credentials at all.
        HttpResponse<String> modbus = get("/modules/modbus/web/modbusModule.js", null, null, null);
        assertEquals(200, modbus.statusCode());
        assertTrue(modbus.body().contains("angular.module('maModbus'"));
        assertEquals(200, get("/modules/snmp/web/snmpModule.js", null, null, null).statusCode());
    }
}
