/*
 * Two static helpers that work as a pair for setting a point: setTypeToSmiSyntax turns a
 * configured set type into an SMI syntax, and createVariable builds the snmp4j variable of a
 * syntax from a point value. Numeric syntaxes pass the value through toLong first, so booleans,
 * numbers and numeric text all become a long before the variable is made.
 */
package com.serotonin.m2m2.snmp.rt;

import java.nio.charset.StandardCharsets;

import org.snmp4j.smi.Counter32;
import org.snmp4j.smi.Counter64;
import org.snmp4j.smi.Gauge32;
import org.snmp4j.smi.Integer32;
import org.snmp4j.smi.IpAddress;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.Opaque;
import org.snmp4j.smi.SMIConstants;
import org.snmp4j.smi.TimeTicks;
import org.snmp4j.smi.Variable;

import com.serotonin.m2m2.rt.dataSource.PointLocatorRT;
import com.serotonin.m2m2.snmp.vo.SnmpPointLocatorVO;
import com.serotonin.m2m2.snmp.vo.SnmpPointLocatorVO.SetTypes;

/**
 * The runtime of an SNMP point locator, with the conversions of a value to the SNMP variable it is set as.
 */
public class SnmpPointLocatorRT extends PointLocatorRT<SnmpPointLocatorVO> {
    public SnmpPointLocatorRT(SnmpPointLocatorVO vo) {
        super(vo);
    }

    /**
     * @param setType a code of SnmpPointLocatorVO.SET_TYPE_CODES, e.g. "INTEGER_32"
     * @return the SMI syntax (SMIConstants) a value of that set type is sent as
     * @throws IllegalArgumentException for NONE or an unknown code
     */
    public static int setTypeToSmiSyntax(String setType) {
        // Each set-type id maps to the SMI syntax of the same name.
        switch (SnmpPointLocatorVO.SET_TYPE_CODES.getId(setType)) {
        case SetTypes.INTEGER_32: return SMIConstants.SYNTAX_INTEGER32;
        case SetTypes.OCTET_STRING: return SMIConstants.SYNTAX_OCTET_STRING;
        case SetTypes.OID: return SMIConstants.SYNTAX_OBJECT_IDENTIFIER;
        case SetTypes.IP_ADDRESS: return SMIConstants.SYNTAX_IPADDRESS;
        case SetTypes.COUNTER_32: return SMIConstants.SYNTAX_COUNTER32;
        case SetTypes.GAUGE_32: return SMIConstants.SYNTAX_GAUGE32;
        case SetTypes.TIME_TICKS: return SMIConstants.SYNTAX_TIMETICKS;
        case SetTypes.OPAQUE: return SMIConstants.SYNTAX_OPAQUE;
        case SetTypes.COUNTER_64: return SMIConstants.SYNTAX_COUNTER64;
        default: throw new IllegalArgumentException("No SNMP type to set for set type " + setType);
        }
    }

    /**
     * @param smiSyntax an SMI syntax (SMIConstants), e.g. of the variable the agent holds now
     * @param value a number, boolean (1 or 0) or text
     * @return the variable of that syntax holding the value
     * @throws IllegalArgumentException if the value does not fit the syntax
     */
    public static Variable createVariable(int smiSyntax, Object value) {
        switch (smiSyntax) {
        // Math.toIntExact throws ArithmeticException for a value outside the int range, e.g.
        // 3000000000, instead of wrapping it.
        case SMIConstants.SYNTAX_INTEGER32: return new Integer32(Math.toIntExact(toLong(value)));
        // Text syntaxes use toString(), so the number 5 is sent as the text "5"; a null value
        // fails with NullPointerException.
        case SMIConstants.SYNTAX_OCTET_STRING: return new OctetString(value.toString());
        case SMIConstants.SYNTAX_OBJECT_IDENTIFIER: return new OID(value.toString());
        case SMIConstants.SYNTAX_IPADDRESS: return new IpAddress(value.toString());
        case SMIConstants.SYNTAX_COUNTER32: return new Counter32(toLong(value));
        case SMIConstants.SYNTAX_GAUGE32: return new Gauge32(toLong(value));
        case SMIConstants.SYNTAX_TIMETICKS: return new TimeTicks(toLong(value));
        // Opaque carries the UTF-8 bytes of the value's text, e.g. "ab" gives two bytes.
        case SMIConstants.SYNTAX_OPAQUE: return new Opaque(value.toString().getBytes(StandardCharsets.UTF_8));
        case SMIConstants.SYNTAX_COUNTER64: return new Counter64(toLong(value));
        default: throw new IllegalArgumentException("Values of SMI syntax " + smiSyntax + " cannot be set");
        }
    }

    /**
     * Turns a value into a long: booleans become 1 or 0, numbers are rounded or truncated, and
     * text is parsed.
     */
    private static long toLong(Object value) {
        if (value instanceof Boolean)
            return (Boolean) value ? 1 : 0;
        // Floating values are rounded by Math.round, so 2.5 gives 3, -2.5 gives -2 and NaN gives
        // 0.
        if (value instanceof Double || value instanceof Float)
            return Math.round(((Number) value).doubleValue());
        // Other Numbers are truncated by longValue, e.g. a BigDecimal 2.9 gives 2.
        if (value instanceof Number)
            return ((Number) value).longValue();
        // Text is trimmed, and "true" or "false" in any case counts as 1 or 0.
        String s = value.toString().trim();
        if (s.equalsIgnoreCase("true") || s.equalsIgnoreCase("false"))
            return Boolean.parseBoolean(s) ? 1 : 0;
        try {
            // Whole numbers are parsed as longs first, which keeps values a double would round
            // exact, e.g. 9007199254740993.
            return Long.parseLong(s);
        } catch (NumberFormatException e) {
            // Anything else is parsed as a double and rounded, so "2.6" gives 3 and "1e3" gives
            // 1000; unparseable text throws NumberFormatException, which is an
            // IllegalArgumentException.
            return Math.round(Double.parseDouble(s));
        }
    }
}
