/*
 * Exposes an OPCPointLocatorVO to JSON and CSV under the type name PL.OPC. Each property is passed
 * straight through to the VO, except dataType, whose text code is converted to an id. tag can be
 * both read and written. This class defines only setters for dataType and settable.
 */
package com.serotonin.m2m2.opc;

import com.fasterxml.jackson.annotation.JsonGetter;
import com.fasterxml.jackson.annotation.JsonSetter;
import com.serotonin.m2m2.DataTypes;
import com.serotonin.m2m2.web.mvc.rest.v1.csv.CSVColumnGetter;
import com.serotonin.m2m2.web.mvc.rest.v1.csv.CSVColumnSetter;
import com.serotonin.m2m2.web.mvc.rest.v1.csv.CSVEntity;
import com.serotonin.m2m2.web.mvc.rest.v1.model.dataPoint.PointLocatorModel;

@CSVEntity(typeName = "PL.OPC")
public class OPCPointLocatorModel extends PointLocatorModel<OPCPointLocatorVO>{

    public OPCPointLocatorModel(OPCPointLocatorVO data) {
        super(data);

    }
    
    public OPCPointLocatorModel() {
        super(new OPCPointLocatorVO());
    }
    
    
    /**
     * Matches the CSVEntity typeName and OPCPointLocatorModelDefinition.TYPE_NAME.
     */
    @Override
    public String getTypeName() {
        return "PL.OPC";
    }

    /**
     * The getter and the setter share CSV order 18 and header tag, so one column is used for both
     * reading and writing.
     */
    @JsonGetter(value = "tag")
    @CSVColumnGetter(order = 18, header = "tag")
    public String getTag() {
        return data.getTag();
    }

    @JsonSetter(value = "tag")
    @CSVColumnSetter(order = 18, header = "tag")
    public void setTag(String tag) {
        data.setTag(tag);
    }

    
    /**
     * Looks up the numeric data type id for the text code through DataTypes.CODES before storing
     * it on the VO.
     */
    @JsonSetter(value = "dataType")
    @CSVColumnSetter(order = 15, header = "dataType")
    public void setDataTypeId(String dataType) {
        data.setDataTypeId(DataTypes.CODES.getId(dataType));
    }

    @JsonSetter(value = "settable")
    @CSVColumnSetter(order = 16, header = "settable")
    public void setSettable(boolean settable) {
        data.setSettable(settable);
    }

}
