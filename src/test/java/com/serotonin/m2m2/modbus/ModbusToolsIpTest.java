/*
 * Drives the Modbus IP REST tools, v1 and v2, of a server started by TestHome against an
 * in-process j2mod TCP slave. The tests read and write that slave's process image directly to
 * check each request against register and coil state. A second listening socket that never answers
 * gives a scan that stays unfinished until it is cancelled. Every request goes through call with
 * basic authentication; ok additionally asserts a 200 status, and scan follows the Location header
 * to poll.
 */
package com.serotonin.m2m2.modbus;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Base64;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ghgande.j2mod.modbus.procimg.SimpleDigitalOut;
import com.ghgande.j2mod.modbus.procimg.SimpleProcessImage;
import com.ghgande.j2mod.modbus.procimg.SimpleRegister;
import com.ghgande.j2mod.modbus.slave.ModbusSlave;
import com.ghgande.j2mod.modbus.slave.ModbusSlaveFactory;
import com.serotonin.m2m2.Main;
import com.serotonin.m2m2.TestHome;

/**
 * The Modbus tools (REST v1 and v2) against a j2mod TCP slave serving unit 1 on 127.0.0.1.
 */
public class ModbusToolsIpTest {
    static Main main;
    static String base;
    static ModbusSlave slave;
    static ServerSocket silent;
    /**
     * Shared by every test and changed by the writes; the tests use separate offsets (registers
     * 20-23, 30, 40-41, coils 0-3) so they don't disturb each other.
     */
    static final SimpleProcessImage image = new SimpleProcessImage(1);
    static String ip;
    static final HttpClient client = HttpClient.newHttpClient();
    static final ObjectMapper mapper = new ObjectMapper();

    @BeforeAll
    static void start() throws Exception {
        // Each of registers 0-199 starts out holding its own index, so a read returns its own
        // address, for example register 134 holds 134.
        for (int i = 0; i < 200; i++)
            image.addRegister(new SimpleRegister(i));
        for (int i = 0; i < 4; i++)
            image.addDigitalOut(new SimpleDigitalOut(false));
        int port;
        // Only used to obtain a free port number; the socket is closed before the slave binds to
        // that port.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        slave = ModbusSlaveFactory.createTCPSlave(InetAddress.getLoopbackAddress(), port, 3, false);
        slave.addProcessImage(1, image);
        slave.open();
        // A "configuration" JSON member, without outer braces, that tests put into request bodies;
        // the scan test takes out the inner object alone.
        ip = "\"configuration\":{\"host\":\"127.0.0.1\",\"port\":" + port + ",\"transport\":\"TCP\",\"timeout\":500}";
        silent = new ServerSocket(0, 5, InetAddress.getLoopbackAddress()); // accepts and never answers
        main = TestHome.start();
        // The server picks its own port, so base has to be built after it has started.
        base = "http://127.0.0.1:" + main.getWebServer().getPort() + "/rest";
    }

    @AfterAll
    static void stop() throws Exception {
        main.stop();
        ModbusSlaveFactory.close();
        silent.close();
    }

    static HttpResponse<String> call(String method, String path, String json) throws Exception {
        // Location headers are absolute and used as they are; any other path is relative to base.
        HttpRequest.Builder b = HttpRequest.newBuilder(URI.create(path.startsWith("http") ? path : base + path))
                .header("Authorization", "Basic " + Base64.getEncoder().encodeToString("admin:secret".getBytes()))
                .header("Content-Type", "application/json")
                .method(method, json == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(json));
        return client.send(b.build(), HttpResponse.BodyHandlers.ofString());
    }

    static JsonNode ok(String path, String json) throws Exception {
        HttpResponse<String> r = call("POST", path, json);
        // Puts the body and headers in the failure message so that an error response can be
        // diagnosed.
        assertEquals(200, r.statusCode(), path + " " + r.body() + " " + r.headers().map());
        return mapper.readTree(r.body());
    }

    /** Starts a scan and polls it until finished (cancelling it first if asked). */
    static JsonNode scan(String version, String configuration, boolean cancel) throws Exception {
        HttpResponse<String> r = call("POST", "/" + version + "/modbus/ip/scan", configuration);
        assertEquals(200, r.statusCode(), r.body());
        String location = r.headers().firstValue("Location").get();
        if (cancel) {
            // Gives the scan 300 ms to get under way, then a PUT on its Location cancels it.
            Thread.sleep(300);
            assertEquals(200, call("PUT", location, null).statusCode());
        }
        // Up to 200 polls 100 ms apart, about 20 seconds, before giving up.
        for (int i = 0; i < 200; i++) {
            r = call("GET", location, null);
            assertEquals(200, r.statusCode(), r.body());
            JsonNode scan = mapper.readTree(r.body());
            if (scan.get("finished").asBoolean())
                return scan;
            Thread.sleep(100);
        }
        throw new AssertionError("scan never finished");
    }

    @Test
    void scansFindTheServedUnitAndCanBeCancelled() throws Exception {
        // The scan endpoints take the configuration object itself as the body, so the text after
        // the first '{' of ip, with a new '{' in front, rebuilds it.
        String configuration = "{" + ip.substring(ip.indexOf('{') + 1);
        assertEquals("[1]", scan("v1", configuration, false).get("nodesFound").toString());
        assertEquals("[1]", scan("v2", configuration, false).get("nodesFound").toString());

        // Aimed at the socket that never answers, with a 100 ms timeout and no retries, so the
        // scan is still running when it is cancelled and should report under 50 progress.
        JsonNode cancelled = scan("v2", "{\"host\":\"127.0.0.1\",\"port\":" + silent.getLocalPort()
                + ",\"transport\":\"TCP_KEEP_ALIVE\",\"timeout\":100,\"retries\":0}", true);
        assertTrue(cancelled.get("message").asText().contains("cancelled"), cancelled.toString());
        assertTrue(cancelled.get("progress").asInt() < 50, cancelled.toString());
    }

    @Test
    void locatorsReadTypedValues() throws Exception {
        // Left open so that each caller can add fields and close the object.
        String locator = ",\"locator\":{\"range\":\"HOLDING_REGISTER\",\"offset\":3,\"modbusDataType\":\"FOUR_BYTE_INT_SIGNED\"";
        HttpResponse<String> v1 = call("POST", "/v1/modbus/ip/locator", "{" + ip + locator + ",\"multiplier\":0.5}}");
        // Registers 3 and 4 hold 3 and 4, so the signed 32-bit value is 3 << 16 | 4 = 196612, and
        // the 0.5 multiplier gives 98306, which v1 returns as text with a decimal part.
        assertEquals("98306.0", v1.body()); // (3 << 16 | 4) * 0.5
        // Without a multiplier, v2 returns the raw 196612 as a JSON number.
        assertEquals(196612, ok("/v2/modbus/ip/locator", "{" + ip + locator + "}}").asInt());
    }

    @Test
    void readsGiveTextLinesAndAddressMapsOfTheClampedLength() throws Exception {
        String read = "{" + ip + ",\"slaveId\":1,\"range\":\"HOLDING_REGISTER\",\"offset\":10,\"length\":";
        // v1 gives one line per register: the address, then the value as four hex digits, so
        // register 10 gives 000A.
        assertEquals("[\"10 ==> 000A\",\"11 ==> 000B\"]", ok("/v1/modbus/ip/read", read + "2}").toString());
        // A request for 300 registers is cut to 125, so the map keys run from 10 to 10 + 125 - 1 =
        // 134.
        JsonNode map = ok("/v2/modbus/ip/read", read + "300}");
        assertEquals(125, map.size());
        assertEquals(134, map.get("134").asInt());
        // The raw endpoints of both versions cut the length to the same 125.
        assertEquals(125, ok("/v1/modbus/ip/read-raw", read + "300}").get("data").size());
        assertEquals(125, ok("/v2/modbus/ip/read-raw", read + "300}").get("data").size());
    }

    @Test
    void typedWritesTakeJsonNumbersAndTheRegisterBit() throws Exception {
        String write = "{" + ip + ",\"slaveId\":1,\"range\":";
        // v2 takes a JSON array; the test expects 9.6 to be stored as 10, and -7 to read back as
        // -7 through toShort.
        ok("/v2/modbus/ip/write", write + "\"HOLDING_REGISTER\",\"offset\":20,\"modbusDataType\":\"TWO_BYTE_INT_SIGNED\",\"data\":[-7,9.6]}");
        assertEquals(-7, image.getRegister(20).toShort());
        assertEquals(10, image.getRegister(21).getValue());
        // Coil data may mix 1, 0 and true.
        ok("/v2/modbus/ip/write", write + "\"COIL_STATUS\",\"offset\":0,\"modbusDataType\":\"BINARY\",\"data\":[1,0,true]}");
        assertTrue(image.getDigitalOut(0).isSet() && !image.getDigitalOut(1).isSet() && image.getDigitalOut(2).isSet());

        // v1 takes its data as a string; 1.5 as a float has the high word 0x3fc0, which lands in
        // register 22.
        ok("/v1/modbus/ip/write", write + "\"HOLDING_REGISTER\",\"offset\":22,\"modbusDataType\":\"FOUR_BYTE_FLOAT\",\"data\":\"1.5\"}");
        assertEquals(0x3fc0, image.getRegister(22).getValue());
        // BINARY on a holding register sets bit 0, so register 30, which held 30, becomes 31.
        ok("/v1/modbus/ip/write", write + "\"HOLDING_REGISTER\",\"offset\":30,\"modbusDataType\":\"BINARY\",\"data\":\"true\"}");
        assertEquals(31, image.getRegister(30).getValue()); // bit 0 of 30
        // A comma-separated string at offset 1 sets coil 1 and clears coil 2, which the v2 write
        // above had set.
        ok("/v1/modbus/ip/write", write + "\"COIL_STATUS\",\"offset\":1,\"modbusDataType\":\"BINARY\",\"data\":\"1,0\"}");
        assertTrue(image.getDigitalOut(1).isSet() && !image.getDigitalOut(2).isSet());
    }

    @Test
    void rawWritesSetRegistersAndCoils() throws Exception {
        String write = "{" + ip + ",\"slaveId\":1,\"range\":";
        // write-raw answers with the number of items written: 2 registers here and 1 coil below.
        assertEquals(2, ok("/v1/modbus/ip/write-raw", write + "\"HOLDING_REGISTER\",\"offset\":40,\"data\":[401,402]}").asInt());
        assertEquals(1, ok("/v2/modbus/ip/write-raw", write + "\"COIL_STATUS\",\"offset\":3,\"data\":[1]}").asInt());
        assertEquals(402, image.getRegister(41).getValue());
        assertTrue(image.getDigitalOut(3).isSet());
    }

    @Test
    void invalidInputIsAValidationError() throws Exception {
        // An empty host, which every request built from it is expected to reject.
        String noHost = "\"configuration\":{\"host\":\"\",\"port\":502}";
        String read = ",\"slaveId\":1,\"range\":\"HOLDING_REGISTER\",\"offset\":";
        for (String v : new String[] { "v1", "v2" }) {
            assertEquals(422, call("POST", "/" + v + "/modbus/ip/read-raw", "{" + noHost + read + "0,\"length\":1}").statusCode());
            assertEquals(422, call("POST", "/" + v + "/modbus/ip/scan", "{\"host\":\"\"}").statusCode());
            // Offset 70000 lies beyond the 16-bit address range of Modbus.
            assertEquals(422, call("POST", "/" + v + "/modbus/ip/read", "{" + ip + read + "70000,\"length\":1}").statusCode());
            // Same unknown data type in each version's own data format: a string for v1 and an
            // array for v2.
            assertEquals(422, call("POST", "/" + v + "/modbus/ip/write", "{" + ip + read
                    + "0,\"modbusDataType\":\"NO_SUCH_TYPE\",\"data\":" + (v.equals("v1") ? "\"1\"}" : "[1]}")).statusCode());
        }
        // The out-of-range offset on a write is checked for v1 only.
        assertEquals(422, call("POST", "/v1/modbus/ip/write", "{" + ip + read
                + "70000,\"modbusDataType\":\"TWO_BYTE_INT_SIGNED\",\"data\":\"1\"}").statusCode());
    }
}
