package com.serotonin.m2m2.rt.dataSource;

import com.serotonin.m2m2.DataTypes;
import com.serotonin.m2m2.rt.dataImage.DataPointRT;
import com.serotonin.m2m2.rt.dataImage.types.AlphanumericValue;
import com.serotonin.m2m2.rt.dataImage.types.BinaryValue;
import com.serotonin.m2m2.rt.dataImage.types.DataValue;
import com.serotonin.m2m2.rt.dataImage.types.MultistateValue;
import com.serotonin.m2m2.rt.dataImage.types.NumericValue;
import com.serotonin.m2m2.vo.dataSource.PointLocatorVO;

public class LocatorRT extends EntityRT {
    private final PointLocatorVO vo;
    /**
     * Null until setPoint is called.
     */
    private DataPointRT point;
    
    public LocatorRT(PointLocatorVO vo) {
        this.vo = vo;
    }
 
    @SuppressWarnings("unchecked")
    public <T extends PointLocatorVO> T getVo() {
        return (T)vo;
    }
    
    public DataPointRT getPoint() {
        return point;
    }
    public void setPoint(DataPointRT point) {
        this.point = point;
    }

    /**
     * Decided only by the VO.
     */
    public boolean isSettable() {
        return vo.isSettable();
    }
    
    /**
     * The value that should be set when the point is relinquished. Subclasses can override this method to have
     * locator-specific defaults.
     * 
     * @return a zero or empty value of the locator's data type, or null for any other data type.
     */
    public DataValue relinquishDefault() {
        // Binary returns the shared BinaryValue.ZERO constant, while every other type gets a new
        // value. Any data type not listed gets null, so callers must allow for it.
        if (vo.getDataTypeId() == DataTypes.BINARY)
            return BinaryValue.ZERO;
        if (vo.getDataTypeId() == DataTypes.MULTISTATE)
            return new MultistateValue(0);
        if (vo.getDataTypeId() == DataTypes.NUMERIC)
            return new NumericValue(0);
        if (vo.getDataTypeId() == DataTypes.ALPHANUMERIC) 
            return new AlphanumericValue("");
        return null;
    }
}
