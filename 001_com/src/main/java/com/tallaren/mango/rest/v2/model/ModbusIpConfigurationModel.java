package com.tallaren.mango.rest.v2.model;

import com.serotonin.m2m2.modbus.vo.ModbusIpDataSourceVO;
import com.serotonin.m2m2.web.mvc.rest.v1.beans.ModbusIpConfigurationBean;
import com.tallaren.mango.rest.v2.exception.ValidationFailedRestException;

import org.apache.commons.lang3.StringUtils;

/**
 * The IP settings of the v1 bean, validated, with the xid of the data source whose edit permission lets a user
 * without data source permission use them.
 */
public class ModbusIpConfigurationModel extends ModbusIpConfigurationBean implements BaseModbusConfigurationModel {
    private String dataSourceXid;

    @Override
    public void validate() throws ValidationFailedRestException {
        RestValidationResult result = new RestValidationResult();
        if (StringUtils.isBlank(getHost()))
            result.addRequiredError("host");
        if (getPort() < 1 || getPort() > 65535)
            result.addInvalidValueError("port");
        try {
            ModbusIpDataSourceVO.TransportType.valueOf(getTransport());
        } catch (IllegalArgumentException | NullPointerException e) {
            result.addInvalidValueError("transport");
        }
        result.ensureValid();
    }

    @Override
    public String getDataSourceXid() {
        return dataSourceXid;
    }

    public void setDataSourceXid(String dataSourceXid) {
        this.dataSourceXid = dataSourceXid;
    }
}
