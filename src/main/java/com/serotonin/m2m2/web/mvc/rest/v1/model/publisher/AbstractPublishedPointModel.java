/*
 * Exposes the id of the data point that a published point publishes as the JSON property
 * dataPointId, read from and written to the wrapped PublishedPointVO. The id is passed through
 * unchecked, so nothing here makes sure it names an existing point.
 */
package com.serotonin.m2m2.web.mvc.rest.v1.model.publisher;

import com.fasterxml.jackson.annotation.JsonGetter;
import com.fasterxml.jackson.annotation.JsonSetter;
import com.serotonin.m2m2.vo.publish.PublishedPointVO;
import com.serotonin.m2m2.web.mvc.rest.v1.model.AbstractRestModel;

/**
 * REST model of a published point: the data point it publishes; subclasses add their settings.
 */
public abstract class AbstractPublishedPointModel<T extends PublishedPointVO> extends AbstractRestModel<T> {

    public AbstractPublishedPointModel(T data) {
        super(data);
    }

    @JsonGetter("dataPointId")
    public int getDataPointId() {
        return data.getDataPointId();
    }

    @JsonSetter("dataPointId")
    public void setDataPointId(int dataPointId) {
        data.setDataPointId(dataPointId);
    }
}
