/*
 * Instances come only from v1, v2c and v3 and never change. A caller builds a target once with
 * getTarget, then for each session calls addUser before listening and createPDU for each request,
 * as SnmpWalkTask does. The same protocol codes decide both the target's security level and the
 * USM user's keys, so the two agree. Codes are checked lazily: a bad protocol code or engine id
 * throws IllegalArgumentException only when getTarget, addUser or createPDU reads it.
 */
package com.serotonin.m2m2.snmp.rt;

import java.net.InetAddress;
import java.net.UnknownHostException;

import org.snmp4j.CommunityTarget;
import org.snmp4j.PDU;
import org.snmp4j.PDUv1;
import org.snmp4j.ScopedPDU;
import org.snmp4j.Snmp;
import org.snmp4j.Target;
import org.snmp4j.UserTarget;
import org.snmp4j.mp.MPv3;
import org.snmp4j.mp.SnmpConstants;
import org.snmp4j.security.AuthHMAC128SHA224;
import org.snmp4j.security.AuthHMAC192SHA256;
import org.snmp4j.security.AuthHMAC256SHA384;
import org.snmp4j.security.AuthHMAC384SHA512;
import org.snmp4j.security.AuthMD5;
import org.snmp4j.security.AuthSHA;
import org.snmp4j.security.AuthenticationProtocol;
import org.snmp4j.security.Priv3DES;
import org.snmp4j.security.PrivAES128;
import org.snmp4j.security.PrivAES192;
import org.snmp4j.security.PrivAES256;
import org.snmp4j.security.PrivDES;
import org.snmp4j.security.PrivacyProtocol;
import org.snmp4j.security.SecurityLevel;
import org.snmp4j.security.SecurityModels;
import org.snmp4j.security.SecurityProtocols;
import org.snmp4j.security.USM;
import org.snmp4j.security.UsmUser;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.UdpAddress;

/**
 * One SNMP version with its credentials (a community for v1 and v2c, a USM user for v3): makes the
 * snmp4j target and PDUs to talk to an agent.
 */
public class Version {
    /**
     * Codes of the v3 authentication protocols, as stored and sent over REST
     */
    public static final String[] AUTH_PROTOCOLS = { "MD5", "SHA", "SHA224", "SHA256", "SHA384", "SHA512" };
    /**
     * Codes of the v3 privacy protocols; AES means AES128
     */
    public static final String[] PRIV_PROTOCOLS = { "DES", "3DES", "AES", "AES128", "AES192", "AES256" };

    /**
     * Set by the factories to exactly one of the three SnmpConstants versions.
     */
    private final int snmpVersion;
    /**
     * Only set for v1 and v2c; the v3 fields below stay null for those versions.
     */
    private final String community;
    private final String securityName;
    private final String authProtocol;
    private final String authPassphrase;
    private final String privProtocol;
    private final String privPassphrase;
    /**
     * Hex text, parsed by hex() each time it is used.
     */
    private final String engineId;
    private final String contextEngineId;
    private final String contextName;

    private Version(int snmpVersion, String community, String securityName, String authProtocol,
            String authPassphrase, String privProtocol, String privPassphrase, String engineId,
            String contextEngineId, String contextName) {
        this.snmpVersion = snmpVersion;
        this.community = community;
        this.securityName = securityName;
        this.authProtocol = authProtocol;
        this.authPassphrase = authPassphrase;
        this.privProtocol = privProtocol;
        this.privPassphrase = privPassphrase;
        this.engineId = engineId;
        this.contextEngineId = contextEngineId;
        this.contextName = contextName;
    }

    public static Version v1(String community) {
        return new Version(SnmpConstants.version1, community, null, null, null, null, null, null, null, null);
    }

    public static Version v2c(String community) {
        return new Version(SnmpConstants.version2c, community, null, null, null, null, null, null, null, null);
    }

    /**
     * Empty protocols mean none; engine ids are hex (colons, spaces and a 0x prefix allowed).
     */
    public static Version v3(String securityName, String authProtocol, String authPassphrase, String privProtocol,
            String privPassphrase, String engineId, String contextEngineId, String contextName) {
        return new Version(SnmpConstants.version3, null, securityName, authProtocol, authPassphrase, privProtocol,
                privPassphrase, engineId, contextEngineId, contextName);
    }

    /**
     * @return one of SnmpConstants.version1, version2c, version3
     */
    public int getVersion() {
        return snmpVersion;
    }

    /**
     * For v3, gives the session a USM of its own holding this user (engine ids are discovered unless set)
     */
    public void addUser(Snmp snmp) {
        if (snmpVersion != SnmpConstants.version3)
            return;
        // The session's MPv3 gets new SecurityModels holding only a USM made here, with the
        // session's local engine id and engine boots 0, so the user added below goes into that USM
        // alone.
        MPv3 mpv3 = (MPv3) snmp.getMessageProcessingModel(MPv3.ID);
        USM usm = new USM(SecurityProtocols.getInstance(), new OctetString(mpv3.getLocalEngineID()), 0);
        mpv3.setSecurityModels(new SecurityModels().addSecurityModel(usm));
        AuthenticationProtocol auth = authProtocol(authProtocol);
        // Privacy is only considered with authentication: without an auth code the priv code is
        // neither parsed nor used, matching the NOAUTH_NOPRIV level getTarget picks.
        PrivacyProtocol priv = auth == null ? null : privProtocol(privProtocol);
        // These are added to the process-wide SecurityProtocols instance that the USM above was
        // built with, so it can find them by ID.
        if (auth != null)
            SecurityProtocols.getInstance().addAuthenticationProtocol(auth);
        if (priv != null)
            SecurityProtocols.getInstance().addPrivacyProtocol(priv);
        // Passphrases are passed only for the protocols in use; with no auth, the user has no keys
        // at all.
        usm.addUser(new UsmUser(new OctetString(securityName), auth == null ? null : auth.getID(),
                auth == null ? null : new OctetString(authPassphrase), priv == null ? null : priv.getID(),
                priv == null ? null : new OctetString(privPassphrase)));
    }

    public PDU createPDU() {
        // Any version other than v1 and v2c gets a ScopedPDU, the form v3 needs.
        if (snmpVersion == SnmpConstants.version1)
            return new PDUv1();
        if (snmpVersion == SnmpConstants.version2c)
            return new PDU();
        ScopedPDU pdu = new ScopedPDU();
        // Context engine id and name are only set when given; a malformed context engine id makes
        // every createPDU call throw.
        if (!isEmpty(contextEngineId))
            pdu.setContextEngineID(hex(contextEngineId));
        if (!isEmpty(contextName))
            pdu.setContextName(new OctetString(contextName));
        return pdu;
    }

    /**
     * @param timeout in milliseconds
     * @throws UnknownHostException if the host name does not resolve
     */
    public Target<UdpAddress> getTarget(String host, int port, int retries, int timeout) throws UnknownHostException {
        // The host is resolved here, once for each target built.
        UdpAddress address = new UdpAddress(InetAddress.getByName(host), port);
        Target<UdpAddress> target;
        if (snmpVersion == SnmpConstants.version3) {
            UserTarget<UdpAddress> ut = new UserTarget<>();
            ut.setSecurityName(new OctetString(securityName));
            AuthenticationProtocol auth = authProtocol(authProtocol);
            // Same rule as addUser: no auth code gives NOAUTH_NOPRIV, auth without priv gives
            // AUTH_NOPRIV, both give AUTH_PRIV; a priv code is parsed only when auth is set.
            if (auth == null)
                ut.setSecurityLevel(SecurityLevel.NOAUTH_NOPRIV);
            else if (privProtocol(privProtocol) == null)
                ut.setSecurityLevel(SecurityLevel.AUTH_NOPRIV);
            else
                ut.setSecurityLevel(SecurityLevel.AUTH_PRIV);
            if (!isEmpty(engineId))
                ut.setAuthoritativeEngineID(hex(engineId).getValue());
            target = ut;
        } else
            target = new CommunityTarget<>(address, new OctetString(community == null ? "" : community));
        // Applied to both kinds, since the UserTarget was built without an address.
        target.setAddress(address);
        target.setVersion(snmpVersion);
        target.setRetries(retries);
        target.setTimeout(timeout);
        return target;
    }

    /**
     * @return the protocol of the code, null for an empty code
     * @throws IllegalArgumentException for an unknown code
     */
    public static AuthenticationProtocol authProtocol(String code) {
        if (isEmpty(code))
            return null;
        // Codes are trimmed and matched case-insensitively, e.g. " sha256 " gives
        // AuthHMAC192SHA256; each call returns a new instance.
        switch (code.trim().toUpperCase()) {
        case "MD5": return new AuthMD5();
        case "SHA": return new AuthSHA();
        case "SHA224": return new AuthHMAC128SHA224();
        case "SHA256": return new AuthHMAC192SHA256();
        case "SHA384": return new AuthHMAC256SHA384();
        case "SHA512": return new AuthHMAC384SHA512();
        default: throw new IllegalArgumentException("Unknown authentication protocol " + code);
        }
    }

    /**
     * @return the protocol of the code, null for an empty code
     * @throws IllegalArgumentException for an unknown code
     */
    public static PrivacyProtocol privProtocol(String code) {
        if (isEmpty(code))
            return null;
        switch (code.trim().toUpperCase()) {
        case "DES": return new PrivDES();
        case "3DES": return new Priv3DES();
        // AES and AES128 give the same protocol.
        case "AES": case "AES128": return new PrivAES128();
        case "AES192": return new PrivAES192();
        case "AES256": return new PrivAES256();
        default: throw new IllegalArgumentException("Unknown privacy protocol " + code);
        }
    }

    /**
     * @throws IllegalArgumentException if the text is not hex
     */
    public static OctetString hex(String text) {
        String s = text.trim();
        // E.g. "0x0A:1b 2C" loses its prefix, then its colons and white space, leaving "0A1b2C",
        // three bytes.
        if (s.startsWith("0x") || s.startsWith("0X"))
            s = s.substring(2);
        s = s.replaceAll("[:\\s]", "");
        // Empty text, an odd digit count such as "ABC" or any non-hex character throws, so a half
        // byte is never padded.
        if (s.isEmpty() || s.length() % 2 != 0 || !s.matches("[0-9a-fA-F]+"))
            throw new IllegalArgumentException("Not a hex string: " + text);
        return OctetString.fromHexStringPairs(s);
    }

    private static boolean isEmpty(String s) {
        // White space alone counts as empty, so "  " as a protocol code means none.
        return s == null || s.trim().isEmpty();
    }
}
