/*
 * Base of the point locator REST models: it reports the locator's data type and settable flag
 * straight from the wrapped VO and leaves the model type name to each subclass. Both getters are
 * also marked as CSV columns 15 and 16. Because modelType is listed as getter-only, a modelType
 * sent in a request is ignored rather than treated as an unknown property.
 */
package com.serotonin.m2m2.web.mvc.rest.v1.model.dataPoint;

import com.fasterxml.jackson.annotation.JsonGetter;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.serotonin.m2m2.DataTypes;
import com.serotonin.m2m2.vo.dataSource.PointLocatorVO;
import com.serotonin.m2m2.web.mvc.rest.v1.csv.CSVColumnGetter;
import com.serotonin.m2m2.web.mvc.rest.v1.model.AbstractRestModel;

/**
 * REST model of a point locator. Data type and settable are read here; a locator type whose VO
 * lets them be set adds the setters. The model type is read-only, so it is skipped when read back.
 */
@JsonIgnoreProperties(value = { "modelType" }, allowGetters = true)
public abstract class PointLocatorModel<T extends PointLocatorVO> extends AbstractRestModel<T> {

    public PointLocatorModel(T data) {
        super(data);
    }

    /**
     * @return the locator type's name, as its model definition registers it
     */
    @JsonGetter("modelType")
    public abstract String getTypeName();

    @JsonGetter("dataType")
    @CSVColumnGetter(order = 15, header = "dataType")
    public String getDataType() {
        // Turns the VO's numeric data type id into its code name through the DataTypes.CODES
        // table; with no setter here, the type is read-only.
        return DataTypes.CODES.getCode(data.getDataTypeId());
    }

    @JsonGetter("settable")
    @CSVColumnGetter(order = 16, header = "settable")
    public boolean isSettable() {
        return data.isSettable();
    }
}
