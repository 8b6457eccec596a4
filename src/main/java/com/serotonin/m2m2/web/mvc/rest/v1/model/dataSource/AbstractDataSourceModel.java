/*
 * Exposes the xid, name and enabled flag that every data source has as JSON properties of those
 * names. Each getter and setter passes straight through to the wrapped DataSourceVO, so a setter
 * changes the VO at once. No value is checked or copied in this class.
 */
package com.serotonin.m2m2.web.mvc.rest.v1.model.dataSource;

import com.fasterxml.jackson.annotation.JsonGetter;
import com.fasterxml.jackson.annotation.JsonSetter;
import com.serotonin.m2m2.vo.dataSource.DataSourceVO;
import com.serotonin.m2m2.web.mvc.rest.v1.model.AbstractRestModel;

/**
 * REST model of a data source: the settings every data source has; subclasses add their own.
 */
public abstract class AbstractDataSourceModel<T extends DataSourceVO<?>> extends AbstractRestModel<T> {

    public AbstractDataSourceModel(T data) {
        super(data);
    }

    @JsonGetter("xid")
    public String getXid() {
        return data.getXid();
    }

    @JsonSetter("xid")
    public void setXid(String xid) {
        // Writes straight into the VO; a blank or duplicate xid is not rejected here.
        data.setXid(xid);
    }

    @JsonGetter("name")
    public String getName() {
        return data.getName();
    }

    @JsonSetter("name")
    public void setName(String name) {
        data.setName(name);
    }

    @JsonGetter("enabled")
    public boolean isEnabled() {
        return data.isEnabled();
    }

    @JsonSetter("enabled")
    public void setEnabled(boolean enabled) {
        data.setEnabled(enabled);
    }
}
