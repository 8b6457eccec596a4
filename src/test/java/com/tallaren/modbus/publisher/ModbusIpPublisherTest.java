/*
 * Starts the application, creates points of every data type on test data sources, and saves Modbus
 * IP publishers through the same DWR plaincall that the edit page's script makes. A j2mod TCP
 * master then reads and writes their registers, and the tests check the resulting point values and
 * events. start must run first: it picks the shared port, fixes every point's register mapping and
 * connects the master that all tests use. Values written by one test persist into the next, so
 * tests that read first set the values they expect. The helpers turn points into DWR fields, parse
 * DWR replies and read or build registers.
 */
package com.tallaren.modbus.publisher;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.ghgande.j2mod.modbus.ModbusSlaveException;
import com.ghgande.j2mod.modbus.facade.ModbusTCPMaster;
import com.ghgande.j2mod.modbus.procimg.InputRegister;
import com.ghgande.j2mod.modbus.procimg.Register;
import com.ghgande.j2mod.modbus.procimg.SimpleRegister;
import com.serotonin.m2m2.Common;
import com.serotonin.m2m2.DataTypes;
import com.serotonin.m2m2.Main;
import com.serotonin.m2m2.TestHome;
import com.serotonin.m2m2.db.dao.BaseDao;
import com.serotonin.m2m2.rt.RuntimeManager;
import com.serotonin.m2m2.rt.dataImage.PointValueTime;
import com.serotonin.m2m2.rt.dataImage.types.AlphanumericValue;
import com.serotonin.m2m2.rt.dataImage.types.BinaryValue;
import com.serotonin.m2m2.rt.dataImage.types.DataValue;
import com.serotonin.m2m2.rt.dataImage.types.MultistateValue;
import com.serotonin.m2m2.rt.dataImage.types.NumericValue;
import com.serotonin.m2m2.rt.event.type.PublisherEventType;
import com.serotonin.m2m2.vo.DataPointVO;
import com.serotonin.modbus4j.code.DataType;
import com.tallaren.modbus.publisher.rt.ModbusIpPublisherRT;
import com.tallaren.modbus.publisher.rt.ModbusPublisherRT;

/**
 * Modbus IP publishers saved through their DWR call serve points to a j2mod master on 127.0.0.1 and take its
 * writes. Publisher A (slave 1, strict addressing) and B (slave 2) share one port.
 */
public class ModbusIpPublisherTest {
    /**
     * Register table codes sent as registerType; 5 lies outside them and is used by the
     * unsupported-type test.
     */
    static final int COIL = 1, INPUT = 2, HOLDING = 3, INPUT_REGISTER = 4;
    static Main main;
    static String base;
    static final HttpClient client = HttpClient.newHttpClient();
    /**
     * port is shared by both publishers; a and b are their ids, parsed from the DWR replies.
     */
    static int port, a, b;
    static DataPointVO n2, n4, n8, f4, u2, ro, bin, bin2, ms, an, ns, st, st2, d4, ms1, bin3;
    static ModbusTCPMaster master;

    @BeforeAll
    static void start() throws Exception {
        main = TestHome.start();
        base = "http://127.0.0.1:" + main.getWebServer().getPort();
        DataPointVO[] p = TestHome.startPoints("n2", "n4", "n8", "f4", "u2", "ro");
        n2 = p[0];
        n4 = set(p[1], new NumericValue(100000));
        n8 = set(p[2], new NumericValue(1.5));
        f4 = p[3];
        u2 = p[4];
        ro = set(p[5], new NumericValue(5));
        // typed swaps in a locator of the wanted data type and settability, and set then gives the
        // point a current value to publish.
        bin = set(typed("bin", DataTypes.BINARY, true), new BinaryValue(true));
        bin2 = set(typed("bin2", DataTypes.BINARY, true), new BinaryValue(true));
        ms = set(typed("ms", DataTypes.MULTISTATE, true), new MultistateValue(3));
        an = set(typed("an", DataTypes.ALPHANUMERIC, true), new AlphanumericValue("Hi!"));
        // ns is numeric but not settable, for the not-settable event test.
        ns = set(typed("ns", DataTypes.NUMERIC, false), new NumericValue(8));
        d4 = set(TestHome.startPoints("d4")[0], new NumericValue(1000));
        ms1 = set(typed("ms1", DataTypes.MULTISTATE, true), new MultistateValue(1));
        bin3 = set(typed("bin3", DataTypes.BINARY, true), new BinaryValue(false));
        // st and st2 are mapped while their data sources are stopped.
        st = stop(TestHome.startPoints("st")[0]);
        st2 = stop(TestHome.startPoints("st2")[0]);
        // Opening and closing a server socket on port 0 borrows a free port number for the
        // publishers.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        // st is mapped twice, to holding 80 and coil 5; d4 uses a six-field array whose last field
        // gives two decimal places; an spans four registers because for VARCHAR the fifth field is
        // a register count rather than a read-only flag.
        a = id(save(1, port, true, pt(n2, HOLDING, 0, DataType.TWO_BYTE_INT_SIGNED, 0),
                pt(n4, INPUT_REGISTER, 0, DataType.FOUR_BYTE_INT_SIGNED, 0),
                pt(n8, HOLDING, 10, DataType.EIGHT_BYTE_FLOAT, 0), pt(bin, COIL, 0, DataType.BINARY, 0),
                pt(bin2, INPUT, 1, DataType.BINARY, 0), pt(ms, HOLDING, 20, DataType.FOUR_BYTE_INT_SIGNED, 0),
                pt(u2, HOLDING, 40, DataType.TWO_BYTE_INT_UNSIGNED, 0), pt(f4, HOLDING, 50, DataType.FOUR_BYTE_FLOAT, 0),
                pt(st, HOLDING, 80, DataType.TWO_BYTE_INT_SIGNED, 0), pt(st, COIL, 5, DataType.BINARY, 0),
                pt(st2, HOLDING, 90, DataType.TWO_BYTE_INT_SIGNED, 0),
                new int[] { d4.getId(), HOLDING, 30, DataType.FOUR_BYTE_INT_SIGNED, 0, 2 },
                pt(ms1, HOLDING, 34, DataType.TWO_BYTE_INT_SIGNED, 0), pt(bin3, HOLDING, 36, DataType.BINARY, 0),
                pt(an, HOLDING, 100, DataType.VARCHAR, 4)));
        // Slave 2 maps n2 again at offset 0, but as a four-byte float; ro's fifth field, 1, marks
        // it read-only.
        b = id(save(2, port, false, pt(n2, HOLDING, 0, DataType.FOUR_BYTE_FLOAT, 0),
                pt(ro, HOLDING, 60, DataType.TWO_BYTE_INT_SIGNED, 1), pt(ns, HOLDING, 70, DataType.TWO_BYTE_INT_SIGNED, 0)));
        // Connects only after both saves, retrying while the port is not yet accepting.
        master = connect(port);
    }

    @AfterAll
    static void stop() {
        master.disconnect();
        main.stop();
    }

    /**
     * The four sets below restore values that other tests overwrite, since the tests may run in
     * any order.
     */
    @Test
    void servesCurrentValuesOfEveryType() throws Exception {
        set(n8, new NumericValue(1.5));
        set(ms, new MultistateValue(3));
        set(an, new AlphanumericValue("Hi!"));
        set(bin, new BinaryValue(true));
        // n4's 100000 as a four-byte signed integer, high word first: 100000 = 1 × 65536 + 34464,
        // giving registers 1 and 34464.
        assertArrayEquals(new int[] { 1, 34464 }, values(master.readInputRegisters(1, 0, 2)));
        // 1.5 as an IEEE 754 double is 0x3FF8000000000000, spread over four registers high word
        // first.
        assertArrayEquals(new int[] { 0x3ff8, 0, 0, 0 }, regs(1, 10, 4));
        assertArrayEquals(new int[] { 0, 3 }, regs(1, 20, 2));
        // Two characters per register with the first in the high byte: H and i, then ! and a zero
        // byte, then zero padding up to four registers.
        assertArrayEquals(new int[] { 'H' << 8 | 'i', '!' << 8, 0, 0 }, regs(1, 100, 4));
        // bin is a coil at 0 and bin2 an input discrete at 1, and both hold true.
        assertTrue(master.readCoils(1, 0, 1).getBit(0));
        assertTrue(master.readInputDiscretes(1, 1, 1).getBit(0));
    }

    @Test
    void mastersWritesSetThePoints() throws Exception {
        // Each write must reach the mapped point's runtime value.
        master.writeCoil(1, 0, false);
        assertEquals(false, value(bin).getBooleanValue());
        master.writeSingleRegister(1, 0, new SimpleRegister(7));
        assertEquals(7, value(n2).getDoubleValue());
        // 0x4004 followed by three zero words is the double 2.5.
        master.writeMultipleRegisters(1, 10, regs(0x4004, 0, 0, 0));
        assertEquals(2.5, value(n8).getDoubleValue());
        master.writeMultipleRegisters(1, 20, regs(0, 2));
        assertEquals(2, value(ms).getIntegerValue());
        // O and K fill the first register, and the zero register adds no characters, so the point
        // reads OK.
        master.writeMultipleRegisters(1, 100, regs('O' << 8 | 'K', 0));
        assertEquals("OK", value(an).getStringValue());
    }

    @Test
    void readOnlyPointIgnoresWritesAndNonSettablePointRaisesItsEvent() throws Exception {
        // ro is mapped read-only on slave 2, so the write is dropped and the value stays 5.
        master.writeSingleRegister(2, 60, new SimpleRegister(9));
        assertEquals(5, value(ro).getDoubleValue());
        // ns is mapped, but its locator isn't settable, so the value stays 8 and publisher b
        // raises DATA_POINT_NOT_SETTABLE.
        master.writeSingleRegister(2, 70, new SimpleRegister(9));
        assertEquals(8, value(ns).getDoubleValue());
        assertNotNull(Common.eventManager.getActiveEvent(new PublisherEventType(b, ModbusPublisherRT.DATA_POINT_NOT_SETTABLE)));
    }

    @Test
    void strictAddressingAnswersAnUnmappedAddressWithAnException() throws Exception {
        // Strict slave 1 maps nothing at input register 5 and answers Modbus exception 2, illegal
        // data address; slave 2 isn't strict and answers 0.
        assertEquals(2, assertThrows(ModbusSlaveException.class, () -> master.readInputRegisters(1, 5, 1)).getType());
        assertEquals(0, master.readInputRegisters(2, 5, 1)[0].getValue());
    }

    @Test
    void twoPublishersWithDifferentSlaveIdsShareOnePort() throws Exception {
        set(n2, new NumericValue(-1));
        // -1 as a two-byte signed integer reads 0xFFFF on slave 1.
        assertArrayEquals(new int[] { 0xffff }, regs(1, 0, 1));
        // The same -1 as a four-byte float on slave 2 is 0xBF800000, read as 0xBF80 and 0.
        assertArrayEquals(new int[] { 0xbf80, 0 }, regs(2, 0, 2));
    }

    @Test
    void editPageShowsThePublisherSavedThroughDwr() throws Exception {
        String page = send(HttpRequest.newBuilder(URI.create(base + "/publisher_edit?pid=" + b))).body();
        // The port, ns's offset and the queue warning size sent by save must all come back from
        // the stored publisher.
        assertTrue(page.contains("\"port\":" + port) && page.contains("\"offset\":70") && page.contains("\"queueWarningSize\":50"), page);
    }

    // Faults the first commit had

    @Test
    void unsignedTwoByteRegisterIsWrittenUnsigned() throws Exception {
        // 65535 must come back as 65535, not as the signed -1.
        master.writeSingleRegister(1, 40, new SimpleRegister(65535));
        assertEquals(65535, value(u2).getDoubleValue());
    }

    @Test
    void fourBytePointWithoutValueTakesAWrite() throws Exception {
        // f4 was never given a value; 0x4020 followed by 0 is the float 2.5.
        master.writeMultipleRegisters(1, 50, regs(0x4020, 0));
        assertEquals(2.5, value(f4).getDoubleValue());
    }

    @Test
    void oneWordWritesDecodeAsTheReadsEncode() throws Exception {
        assertArrayEquals(new int[] { 1, 34464 }, regs(1, 30, 2)); // 1000.00 with two decimal places
        // Writing only the low word 0 keeps the high word 1: 1 × 65536 = 65536, and dividing by
        // 100 for two decimal places gives 655.36.
        master.writeSingleRegister(1, 31, new SimpleRegister(0));
        assertEquals(655.36, value(d4).getDoubleValue());
        // ms1 is multistate in a single two-byte register, so a one-register write sets it to 4.
        master.writeSingleRegister(1, 34, new SimpleRegister(4));
        assertEquals(4, value(ms1).getIntegerValue());
        // bin3 is binary in a holding register; writing 1 makes it true.
        master.writeSingleRegister(1, 36, new SimpleRegister(1));
        assertEquals(true, value(bin3).getBooleanValue());
    }

    @Test
    void writeToAPointWhoseDataSourceIsStoppedRaisesNotSettable() throws Exception {
        // Both of st's mappings are written while its data source is stopped, and publisher a must
        // raise the not-settable event.
        master.writeSingleRegister(1, 80, new SimpleRegister(3));
        master.writeCoil(1, 5, true);
        assertNotNull(Common.eventManager.getActiveEvent(new PublisherEventType(a, ModbusPublisherRT.DATA_POINT_NOT_SETTABLE)));
    }

    @Test
    void pointLeavesTheImageWhenItsDataSourceStopsAgain() throws Exception {
        RuntimeManager rm = (RuntimeManager) Common.runtimeManager;
        // Starting st2's data source and stopping it again must take the point back out of the
        // image, so strict slave 1 then answers address 90 with an exception.
        rm.startDataSource(BaseDao.dataSourceDao.getDataSource(st2.getDataSourceId()));
        stop(st2);
        assertThrows(ModbusSlaveException.class, () -> master.readMultipleRegisters(1, 90, 1));
    }

    @Test
    void secondPublisherOnAPortThatFailedSavesAndReportsIt() throws Exception {
        // Holding the port open keeps the new publisher's listener from binding it.
        try (ServerSocket taken = new ServerSocket(0)) {
            int c = id(save(1, taken.getLocalPort(), false));
            PublisherEventType initError = new PublisherEventType(c, ModbusIpPublisherRT.MODBUS_INIT_ERROR_EVENT);
            // Polls 100 × 50 ms, 5 s at most, for the init error event.
            for (int i = 0; i < 100 && Common.eventManager.getActiveEvent(initError) == null; i++)
                Thread.sleep(50);
            assertNotNull(Common.eventManager.getActiveEvent(initError));
            // A second publisher on the port that failed must still save; id asserts that the
            // reply carries an id.
            id(save(2, taken.getLocalPort(), false));
        }
    }

    @Test
    void publisherWithAnUnsupportedRegisterTypeIsSavedButNotStarted() throws Exception {
        DataPointVO p = TestHome.startPoints("r5")[0];
        // Register type 5 is none of the four tables, yet the publisher must still be stored.
        int c = id(save(3, port, false, pt(p, 5, 0, DataType.TWO_BYTE_INT_SIGNED, 0)));
        assertNotNull(BaseDao.publisherDao.getPublisher(c));
        stop(p); // the failed runtime no longer listens to its point
    }

    //
    // Helpers
    //
    static DataPointVO typed(String name, int dataType, boolean settable) {
        // The data source is stopped before the locator changes and started again after the save,
        // so the running point uses the new locator.
        DataPointVO dp = stop(TestHome.startPoints(name)[0]);
        dp.setPointLocator(new Typed(dataType, settable));
        BaseDao.dataPointDao.saveDataPoint(dp);
        ((RuntimeManager) Common.runtimeManager).startDataSource(BaseDao.dataSourceDao.getDataSource(dp.getDataSourceId()));
        return dp;
    }

    static DataPointVO stop(DataPointVO dp) {
        ((RuntimeManager) Common.runtimeManager).stopDataSource(dp.getDataSourceId());
        return dp;
    }

    static DataPointVO set(DataPointVO dp, DataValue v) {
        // Updates the runtime point directly, stamped now, without going through its data source.
        Common.runtimeManager.getDataPoint(dp.getId()).updatePointValue(new PointValueTime(v, Common.now()));
        return dp;
    }

    static PointValueTime value(DataPointVO dp) {
        return Common.runtimeManager.getDataPoint(dp.getId()).getPointValue();
    }

    /**
     * Reads holding registers; the int-varargs overload below instead builds registers for
     * writing.
     */
    static int[] regs(int unit, int offset, int count) throws Exception {
        return values(master.readMultipleRegisters(unit, offset, count));
    }

    static int[] values(InputRegister[] regs) {
        int[] v = new int[regs.length];
        for (int i = 0; i < v.length; i++)
            v[i] = regs[i].getValue();
        return v;
    }

    static Register[] regs(int... values) {
        Register[] r = new Register[values.length];
        for (int i = 0; i < r.length; i++)
            r[i] = new SimpleRegister(values[i]);
        return r;
    }

    static ModbusTCPMaster connect(int port) throws Exception {
        // Up to 51 attempts 100 ms apart, each with a fresh master; the last failure is rethrown.
        for (int i = 0;; i++) {
            ModbusTCPMaster m = new ModbusTCPMaster("127.0.0.1", port);
            try {
                m.connect();
                return m;
            } catch (Exception e) {
                if (i == 50)
                    throw e;
                Thread.sleep(100);
            }
        }
    }

    /** A published point's fields for the DWR call. */
    static int[] pt(DataPointVO dp, int table, int offset, int dataType, int countOrReadOnly) {
        // Fields in the order save expects: point id, register table, offset, Modbus data type,
        // then the read-only flag or, for VARCHAR, the register count.
        return new int[] { dp.getId(), table, offset, dataType, countOrReadOnly };
    }

    /**
     * Opens the edit page of a new Modbus IP publisher and saves it through DWR's plaincall, as the page's script
     * does; returns DWR's answer. A point's fields are pt's, and a sixth, decimalPlaces, may follow.
     */
    static String save(int slaveId, int port, boolean strict, int[]... points) throws Exception {
        // The edit page creates the HTTP session, whose name=value cookie is reused for both DWR
        // calls.
        String session = send(HttpRequest.newBuilder(URI.create(base + "/publisher_edit?typeName=MODBUS_IP")))
                .headers().firstValue("Set-Cookie").get().split(";")[0];
        // generateId returns the DWR session id as the callback's third argument; the save needs
        // it both in the cookie and as the script session prefix.
        String dwrSession = reply(dwr("__System", "generateId", session, "scriptSessionId=\n"), "handleCallback\\(\"0\",\"0\",\"([^\"]+)\"");
        StringBuilder b = new StringBuilder();
        String[] names = { "dataPointId", "registerType", "offset", "modbusDataType", "", "decimalPlaces" };
        String refs = "";
        // e numbers every call element across all points, so the references never collide.
        int e = 0;
        for (int[] p : points) {
            String obj = "";
            for (int i = 0; i < p.length; i++) {
                // Field 4 becomes a boolean readOnly, true when it is 1, except for VARCHAR, where
                // it is the numeric registerCount; names[4] itself is never read.
                boolean ro = i == 4 && p[3] != DataType.VARCHAR;
                b.append("c0-e").append(++e).append(ro ? "=boolean:" + (p[4] == 1) : "=number:" + p[i]).append('\n');
                obj += (i > 0 ? ", " : "") + (i != 4 ? names[i] : ro ? "readOnly" : "registerCount") + ":reference:c0-e" + e;
            }
            // Each point becomes an object that references its field elements, and the array
            // parameter lists these objects.
            b.append("c0-e").append(++e).append("=Object_Object:{").append(obj).append("}\n");
            refs += (refs.isEmpty() ? "" : ",") + "reference:c0-e" + e;
        }
        // The xid, MB_ plus the slave id and port, is sent as both of the first two parameters, so
        // saves that differ in slave id or port get distinct xids.
        String xid = "string:MB_" + slaveId + "_" + port;
        // Parameters are positional: the xid, the points, the slave id, the port and the strict
        // flag last vary, and the rest are fixed.
        String[] params = { xid, xid, "boolean:true", "array:[" + refs + "]", "number:" + slaveId, "number:" + port,
                "boolean:false", "number:50", "number:500", "number:0", "boolean:false", "number:5", "number:2",
                "boolean:false", "number:1", "number:5", "boolean:" + strict };
        for (int i = 0; i < params.length; i++)
            b.append("c0-param").append(i).append('=').append(params[i]).append('\n');
        b.append("scriptSessionId=").append(dwrSession).append("/page12-3456\n");
        // The DWR session travels as DWRSESSIONID in the same cookie header as the HTTP session.
        return dwr("ModbusPublisherDwr", "savePersistentSender", session + "; DWRSESSIONID=" + dwrSession, b.toString());
    }

    static int id(String dwrReply) {
        // The new publisher's id is read from the data:{id:N} object in the reply; reply fails the
        // test when it is absent.
        return Integer.parseInt(reply(dwrReply, "data:\\{id:(\\d+)\\}"));
    }

    /**
     * Returns the first capture group of the first match, failing with the body shown when nothing
     * matches.
     */
    static String reply(String body, String regex) {
        Matcher m = Pattern.compile(regex).matcher(body);
        assertTrue(m.find(), body);
        return m.group(1);
    }

    static String dwr(String script, String method, String cookie, String lines) throws Exception {
        // One call per request, numbered 0, with the page path URL-encoded as the edit page.
        String body = "callCount=1\nc0-scriptName=" + script + "\nc0-methodName=" + method + "\nc0-id=0\n" + lines
                + "batchId=0\ninstanceId=0\npage=%2Fpublisher_edit\n";
        return send(HttpRequest.newBuilder(URI.create(base + "/dwr/call/plaincall/" + script + "." + method + ".dwr"))
                .header("Cookie", cookie).POST(HttpRequest.BodyPublishers.ofString(body))).body();
    }

    /**
     * Adds the admin Basic credentials to every request built here.
     */
    static HttpResponse<String> send(HttpRequest.Builder req) throws Exception {
        req.header("Authorization", "Basic " + Base64.getEncoder().encodeToString("admin:secret".getBytes()));
        return client.send(req.build(), HttpResponse.BodyHandlers.ofString());
    }

    /** A test point locator of any data type, settable or not. */
    static class Typed extends TestHome.TestLocatorVO {
        private static final long serialVersionUID = 1L;
        /**
         * Returned as the data type, so one test locator can give a point any type the test needs.
         */
        final int dataType;
        final boolean settable;

        Typed(int dataType, boolean settable) {
            this.dataType = dataType;
            this.settable = settable;
        }

        @Override
        public int getDataTypeId() {
            return dataType;
        }

        @Override
        public boolean isSettable() {
            return settable;
        }
    }
}
