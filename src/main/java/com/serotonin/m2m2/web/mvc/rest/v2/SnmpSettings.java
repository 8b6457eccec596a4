/*
 * Carries the settings for one SNMP get or walk, either from a REST request or copied from an SNMP
 * data source by populateFromDataSource. validate checks the settings, and createSnmpVersion turns
 * them into an rt.Version. Callers need that order: validate rejects a missing or unknown version,
 * but createSnmpVersion treats anything other than v1 or v2c as v3 and throws on a null version.
 * The field defaults (the standard command responder port, 2 retries, a 1000 ms timeout) last only
 * until a setter or populateFromDataSource overwrites them.
 */
package com.serotonin.m2m2.web.mvc.rest.v2;

import java.util.List;

import org.snmp4j.mp.SnmpConstants;

import com.fasterxml.jackson.annotation.JsonAlias;
import com.serotonin.m2m2.snmp.rt.Version;
import com.serotonin.m2m2.snmp.vo.SnmpDataSourceVO;
import com.tallaren.mango.rest.v2.exception.ValidationFailedRestException;
import com.tallaren.mango.rest.v2.model.RestValidationResult;

/**
 * What an SNMP request of the REST tools needs: the agent (host, port, retries, timeout in ms), the version
 * ("v1", "v2c" or "v3") with its credentials (a community, or a USM user whose protocols are the codes of
 * rt.Version, empty for none), the OID to get or the root OID to walk (also read as rootOID), and for a walk
 * whether to name the results from MIB files (the base MIBs and the named files of the MIB store).
 */
public class SnmpSettings {
    /**
     * Held as text and compared ignoring case; populateFromDataSource leaves it null when the
     * version number is unknown.
     */
    private String version;
    private String host;
    /**
     * SnmpConstants' default command responder port, used unless a request or data source sets
     * another.
     */
    private int port = SnmpConstants.DEFAULT_COMMAND_RESPONDER_PORT;
    private int retries = 2;
    private int timeout = 1000;
    /**
     * Used only for v1 and v2c; validate requires it to be non-null but accepts an empty string.
     */
    private String readCommunity;
    private String securityName;
    private String authProtocol;
    private String authPassphrase;
    private String privProtocol;
    private String privPassphrase;
    private String engineId;
    private String contextEngineId;
    private String contextName;
    private String oid;
    /**
     * Neither validate nor createSnmpVersion reads this flag; of the MIB settings, only filenames
     * is checked, and only for blank entries.
     */
    private boolean useMibFiles;
    private List<String> filenames;

    public SnmpSettings() {
    }

    public SnmpSettings(SnmpDataSourceVO vo) {
        populateFromDataSource(vo);
    }

    /**
     * Takes the agent and credentials of the data source; the OID and the MIB settings stay as they are.
     */
    public void populateFromDataSource(SnmpDataSourceVO vo) {
        // Maps the numeric version to its text code; an unrecognized number leaves version null,
        // which validate then reports as required.
        version = getSnmpVersionCode(vo.getSnmpVersion());
        host = vo.getHost();
        port = vo.getPort();
        retries = vo.getRetries();
        timeout = vo.getTimeout();
        readCommunity = vo.getReadCommunity();
        securityName = vo.getSecurityName();
        authProtocol = vo.getAuthProtocol();
        authPassphrase = vo.getAuthPassphrase();
        privProtocol = vo.getPrivProtocol();
        privPassphrase = vo.getPrivPassphrase();
        engineId = vo.getEngineId();
        contextEngineId = vo.getContextEngineId();
        contextName = vo.getContextName();
    }

    /**
     * @param snmpVersion one of SnmpConstants.version1, version2c, version3
     * @return "v1", "v2c" or "v3"; null for another number
     */
    public static String getSnmpVersionCode(int snmpVersion) {
        // The cases use SnmpConstants' values, e.g. SnmpConstants.version2c yields "v2c".
        switch (snmpVersion) {
        case SnmpConstants.version1: return "v1";
        case SnmpConstants.version2c: return "v2c";
        case SnmpConstants.version3: return "v3";
        default: return null;
        }
    }

    /**
     * @return the version with its credentials; call validate() first
     */
    public Version createSnmpVersion() {
        // Lowercasing lets "V2C" match as well. Any other value, blank included, reaches the v3
        // branch, and a null version throws NullPointerException here.
        switch (version.toLowerCase()) {
        case "v1": return Version.v1(readCommunity);
        case "v2c": return Version.v2c(readCommunity);
        // Passes the eight v3 fields unchanged, blanks and nulls included.
        default: return Version.v3(securityName, authProtocol, authPassphrase, privProtocol, privPassphrase,
                engineId, contextEngineId, contextName);
        }
    }

    public void validate() throws ValidationFailedRestException {
        // Collects every problem before throwing, so one response lists all the invalid properties
        // rather than only the first.
        RestValidationResult result = new RestValidationResult();
        // A blank value counts as missing, e.g. a host of "  " is reported as required.
        if (isEmpty(host))
            result.addRequiredError("host");
        // The port must lie in the range 1 to 65535, so 0 and 70000 are both invalid.
        if (port < 1 || port > 65535)
            result.addInvalidValueError("port");
        // Zero retries is allowed, but a zero timeout is not.
        if (retries < 0)
            result.addInvalidValueError("retries");
        if (timeout <= 0)
            result.addInvalidValueError("timeout");
        if (isEmpty(oid))
            result.addRequiredError("oid");
        else if (!oid.trim().matches("\\.?\\d+(\\.\\d+)*"))
            result.addInvalidValueError("oid");
        // The version is matched ignoring case, and anything other than v1, v2c or v3 is reported
        // as invalid.
        if (isEmpty(version))
            result.addRequiredError("version");
        else if (version.equalsIgnoreCase("v1") || version.equalsIgnoreCase("v2c")) {
            // An empty community passes; only null is rejected.
            if (readCommunity == null)
                result.addRequiredError("readCommunity");
        } else if (version.equalsIgnoreCase("v3")) {
            if (isEmpty(securityName))
                result.addRequiredError("securityName");
            // An auth protocol, when given, must be one of Version.AUTH_PROTOCOLS (compared
            // trimmed and ignoring case) and needs a passphrase of at least 8 characters, so a
            // 7-character passphrase fails.
            if (!isEmpty(authProtocol)) {
                if (!known(Version.AUTH_PROTOCOLS, authProtocol))
                    result.addInvalidValueError("authProtocol");
                else if (authPassphrase == null || authPassphrase.length() < 8)
                    result.addInvalidValueError("authPassphrase");
            }
            if (!isEmpty(privProtocol)) {
                // Privacy without authentication is rejected, and so is an unknown privacy
                // protocol. The privacy passphrase is checked for at least 8 characters only when
                // both of those are acceptable.
                if (isEmpty(authProtocol) || !known(Version.PRIV_PROTOCOLS, privProtocol))
                    result.addInvalidValueError("privProtocol");
                else if (privPassphrase == null || privPassphrase.length() < 8)
                    result.addInvalidValueError("privPassphrase");
            }
            // Each pair holds a property name and its value, so one loop checks both ids and
            // reports the failing one by name.
            for (String[] hex : new String[][] { { "engineId", engineId }, { "contextEngineId", contextEngineId } }) {
                try {
                    // Blank ids are skipped. A non-blank id must parse through Version.hex, whose
                    // IllegalArgumentException marks it invalid, and the parsed result is
                    // discarded.
                    if (!isEmpty(hex[1]))
                        Version.hex(hex[1]);
                } catch (IllegalArgumentException e) {
                    result.addInvalidValueError(hex[0]);
                }
            }
        } else
            result.addInvalidValueError("version");
        // A null list is accepted, but a single null or blank file name makes the whole list
        // invalid.
        if (filenames != null && filenames.stream().anyMatch(SnmpSettings::isEmpty))
            result.addInvalidValueError("filenames");
        // Throws ValidationFailedRestException carrying every message collected above, if there
        // are any.
        result.ensureValid();
    }

    /**
     * Only the code is trimmed, not the table entries; a null code would throw, but both callers
     * pass it only after isEmpty has ruled that out.
     */
    private static boolean known(String[] codes, String code) {
        for (String c : codes)
            if (c.equalsIgnoreCase(code.trim()))
                return true;
        return false;
    }

    /**
     * Null, empty and whitespace-only strings all count as empty.
     */
    private static boolean isEmpty(String s) {
        return s == null || s.trim().isEmpty();
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public int getRetries() {
        return retries;
    }

    public void setRetries(int retries) {
        this.retries = retries;
    }

    public int getTimeout() {
        return timeout;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public String getReadCommunity() {
        return readCommunity;
    }

    public void setReadCommunity(String readCommunity) {
        this.readCommunity = readCommunity;
    }

    public String getSecurityName() {
        return securityName;
    }

    public void setSecurityName(String securityName) {
        this.securityName = securityName;
    }

    public String getAuthProtocol() {
        return authProtocol;
    }

    public void setAuthProtocol(String authProtocol) {
        this.authProtocol = authProtocol;
    }

    public String getAuthPassphrase() {
        return authPassphrase;
    }

    public void setAuthPassphrase(String authPassphrase) {
        this.authPassphrase = authPassphrase;
    }

    public String getPrivProtocol() {
        return privProtocol;
    }

    public void setPrivProtocol(String privProtocol) {
        this.privProtocol = privProtocol;
    }

    public String getPrivPassphrase() {
        return privPassphrase;
    }

    public void setPrivPassphrase(String privPassphrase) {
        this.privPassphrase = privPassphrase;
    }

    public String getEngineId() {
        return engineId;
    }

    public void setEngineId(String engineId) {
        this.engineId = engineId;
    }

    public String getContextEngineId() {
        return contextEngineId;
    }

    public void setContextEngineId(String contextEngineId) {
        this.contextEngineId = contextEngineId;
    }

    public String getContextName() {
        return contextName;
    }

    public void setContextName(String contextName) {
        this.contextName = contextName;
    }

    public String getOid() {
        return oid;
    }

    /**
     * Also accepts the JSON property rootOID, so get and walk requests fill the same field.
     */
    @JsonAlias("rootOID")
    public void setOid(String oid) {
        this.oid = oid;
    }

    public boolean isUseMibFiles() {
        return useMibFiles;
    }

    public void setUseMibFiles(boolean useMibFiles) {
        this.useMibFiles = useMibFiles;
    }

    public List<String> getFilenames() {
        return filenames;
    }

    /**
     * Stored as given; validate checks its entries only for blanks.
     */
    public void setFilenames(List<String> filenames) {
        this.filenames = filenames;
    }
}
