/*
 * Mutable holder pairing a point XID with an OID string, filled through its no-argument
 * constructor and setters.
 */
package com.serotonin.m2m2.web.mvc.rest.v2;

public class SnmpOidMappingModel{
	String pointXid;
	String oid;
	
	
	public String getPointXid() {
		return pointXid;
	}



	public void setPointXid(String pointXid) {
		this.pointXid = pointXid;
	}



	public String getOid() {
		return oid;
	}



	public void setOid(String oid) {
		this.oid = oid;
	}



	public SnmpOidMappingModel() {
		
	}
}
