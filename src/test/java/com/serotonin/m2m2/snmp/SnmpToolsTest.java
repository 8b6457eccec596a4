package com.serotonin.m2m2.snmp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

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
import org.snmp4j.CommandResponder;
import org.snmp4j.CommandResponderEvent;
import org.snmp4j.PDU;
import org.snmp4j.Snmp;
import org.snmp4j.agent.CommandProcessor;
import org.snmp4j.agent.DefaultMOServer;
import org.snmp4j.agent.mo.snmp.CoexistenceInfo;
import org.snmp4j.agent.mo.snmp.CoexistenceInfoProvider;
import org.snmp4j.agent.mo.snmp.SNMPv2MIB;
import org.snmp4j.agent.mo.MOAccessImpl;
import org.snmp4j.agent.mo.MOScalar;
import org.snmp4j.agent.security.VACM;
import org.snmp4j.mp.MPv3;
import org.snmp4j.mp.StatusInformation;
import org.snmp4j.smi.Address;
import org.snmp4j.smi.Integer32;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.transport.DefaultUdpTransportMapping;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.serotonin.m2m2.DataTypes;
import com.serotonin.m2m2.Main;
import com.serotonin.m2m2.TestHome;
import com.serotonin.m2m2.db.dao.BaseDao;
import com.serotonin.m2m2.module.ModuleRegistry;
import com.serotonin.m2m2.snmp.mib.MangoSmiVisitor;
import com.serotonin.m2m2.snmp.vo.SnmpDataSourceVO;
import com.serotonin.m2m2.snmp.vo.SnmpPointLocatorVO;
import com.serotonin.m2m2.vo.DataPointVO;
import com.serotonin.m2m2.vo.dataSource.DeviceVO;

/**
 * The SNMP tools of REST v2 against an snmp4j agent in this JVM serving the system group (community public,
 * read and write) and one scalar of SNMP4J-DEMO-MIB, with a saved SNMP data source pointing at it.
 */
public class SnmpToolsTest {
    /**
     * Directory of the MIB text files that the MIB walk test uploads and copies into the MIB
     * store.
     */
    static final File MIBS = new File("src/test/resources/mibs");
    /**
     * OID of the read-only demo scalar that start registers with the value pump 1; dropping its
     * last four characters gives a walk root above it.
     */
    static final String DEMO_LABEL = "1.3.6.1.4.1.4976.2.30.4.1.1.0";
    static final HttpClient client = HttpClient.newHttpClient();
    static final ObjectMapper json = new ObjectMapper();
    static Main main;
    /**
     * REST root of the SNMP tools, set once the web server's actual port is known; each request
     * path is appended to it.
     */
    static String base;
    static Snmp agent, badAgent;
    /**
     * Kept so set-oid results can be read back from the agent's location and contact objects.
     */
    static SNMPv2MIB system;
    /**
     * Ports the OS assigned to agent and badAgent, read back once they are listening.
     */
    static int port, badPort;

    @BeforeAll
    static void start() throws Exception {
        main = TestHome.start();
        base = "http://127.0.0.1:" + main.getWebServer().getPort() + "/rest/v2/snmp";

        DefaultMOServer server = new DefaultMOServer();
        // The description test agent is what the root walk and getOneOid expect at
        // 1.3.6.1.2.1.1.1.0, and 72 is what the data-source get expects at 1.3.6.1.2.1.1.7.0.
        system = new SNMPv2MIB(new OctetString("test agent"), new OID("1.3.6.1.4.1.4976"), new Integer32(72));
        system.registerMOs(server, null);
        // The demo scalar is registered with no context, like the system group, so a walk under
        // the demo root finds it.
        server.register(new MOScalar<>(new OID(DEMO_LABEL), MOAccessImpl.ACCESS_READ_ONLY, new OctetString("pump 1")), null);
        // The engine ID is generated locally and reused below as the context engine ID of the one
        // coexistence entry.
        CommandProcessor processor = new CommandProcessor(new OctetString(MPv3.createLocalEngineID()));
        processor.addMOServer(server);
        // Community public only, with access to everything
        OctetString engineId = processor.getContextEngineID();
        // Community public maps to a coexistence entry and every other community maps to null, so
        // a request with any other community goes unanswered; the wrong-community test depends on
        // this to get a timeout.
        processor.setCoexistenceProvider(new CoexistenceInfoProvider() {
            public CoexistenceInfo[] getCoexistenceInfo(OctetString community) {
                return community.toString().equals("public")
                        ? new CoexistenceInfo[] { new CoexistenceInfo(community, engineId, new OctetString()) } : null;
            }

            public OctetString getCommunity(OctetString securityName, OctetString engineId, OctetString context) {
                return null;
            }

            public boolean passesFilter(Address address, CoexistenceInfo info) {
                return true;
            }
        });
        // Every access check passes and the view is always named all, so reads and writes both
        // succeed without any VACM tables.
        processor.setVacm(new VACM() {
            public int isAccessAllowed(OctetString context, OctetString name, int model, int level, int view, OID oid) {
                return VACM_OK;
            }

            public int isAccessAllowed(OctetString viewName, OID oid) {
                return VACM_OK;
            }

            public OctetString getViewName(OctetString context, OctetString name, int model, int level, int view) {
                return new OctetString("all");
            }
        });
        agent = listen(processor);
        // The transport was bound to port 0, so the real port is read from its first and only
        // transport mapping.
        port = ((UdpAddress) agent.getMessageDispatcher().getTransportMappings().iterator().next().getListenAddress()).getPort();

        // An agent that answers everything with an error at a variable index the request does not have
        badAgent = listen(new CommandResponder() {
            // The request PDU itself becomes the response, so its bindings and request ID go back
            // unchanged along with genErr.
            public <A extends Address> void processPdu(CommandResponderEvent<A> e) {
                PDU pdu = e.getPDU();
                pdu.setType(PDU.RESPONSE);
                pdu.setErrorStatus(PDU.genErr);
                pdu.setErrorIndex(7);
                // returnResponsePdu throws checked exceptions that processPdu cannot declare, so
                // they are rethrown unchecked.
                try {
                    e.getMessageDispatcher().returnResponsePdu(e.getMessageProcessingModel(), e.getSecurityModel(),
                            e.getSecurityName(), e.getSecurityLevel(), pdu, e.getMaxSizeResponsePDU(),
                            e.getStateReference(), new StatusInformation());
                } catch (Exception ex) {
                    throw new RuntimeException(ex);
                }
                e.setProcessed(true);
            }
        });
        badPort = ((UdpAddress) badAgent.getMessageDispatcher().getTransportMappings().iterator().next().getListenAddress()).getPort();

        SnmpDataSourceVO ds = new SnmpDataSourceVO();
        ds.setXid("DS_SNMP");
        ds.setName("agent");
        ds.setHost("127.0.0.1");
        ds.setPort(port);
        // The data source is saved first because the device and both points link to the id that
        // the save assigns.
        BaseDao.dataSourceDao.saveDataSource(ds);
        DeviceVO dv = ds.createDevice();
        dv.setXid("DV_SNMP");
        dv.setName("agent");
        BaseDao.deviceDao.save(dv);
        // The points are saved with 1.3.6.1.2.1.1.5.0 first; listTheDataSourcesOids relies on this
        // order when it expects the demo OID at index 1.
        for (String oid : new String[] { "1.3.6.1.2.1.1.5.0", DEMO_LABEL }) {
            DataPointVO dp = new DataPointVO();
            // Each xid is DP_ followed by the OID, and the oids listing must echo it as pointXid.
            dp.setXid("DP_" + oid);
            dp.setName(oid);
            dp.setDataSourceId(ds.getId());
            dp.setDeviceId(dv.getId());
            SnmpPointLocatorVO locator = new SnmpPointLocatorVO();
            locator.setOid(oid);
            locator.setDataTypeId(DataTypes.ALPHANUMERIC);
            dp.setPointLocator(locator);
            BaseDao.dataPointDao.saveDataPoint(dp);
        }
    }

    static Snmp listen(CommandResponder responder) throws Exception {
        Snmp snmp = new Snmp(new DefaultUdpTransportMapping(new UdpAddress("127.0.0.1/0")));
        snmp.addCommandResponder(responder);
        snmp.listen();
        return snmp;
    }

    @AfterAll
    static void stop() throws Exception {
        // Both agents are static and shared by every test, so they are closed only here, before
        // the application stops.
        agent.close();
        badAgent.close();
        main.stop();
    }

    /**
     * Every call carries the admin Basic credentials; a null contentType sends no Content-Type
     * header and a null body sends an empty one.
     */
    static HttpResponse<String> send(String method, String path, String contentType, String body) throws Exception {
        HttpRequest.Builder b = HttpRequest.newBuilder(URI.create(base + path))
                .header("Authorization", "Basic " + Base64.getEncoder().encodeToString("admin:secret".getBytes()));
        if (contentType != null)
            b.header("Content-Type", contentType);
        b.method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
        return client.send(b.build(), HttpResponse.BodyHandlers.ofString());
    }

    static HttpResponse<String> post(String path, String body) throws Exception {
        return send("POST", path, "application/json", body);
    }

    /**
     * Builds the v2c settings JSON for the in-JVM agent; more is inserted just before the closing
     * brace, so it must be empty or begin with a comma, as in a value or timeout field.
     */
    static String settings(String oid, String more) {
        return "{\"version\":\"v2c\",\"host\":\"127.0.0.1\",\"port\":" + port + ",\"readCommunity\":\"public\",\"oid\":\""
                + oid + "\"" + more + "}";
    }

    /**
     * Polls the walk the response started until it is finished (10 s at most).
     */
    static JsonNode finished(HttpResponse<String> started) throws Exception {
        // A started walk answers 201 with its id in the body and a Location header that points at
        // its status.
        assertEquals(201, started.statusCode(), started.body());
        String id = json.readTree(started.body()).get("id").asText();
        assertTrue(started.headers().firstValue("Location").get().endsWith("/rest/v2/snmp/walk-status/" + id));
        // 200 polls 50 ms apart give the walk 10 s; finished is true for any end state, including
        // ERROR, so callers check status themselves.
        for (int i = 0; i < 200; i++) {
            JsonNode status = json.readTree(send("GET", "/walk-status/" + id, null, null).body());
            if (status.get("finished").asBoolean())
                return status;
            Thread.sleep(50);
        }
        throw new AssertionError("The walk never finished");
    }

    /**
     * Returns the first result whose oid matches exactly, failing with the whole walk in the
     * message when none does.
     */
    static JsonNode result(JsonNode walk, String oid) {
        for (JsonNode r : walk.get("results"))
            if (r.get("oid").asText().equals(oid))
                return r;
        throw new AssertionError(oid + " not in " + walk);
    }

    @Test
    void walkFromARootOidAndCancelOne() throws Exception {
        JsonNode walk = finished(post("/walk", settings("1.3.6.1.2.1.1", "")));
        assertEquals("FINISHED", walk.get("status").asText(), walk.toString());
        assertEquals("test agent", result(walk, "1.3.6.1.2.1.1.1.0").get("value").asText());
        // At least seven results are expected from the system group that SNMPv2MIB registered.
        assertTrue(walk.get("count").asInt() >= 7);

        // Cancelling a finished walk leaves it finished, with its results.
        String done = walk.get("id").asText();
        // DELETE on a finished walk answers 200 but leaves it alone; the GET below proves that the
        // status and count survive.
        assertEquals(200, send("DELETE", "/walk-status/" + done, null, null).statusCode());
        JsonNode kept = json.readTree(send("GET", "/walk-status/" + done, null, null).body());
        assertEquals("FINISHED", kept.get("status").asText());
        assertEquals(walk.get("count"), kept.get("count"));

        // A walk still running (nothing answers on port 1) is cancelled.
        String id = json.readTree(post("/walk", settings("1.3", "").replace(":" + port + ",", ":1,")).body()).get("id").asText();
        // The walk is cancelled straight after it starts, so its status must read CANCELLED rather
        // than ERROR or FINISHED.
        assertEquals(200, send("DELETE", "/walk-status/" + id, null, null).statusCode());
        assertEquals("CANCELLED", json.readTree(send("GET", "/walk-status/" + id, null, null).body()).get("status").asText());
    }

    @Test
    void walkWithTheDataSourcesSettings() throws Exception {
        // With no body, host, port and community come from DS_SNMP; the rootOID query parameter
        // narrows the walk to the 1.3.6.1.2.1.1.4 subtree, which holds a single instance.
        JsonNode walk = finished(post("/walk/DS_SNMP?rootOID=1.3.6.1.2.1.1.4", null));
        assertEquals(1, walk.get("count").asInt(), walk.toString());
        assertEquals("1.3.6.1.2.1.1.4.0", walk.get("results").get(0).get("oid").asText());
    }

    @Test
    void walkWithUploadedMibsAndWithTheMibStore() throws Exception {
        // The multipart body is assembled by hand with boundary b: a rootOID field first, then one
        // text/plain part per MIB.
        StringBuilder body = new StringBuilder("--b\r\nContent-Disposition: form-data; name=\"rootOID\"\r\n\r\n1.3.6.1.4.1.4976\r\n");
        // Numbers the file parts file0, file1 and file2.
        int n = 0;
        for (String mib : new String[] { "AGENTPP-GLOBAL-REG", "SNMP4J-AGENT-REG", "SNMP4J-DEMO-MIB" })
            body.append("--b\r\nContent-Disposition: form-data; name=\"file").append(n++).append("\"; filename=\"")
                    .append(mib).append(".txt\"\r\nContent-Type: text/plain\r\n\r\n")
                    .append(Files.readString(new File(MIBS, mib + ".txt").toPath())).append("\r\n");
        body.append("--b--\r\n");
        // The uploaded MIBs give the demo OID its symbol name and description in the walk results.
        JsonNode walk = finished(send("POST", "/mib-walk/DS_SNMP", "multipart/form-data; boundary=b", body.toString()));
        JsonNode label = result(walk, DEMO_LABEL);
        assertEquals("pump 1", label.get("value").asText());
        assertEquals("snmp4jDemoLabel", label.get("symbolName").asText(), walk.toString());
        assertEquals("A label.", label.get("description").asText());

        // A MIB the parser refuses ends the walk with an error, and the walk expires like any other
        body = new StringBuilder("--b\r\nContent-Disposition: form-data; name=\"rootOID\"\r\n\r\n1.3\r\n"
                + "--b\r\nContent-Disposition: form-data; name=\"f\"; filename=\"BAD-MIB.txt\"\r\n\r\n"
                + "BAD-MIB DEFINITIONS ::= BEGIN\r\nx OBJECT IDENTIFIER ::= { nowhere 1\r\nEND\r\n--b--\r\n");
        // The one OID assignment in this MIB never closes its brace.
        walk = finished(send("POST", "/mib-walk/DS_SNMP", "multipart/form-data; boundary=b", body.toString()));
        assertEquals("ERROR", walk.get("status").asText());
        // Even a walk that ended in ERROR carries its expiry time as a number.
        assertTrue(walk.get("expires").isNumber(), walk.toString());

        // Files copied into this root can be named in a walk's filenames list once useMibFiles is
        // true.
        File store = ModuleRegistry.getFileStoreDefinition("SNMP_MIB_STORE").getRoot();
        for (String mib : new String[] { "AGENTPP-GLOBAL-REG", "SNMP4J-AGENT-REG", "SNMP4J-DEMO-MIB" })
            Files.copy(new File(MIBS, mib + ".txt").toPath(), new File(store, mib + ".txt").toPath());
        // Dropping .1.0, the last four characters of DEMO_LABEL, gives the root
        // 1.3.6.1.4.1.4976.2.30.4.1, which still contains the demo scalar.
        walk = finished(post("/walk", settings(DEMO_LABEL.substring(0, DEMO_LABEL.length() - 4), ",\"useMibFiles\":true,"
                + "\"filenames\":[\"AGENTPP-GLOBAL-REG.txt\",\"SNMP4J-AGENT-REG.txt\",\"SNMP4J-DEMO-MIB.txt\"]")));
        assertEquals("snmp4jDemoLabel", result(walk, DEMO_LABEL).get("symbolName").asText(), walk.toString());
    }

    @Test
    void getOneOid() throws Exception {
        // A get with settings in the body answers with the value as plain text, whereas the
        // data-source get below answers JSON, hence readTree.
        assertEquals("test agent", post("/get-oid", settings("1.3.6.1.2.1.1.1.0", "")).body());
        assertEquals(72, json.readTree(send("GET", "/get-oid/DS_SNMP?oid=1.3.6.1.2.1.1.7.0", null, null).body()).asInt());
    }

    @Test
    void setOneOidWithAndWithoutADataType() throws Exception {
        // The value is sent without a dataType and must still land in the agent's location object.
        assertEquals(200, post("/set-oid", settings("1.3.6.1.2.1.1.6.0", ",\"value\":\"hall A\"")).statusCode());
        assertEquals("hall A", system.getLocation().toString());
        // Through the data source only oid, value and dataType are sent; host and community come
        // from DS_SNMP.
        HttpResponse<String> r = post("/set-oid/DS_SNMP", "{\"oid\":\"1.3.6.1.2.1.1.4.0\",\"value\":\"ops\",\"dataType\":\"OCTET_STRING\"}");
        assertEquals(200, r.statusCode(), r.body());
        assertEquals("ops", system.getContact().toString());
    }

    @Test
    void listTheDataSourcesOids() throws Exception {
        // One entry per saved point, in save order.
        JsonNode oids = json.readTree(send("GET", "/DS_SNMP/oids", null, null).body());
        assertEquals(2, oids.size());
        assertEquals("DP_" + DEMO_LABEL, oids.get(1).get("pointXid").asText());
        assertEquals(DEMO_LABEL, oids.get(1).get("oid").asText());
    }

    @Test
    void wrongCommunityUnknownHostAndBadErrorIndexAnswerWithMessages() throws Exception {
        // Timing starts before the request: with a 300 ms timeout and one retry, the unanswered
        // request must fail well within 5 s.
        long t = System.currentTimeMillis();
        HttpResponse<String> r = post("/get-oid", settings("1.3.6.1.2.1.1.1.0", ",\"timeout\":300,\"retries\":1")
                .replace("public", "wrong"));
        assertEquals(500, r.statusCode());
        assertTrue(r.body().contains("No response from the SNMP agent"), r.body());
        assertTrue(System.currentTimeMillis() - t < 5000);

        // The reserved .invalid domain never resolves, and the error message must name the host.
        r = post("/get-oid", settings("1.3.6.1.2.1.1.1.0", "").replace("127.0.0.1", "no-such-host.invalid"));
        assertEquals(500, r.statusCode());
        assertTrue(r.body().contains("no-such-host.invalid"), r.body());

        // badAgent's reply names a variable index that the request lacks; the answer must still be
        // a 500 whose body contains code 3.
        r = post("/get-oid", settings("1.3.6.1.2.1.1.1.0", "").replace(":" + port, ":" + badPort));
        assertEquals(500, r.statusCode());
        assertTrue(r.body().contains("\"code\":3"), r.body());
    }

    @Test
    void visitorMainPrintsTheSymbolsOfItsMibs() throws Exception {
        // Runs MangoSmiVisitor's main in a separate JVM on this test's classpath; stderr is merged
        // with stdout so that any failure shows in the assertion message.
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
                System.getProperty("java.class.path"), MangoSmiVisitor.class.getName())
                .redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes());
        // waitFor returns the exit code, which must be 0.
        assertEquals(0, p.waitFor(), out);
        assertTrue(out.contains("\"symbolIdentifier\": \"snmp4jDemoSetpoint\""), out);
        // A module's description is its own, not that of the TEXTUAL-CONVENTION after it
        assertTrue(out.contains("\"description\": \"Configuration of the test agent.\",\n\t\"accessible\": \"null\",\n\t"
                + "\"OIDStr\": \"1.3.6.1.4.1.4976.2.30.2\""), out);
    }
}
