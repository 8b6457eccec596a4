package com.tallaren.mango.rest.v2.model;

import com.tallaren.mango.rest.v2.exception.ValidationFailedRestException;

/**
 * Shared by the IP and serial configurations so requests can be generic over either one.
 */
public interface BaseModbusConfigurationModel {

    /**
     * Validate the configuration of the model
     * @throws ValidationFailedRestException
     */
    public void validate() throws ValidationFailedRestException;

    public String getDataSourceXid();
}
