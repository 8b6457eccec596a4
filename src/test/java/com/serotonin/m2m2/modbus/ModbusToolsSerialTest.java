/*
 * Runs the Modbus tools over a serial line. socat links two pseudo-terminals; a j2mod RTU slave
 * for unit 1 listens on one end and the server's master uses the other. When socat cannot be
 * started, the tests are skipped through an assumption instead of failing. One test scans and
 * cancels in both API versions, then writes and reads typed and raw values. Finally it changes the
 * baud rate to check that the port was released after each call.
 */
package com.serotonin.m2m2.modbus;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.File;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.util.Base64;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ghgande.j2mod.modbus.Modbus;
import com.ghgande.j2mod.modbus.procimg.SimpleDigitalOut;
import com.ghgande.j2mod.modbus.procimg.SimpleProcessImage;
import com.ghgande.j2mod.modbus.procimg.SimpleRegister;
import com.ghgande.j2mod.modbus.slave.ModbusSlave;
import com.ghgande.j2mod.modbus.slave.ModbusSlaveFactory;
import com.ghgande.j2mod.modbus.util.SerialParameters;
import com.serotonin.m2m2.Main;
import com.serotonin.m2m2.TestHome;

/**
 * The Modbus tools over a serial line: a socat pty pair, the server's master on one end and a j2mod RTU slave
 * serving unit 1 on the other.
 */
public class ModbusToolsSerialTest {
    static Process socat;
    static Main main;
    static String base;
    static String serial;
    static final SimpleProcessImage image = new SimpleProcessImage(1);
    static final HttpClient client = HttpClient.newHttpClient();
    static final ObjectMapper mapper = new ObjectMapper();

    @BeforeAll
    static void start() throws Exception {
        File dir = Files.createTempDirectory("pty").toFile();
        // A and B are the links socat creates; the server uses A and the slave uses B.
        File a = new File(dir, "A"), b = new File(dir, "B");
        try {
            socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + a, "pty,raw,echo=0,link=" + b).start();
        } catch (java.io.IOException e) {
            // A failed assumption aborts setup, so the class's tests are reported as skipped, not
            // failed.
            assumeTrue(false, "socat is not installed");
        }
        // Waits up to 5 seconds (50 × 100 ms) for socat to create both links, then carries on
        // regardless.
        for (int i = 0; i < 50 && !(a.exists() && b.exists()); i++)
            Thread.sleep(100);
        // Ten registers holding their own index and ten coils that start off.
        for (int i = 0; i < 10; i++) {
            image.addRegister(new SimpleRegister(i));
            image.addDigitalOut(new SimpleDigitalOut(false));
        }
        // 9600 baud, matching the baudRate in the server's configuration below.
        SerialParameters p = new SerialParameters(b.getPath(), 9600, 0, 0, 8, 1, 0, false);
        p.setEncoding(Modbus.SERIAL_ENCODING_RTU);
        ModbusSlave slave = ModbusSlaveFactory.createSerialSlave(p);
        slave.addProcessImage(1, image);
        slave.open();
        // The configuration object is left open: the scan body closes it with "}" and post closes
        // it inside the request.
        serial = "{\"commPortId\":\"" + a + "\",\"baudRate\":9600,\"parityValue\":\"NONE\",\"timeout\":200,\"retries\":0";
        main = TestHome.start();
        base = "http://127.0.0.1:" + main.getWebServer().getPort() + "/rest";
    }

    @AfterAll
    static void stop() {
        // The null checks cover a setup that was cut short by the skip before socat or the server
        // had started.
        if (main != null)
            main.stop();
        ModbusSlaveFactory.close();
        if (socat != null)
            socat.destroy();
    }

    static HttpResponse<String> call(String method, String path, String json) throws Exception {
        HttpRequest.Builder b = HttpRequest.newBuilder(URI.create(path.startsWith("http") ? path : base + path))
                .header("Authorization", "Basic " + Base64.getEncoder().encodeToString("admin:secret".getBytes()))
                .header("Content-Type", "application/json")
                .method(method, json == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(json));
        HttpResponse<String> r = client.send(b.build(), HttpResponse.BodyHandlers.ofString());
        // Unlike the IP test, call itself requires a 200 status, so every request in this class
        // must succeed.
        assertEquals(200, r.statusCode(), method + " " + path + " " + r.body() + " " + r.headers().map());
        return r;
    }

    static JsonNode post(String version, String path, String rest) throws Exception {
        // The configuration is nested, then slaveId and the caller's fields follow at the top
        // level.
        return mapper.readTree(call("POST", "/" + version + "/modbus/serial/" + path,
                "{\"configuration\":" + serial + "},\"slaveId\":1," + rest + "}").body());
    }

    /** Starts a scan, waits until it has found unit 1, cancels it and waits until it has ended. */
    static JsonNode scanAndCancel(String version) throws Exception {
        String location = call("POST", "/" + version + "/modbus/serial/scan", serial + "}").headers()
                .firstValue("Location").get();
        boolean cancelled = false;
        // Up to 100 polls 100 ms apart, about 10 seconds.
        for (int i = 0; i < 100; i++) {
            JsonNode scan = mapper.readTree(call("GET", location, null).body());
            if (scan.get("finished").asBoolean())
                return scan;
            // Cancels only once, and only after unit 1 has been found, then keeps polling until
            // the scan reports that it has finished.
            if (!cancelled && scan.get("nodesFound").size() > 0) {
                call("PUT", location, null);
                cancelled = true;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("scan never finished");
    }

    @Test
    void toolsWorkOverTheSerialLineAndHandThePortBack() throws Exception {
        for (String v : new String[] { "v1", "v2" }) {
            JsonNode scan = scanAndCancel(v);
            assertEquals("[1]", scan.get("nodesFound").toString());
            assertTrue(scan.get("message").asText().contains("cancelled"), scan.toString());
        }

        String register = "\"range\":\"HOLDING_REGISTER\",\"offset\":";
        // Sets registers 2 and 3 to -3 and 4, register 4 to 5, coils 1 and 2 on, and register 6 to
        // 60, mixing versions and typed or raw forms.
        post("v2", "write", register + "2,\"modbusDataType\":\"TWO_BYTE_INT_SIGNED\",\"data\":[-3,4]");
        post("v1", "write", register + "4,\"modbusDataType\":\"TWO_BYTE_INT_UNSIGNED\",\"data\":\"5\"");
        post("v2", "write-raw", "\"range\":\"COIL_STATUS\",\"offset\":1,\"data\":[1,1]");
        post("v1", "write-raw", register + "6,\"data\":[60]");
        assertEquals(-3, image.getRegister(2).toShort());
        assertTrue(image.getDigitalOut(2).isSet());

        // v2 answers with a map from address to signed value.
        assertEquals("{\"2\":-3,\"3\":4}", post("v2", "read", register + "2,\"length\":2").toString());
        assertEquals("[\"4 ==> 0005\"]", post("v1", "read", register + "4,\"length\":1").toString());
        // Coil 0 was never set, while coils 1 and 2 were set by the raw write.
        assertEquals("[0,1,1]", post("v2", "read-raw", "\"range\":\"COIL_STATUS\",\"offset\":0,\"length\":3").get("data").toString());
        assertEquals("[60]", post("v1", "read-raw", register + "6,\"length\":1").get("data").toString());
        String locator = "\"locator\":{" + register + "3,\"modbusDataType\":\"TWO_BYTE_INT_SIGNED\"}";
        assertEquals(4, post("v2", "locator", locator).asInt());
        // Register 3 holds 4, and the multiplier of 2 makes it 8.0 in v1.
        assertEquals(8.0, post("v1", "locator", locator.replace("}", ",\"multiplier\":2}")).asDouble());

        // Every call has handed the port back: other line settings now get the port instead of a conflict.
        serial = serial.replace("9600", "19200");
        // Same read as before, now with a configuration that differs only in baud rate.
        assertEquals("[60]", post("v2", "read-raw", register + "6,\"length\":1").get("data").toString());
    }
}
