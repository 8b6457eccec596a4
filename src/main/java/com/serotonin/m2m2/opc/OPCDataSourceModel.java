/*
 * Wraps an OPCDataSourceVO so Jackson can read and write it as JSON. Each annotated getter and
 * setter pair maps one JSON property onto the matching VO field. Every property passes straight
 * through except pollPeriod, which is converted between a TimePeriod and the VO's separate count
 * and type fields.
 */
package com.serotonin.m2m2.opc;

import com.fasterxml.jackson.annotation.JsonGetter;
import com.fasterxml.jackson.annotation.JsonSetter;
import com.serotonin.m2m2.web.mvc.rest.v1.model.dataSource.AbstractDataSourceModel;
import com.serotonin.m2m2.web.mvc.rest.v1.model.time.TimePeriod;
import com.serotonin.m2m2.web.mvc.rest.v1.model.time.TimePeriodType;

public class OPCDataSourceModel extends AbstractDataSourceModel<OPCDataSourceVO>{
    
    public OPCDataSourceModel(OPCDataSourceVO data) {
        super(data);
    }
    /**
     * The no-argument form starts from a fresh OPCDataSourceVO, so a model built during
     * deserialization already has a VO for the setters to fill.
     */
    public OPCDataSourceModel() {
       super(new OPCDataSourceVO());
   }

    /**
     * Combines the VO's period count and period-type code into one TimePeriod, converting the code
     * with TimePeriodType.convertTo.
     */
    @JsonGetter(value = "pollPeriod")
    public TimePeriod getPollPeriod() {
        return new TimePeriod(data.getUpdatePeriods(), TimePeriodType.convertTo(data.getUpdatePeriodType()));
    }
    /**
     * The inverse of getPollPeriod: it writes the count and the type code converted with
     * convertFrom. pollPeriod must be non-null, because its getters are called directly.
     */
    @JsonSetter(value = "pollPeriod")
    public void setPollPeriod(TimePeriod pollPeriod) {
        data.setUpdatePeriods(pollPeriod.getPeriods());
        data.setUpdatePeriodType(TimePeriodType.convertFrom(pollPeriod.getType()));
    }
    @JsonGetter(value = "host")
    public String getHost() {
        return data.getHost();
    }
    @JsonSetter(value = "host")
    public void setHost(String host) {
        data.setHost(host);
    }
    @JsonGetter(value = "domain")
    public String getDomain() {
        return data.getDomain();
        
    }
    @JsonSetter(value = "domain")
    public void setDomain(String domain) {
        data.setDomain(domain);
    }
    @JsonGetter(value = "user")
    public String getUser() {
        return data.getUser();
    }
    @JsonSetter(value = "user")
    public void setUser(String user) {
        data.setUser(user);
    }
    @JsonGetter(value = "password")
    public String getPassword() {
        return data.getPassword();
    }
    @JsonSetter(value = "password")
    public void setPassword(String password) {
        data.setPassword(password);
    }
    @JsonGetter(value = "server")
    public String getServer() {
        return data.getServer();
    }
    @JsonSetter(value = "server")
    public void setServer(String server) {
        data.setServer(server);
    }
   
    
}
