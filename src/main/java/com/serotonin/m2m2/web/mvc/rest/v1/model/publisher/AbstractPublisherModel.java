/*
 * Exposes the xid, name and enabled flag that every publisher has as JSON properties, each getter
 * and setter passing straight through to the wrapped PublisherVO. The second type parameter ties
 * the model to the publisher's kind of published point, so subclasses can work with those points
 * under the right type. This base class never uses it itself.
 */
package com.serotonin.m2m2.web.mvc.rest.v1.model.publisher;

import com.fasterxml.jackson.annotation.JsonGetter;
import com.fasterxml.jackson.annotation.JsonSetter;
import com.serotonin.m2m2.vo.publish.PublishedPointVO;
import com.serotonin.m2m2.vo.publish.PublisherVO;
import com.serotonin.m2m2.web.mvc.rest.v1.model.AbstractRestModel;

/**
 * REST model of a publisher: the settings every publisher has; subclasses add their own.
 */
public abstract class AbstractPublisherModel<T extends PublisherVO<P>, P extends PublishedPointVO> extends AbstractRestModel<T> {

    public AbstractPublisherModel(T data) {
        super(data);
    }

    @JsonGetter("xid")
    public String getXid() {
        return data.getXid();
    }

    @JsonSetter("xid")
    public void setXid(String xid) {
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
