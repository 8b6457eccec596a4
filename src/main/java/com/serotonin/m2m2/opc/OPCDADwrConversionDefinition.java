/*
 * Registers OPCItem for DWR conversion through the inherited addConversions hook.
 */
package com.serotonin.m2m2.opc;

import com.serotonin.m2m2.module.DwrConversionDefinition;

public class OPCDADwrConversionDefinition extends DwrConversionDefinition {

	@Override
	public void addConversions() {
		addConversion(OPCItem.class);
	}

}
