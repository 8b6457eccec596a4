/*
 * Write request whose configuration type is the IP model; data and validation are inherited.
 */
package com.tallaren.mango.rest.v2.model;

public class ModbusIpWriteRequest extends ModbusWriteRequest<ModbusIpConfigurationModel>{}
