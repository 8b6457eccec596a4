/*
 * Adds a data type and value for an SNMP set to the shared SnmpSettings fields; populate copies
 * connection and security settings from a saved data source, and validate checks the parent first,
 * then value and dataType.
 */
package com.serotonin.m2m2.web.mvc.rest.v2;

import com.tallaren.mango.rest.v2.exception.ValidationFailedRestException;
import com.tallaren.mango.rest.v2.model.RestValidationResult;
import com.serotonin.m2m2.snmp.vo.SnmpDataSourceVO;
import com.serotonin.m2m2.snmp.vo.SnmpPointLocatorVO;

public class SnmpSetSettings extends SnmpSettings{
	private String dataType;
	private Object value;
	
	
	public String getDataType() {
		return dataType;
	}



	public void setDataType(String type) {
		this.dataType = type;
	}



	public Object getValue() {
		return value;
	}



	public void setValue(Object value) {
		this.value = value;
	}



	/**
	 * Leaves dataType and value untouched, so callers must set them separately after copying.
	 */
	public static void populate(SnmpDataSourceVO vo, SnmpSetSettings settings) {
		settings.setVersion(SnmpSettings.getSnmpVersionCode(vo.getSnmpVersion()));
        settings.setHost(vo.getHost());
        settings.setPort(vo.getPort());
        settings.setRetries(vo.getRetries());
        settings.setTimeout(vo.getTimeout());
        settings.setReadCommunity(vo.getReadCommunity());
        settings.setSecurityName(vo.getSecurityName());
        settings.setAuthProtocol(vo.getAuthProtocol());
        settings.setAuthPassphrase(vo.getAuthPassphrase());
        settings.setPrivProtocol(vo.getPrivProtocol());
        settings.setPrivPassphrase(vo.getPrivPassphrase());
        settings.setEngineId(vo.getEngineId());
        settings.setContextEngineId(vo.getContextEngineId());
        settings.setContextName(vo.getContextName());
	}
	
	@Override
	public void validate() throws ValidationFailedRestException {
		
		super.validate(); //Make sure to validate the parent class
		
		RestValidationResult result = new RestValidationResult();
       
		if(value == null) {
			result.addRequiredError("value");
		}
		// A null value also fails this test, so a missing value is reported with both a required
		// and an invalid-value error.
		if(!(value instanceof Number) && !(value instanceof Boolean) && !(value instanceof String)) {
			result.addInvalidValueError("value");
		}
		
        // A null or empty dataType skips the check; otherwise a name that SET_TYPE_CODES maps to a
        // negative id is rejected.
        if(dataType != null && !dataType.isEmpty()) {
        	int setType = SnmpPointLocatorVO.SET_TYPE_CODES.getId(dataType);
        	if(setType < 0) {
                result.addInvalidValueError("dataType");
        	}
        }
        
        // Errors are collected first and raised together here, so one failure lists every value
        // and dataType problem.
        result.ensureValid();
	}
}
