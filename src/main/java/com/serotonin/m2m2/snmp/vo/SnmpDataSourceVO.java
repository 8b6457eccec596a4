/*
 * Holds the connection settings of one SNMP data source and feeds them to the platform's property
 * listing, change audit and Java serialization. Every field is handled in five places: the getters
 * and setters, addPropertiesImpl, addPropertyChangesImpl, writeObject and readObject, so a new
 * field needs all of them. writeObject and readObject must name the fields in the same order, and
 * the two property lists cover the same fields, leaving out both passphrases.
 */
package com.serotonin.m2m2.snmp.vo;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.List;

import org.snmp4j.mp.SnmpConstants;

import com.serotonin.m2m2.i18n.TranslatableMessage;
import com.serotonin.m2m2.rt.dataSource.DataSourceRT;
import com.serotonin.m2m2.vo.dataSource.DataSourceVO;
import com.serotonin.m2m2.vo.dataSource.DeviceVO;

/**
 * An SNMP data source: the agent it talks to (host, port, retries, timeout in ms) and the credentials of its
 * version (snmpVersion is an SnmpConstants version; a read community for v1/v2c, a USM user for v3 whose
 * protocols are the codes of rt.Version, empty for none).
 */
public class SnmpDataSourceVO extends DataSourceVO<SnmpDataSourceVO> {
    private static final long serialVersionUID = -1;
    /**
     * The stream format number that writeObject writes first, separate from snmpVersion;
     * readObject reads fields only when it is 1, so changing the field list needs a new number and
     * a new branch.
     */
    private static final int version = 1;

    /**
     * Defaults for a new source: v2c, the standard agent port from SnmpConstants (161), two
     * retries, a one-second timeout and the community "public".
     */
    private int snmpVersion = SnmpConstants.version2c;
    private String host;
    private int port = SnmpConstants.DEFAULT_COMMAND_RESPONDER_PORT;
    private int retries = 2;
    private int timeout = 1000;
    private String readCommunity = "public";
    /**
     * Used for v3 only; protocol codes and engine ids are kept as entered, and nothing in this
     * class checks them.
     */
    private String securityName;
    private String authProtocol;
    private String authPassphrase;
    private String privProtocol;
    private String privPassphrase;
    private String engineId;
    private String contextEngineId;
    private String contextName;

    @Override
    public String getDataSourceType() {
        return "SNMP";
    }

    @Override
    public TranslatableMessage getConfigurationDescription() {
        // Host and port fill the message's two arguments, the port as text.
        return new TranslatableMessage("dsEdit.snmp.dsconn", host, String.valueOf(port));
    }

    /**
     * A plain device: it holds the data source's points (each point lies in a device).
     */
    @Override
    protected DeviceVO createDeviceImpl() {
        return new DeviceVO();
    }

    /**
     * The SNMP tools talk to the agent directly; the runtime of the data source polls nothing.
     */
    @Override
    public DataSourceRT createDataSourceRT() {
        return new DataSourceRT(this) {
        };
    }

    @Override
    protected void addPropertiesImpl(List<TranslatableMessage> list) {
        // Passphrases are not listed here or in the change list below, so they never appear in
        // these messages.
        list.add(new TranslatableMessage("common.property", "snmpVersion", snmpVersion));
        list.add(new TranslatableMessage("common.property", "host", host));
        list.add(new TranslatableMessage("common.property", "port", port));
        list.add(new TranslatableMessage("common.property", "retries", retries));
        list.add(new TranslatableMessage("common.property", "timeout", timeout));
        list.add(new TranslatableMessage("common.property", "readCommunity", readCommunity));
        list.add(new TranslatableMessage("common.property", "securityName", securityName));
        list.add(new TranslatableMessage("common.property", "authProtocol", authProtocol));
        list.add(new TranslatableMessage("common.property", "privProtocol", privProtocol));
        list.add(new TranslatableMessage("common.property", "engineId", engineId));
        list.add(new TranslatableMessage("common.property", "contextEngineId", contextEngineId));
        list.add(new TranslatableMessage("common.property", "contextName", contextName));
    }

    @Override
    protected void addPropertyChangesImpl(List<TranslatableMessage> list, SnmpDataSourceVO from) {
        // from holds the earlier settings and this object the new ones.
        changed(list, "snmpVersion", from.snmpVersion, snmpVersion);
        changed(list, "host", from.host, host);
        changed(list, "port", from.port, port);
        changed(list, "retries", from.retries, retries);
        changed(list, "timeout", from.timeout, timeout);
        changed(list, "readCommunity", from.readCommunity, readCommunity);
        changed(list, "securityName", from.securityName, securityName);
        changed(list, "authProtocol", from.authProtocol, authProtocol);
        changed(list, "privProtocol", from.privProtocol, privProtocol);
        changed(list, "engineId", from.engineId, engineId);
        changed(list, "contextEngineId", from.contextEngineId, contextEngineId);
        changed(list, "contextName", from.contextName, contextName);
    }

    public int getSnmpVersion() {
        return snmpVersion;
    }

    /**
     * No setter checks its value; versions are the SnmpConstants numbers, not the text "v1" and so
     * on.
     */
    public void setSnmpVersion(int snmpVersion) {
        this.snmpVersion = snmpVersion;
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

    //
    // Serialization
    //
    private void writeObject(ObjectOutputStream out) throws IOException {
        // After the format number the fields go out in a fixed order; strings are written as
        // objects, so nulls survive a round trip.
        out.writeInt(version);
        out.writeInt(snmpVersion);
        out.writeObject(host);
        out.writeInt(port);
        out.writeInt(retries);
        out.writeInt(timeout);
        out.writeObject(readCommunity);
        out.writeObject(securityName);
        out.writeObject(authProtocol);
        out.writeObject(authPassphrase);
        out.writeObject(privProtocol);
        out.writeObject(privPassphrase);
        out.writeObject(engineId);
        out.writeObject(contextEngineId);
        out.writeObject(contextName);
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        int ver = in.readInt();
        // For any other number nothing more is read, and the fields keep the 0 and null values
        // deserialization starts from, since field initializers such as the v2c default do not run
        // for a deserialized object.
        if (ver == 1) {
            // Read in exactly writeObject's order; any other order would give values to the wrong
            // fields or fail the String casts.
            snmpVersion = in.readInt();
            host = (String) in.readObject();
            port = in.readInt();
            retries = in.readInt();
            timeout = in.readInt();
            readCommunity = (String) in.readObject();
            securityName = (String) in.readObject();
            authProtocol = (String) in.readObject();
            authPassphrase = (String) in.readObject();
            privProtocol = (String) in.readObject();
            privPassphrase = (String) in.readObject();
            engineId = (String) in.readObject();
            contextEngineId = (String) in.readObject();
            contextName = (String) in.readObject();
        }
    }
}
