/*
 * Read request whose configuration type is the IP model; everything else is inherited.
 */
package com.tallaren.mango.rest.v2.model;

public class ModbusIpReadRequest extends ModbusReadRequest<ModbusIpConfigurationModel>{}
