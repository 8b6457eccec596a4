/*
 * Enumerates SNMP REST error kinds, each with a fixed numeric code from getCode; codes 1 to 5 are
 * consecutive, while UNKNOWN uses 999.
 */
package com.serotonin.m2m2.web.mvc.rest.v2;

import com.tallaren.mango.rest.v2.exception.IMangoRestErrorCode;

public enum SnmpRestErrorCodes implements IMangoRestErrorCode{
	
	NO_RESPONSE(1),
	OID_ERROR(2),
	ARRAY_INDEX_ERROR(3),
	PDU_ERROR(4),
	NETWORK_UNREACHABLE(5),
	UNKNOWN(999);
	
	private final int code;
	
	SnmpRestErrorCodes(int code){
		this.code = code;
	}
	
	@Override
	public int getCode() {
		return this.code;
	}
}
