/*
 * Holds an OPC data source's settings, builds its runtime, lists its properties and property
 * changes as messages, and serializes itself by hand. The property list and the change list name
 * the same six fields. The password is left out of both, so it never appears in them. writeObject
 * and readObject must stay in step: the version number goes first, then the fields in one fixed
 * order.
 */
package com.serotonin.m2m2.opc;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.List;

import com.serotonin.m2m2.Common;
import com.serotonin.m2m2.i18n.TranslatableMessage;
import com.serotonin.m2m2.rt.dataSource.DataSourceRT;
import com.serotonin.m2m2.vo.dataSource.DataSourceVO;
import com.serotonin.m2m2.vo.dataSource.DeviceVO;

/**
 * An OPC DA data source: the server it reads (host, domain, user, password, server name) and how often.
 */
public class OPCDataSourceVO extends DataSourceVO<OPCDataSourceVO> {
    /**
     * Fixed so that the class's serialized identity does not change when the class changes. The
     * field layout itself is governed by version.
     */
    private static final long serialVersionUID = -1;
    /**
     * Written first by writeObject. readObject reads the fields only when it finds this value, 1.
     */
    private static final int version = 1;

    /**
     * Together with updatePeriodType, the default is a period of 5 seconds.
     */
    private int updatePeriods = 5;
    private int updatePeriodType = Common.TimePeriods.SECONDS;
    private String host;
    private String domain;
    private String user;
    private String password;
    private String server;

    @Override
    public String getDataSourceType() {
        return "OPC";
    }

    @Override
    public TranslatableMessage getConfigurationDescription() {
        // Fills the message with the server name first and then the host, in that argument order.
        return new TranslatableMessage("dsEdit.opc.dsconn", server, host);
    }

    /**
     * An OPC data source has no devices of its own.
     */
    @Override
    protected DeviceVO createDeviceImpl() {
        return null;
    }

    @Override
    public DataSourceRT createDataSourceRT() {
        return new OPCDataSourceRT(this);
    }

    @Override
    protected void addPropertiesImpl(List<TranslatableMessage> list) {
        list.add(new TranslatableMessage("common.property", "updatePeriods", updatePeriods));
        list.add(new TranslatableMessage("common.property", "updatePeriodType", updatePeriodType));
        list.add(new TranslatableMessage("common.property", "host", host));
        list.add(new TranslatableMessage("common.property", "domain", domain));
        list.add(new TranslatableMessage("common.property", "user", user));
        list.add(new TranslatableMessage("common.property", "server", server));
    }

    @Override
    protected void addPropertyChangesImpl(List<TranslatableMessage> list, OPCDataSourceVO from) {
        // Compares each field of the stored copy with this one, in the same order as
        // addPropertiesImpl. The password is not compared.
        changed(list, "updatePeriods", from.updatePeriods, updatePeriods);
        changed(list, "updatePeriodType", from.updatePeriodType, updatePeriodType);
        changed(list, "host", from.host, host);
        changed(list, "domain", from.domain, domain);
        changed(list, "user", from.user, user);
        changed(list, "server", from.server, server);
    }

    public int getUpdatePeriods() {
        return updatePeriods;
    }

    public void setUpdatePeriods(int updatePeriods) {
        this.updatePeriods = updatePeriods;
    }

    public int getUpdatePeriodType() {
        return updatePeriodType;
    }

    public void setUpdatePeriodType(int updatePeriodType) {
        this.updatePeriodType = updatePeriodType;
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public String getDomain() {
        return domain;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getServer() {
        return server;
    }

    public void setServer(String server) {
        this.server = server;
    }

    //
    // Serialization
    //
    private void writeObject(ObjectOutputStream out) throws IOException {
        // The version goes first so that readObject can tell which layout follows.
        out.writeInt(version);
        out.writeInt(updatePeriods);
        out.writeInt(updatePeriodType);
        // Strings go through writeObject, so a null host, user or password comes back as null.
        out.writeObject(host);
        out.writeObject(domain);
        out.writeObject(user);
        out.writeObject(password);
        out.writeObject(server);
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        // Reads the version that was written first. For version 1, the fields follow in exactly
        // the order writeObject wrote them.
        int ver = in.readInt();
        if (ver == 1) {
            updatePeriods = in.readInt();
            updatePeriodType = in.readInt();
            host = (String) in.readObject();
            domain = (String) in.readObject();
            user = (String) in.readObject();
            password = (String) in.readObject();
            server = (String) in.readObject();
        }
    }
}
