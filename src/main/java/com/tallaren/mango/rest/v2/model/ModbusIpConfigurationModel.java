/*
 * Adds a data source xid to the inherited bean's settings and reports it through the
 * BaseModbusConfigurationModel interface. The xid is only stored here; it is not looked up or
 * checked.
 */
package com.tallaren.mango.rest.v2.model;

import com.serotonin.m2m2.web.mvc.rest.v1.beans.ModbusIpConfigurationBean;

/**
 * The IP settings of the v1 bean with the xid of the data source whose edit permission lets a user
 * without data source permission use them.
 */
public class ModbusIpConfigurationModel extends ModbusIpConfigurationBean implements BaseModbusConfigurationModel {
    private String dataSourceXid;

    @Override
    public String getDataSourceXid() {
        return dataSourceXid;
    }

    public void setDataSourceXid(String dataSourceXid) {
        this.dataSourceXid = dataSourceXid;
    }
}
