/*
 * Registers the OneWire container info and container attribute classes for DWR conversion by
 * passing each one to the inherited addConversion method.
 */
package com.serotonin.m2m2.onewire;

import com.serotonin.m2m2.module.DwrConversionDefinition;
import com.serotonin.m2m2.onewire.common.OneWireContainerAttribute;
import com.serotonin.m2m2.onewire.common.OneWireContainerInfo;

public class OneWireDwrConversion extends DwrConversionDefinition {

    @Override
    public void addConversions() {
        addConversion(OneWireContainerInfo.class);
        addConversion(OneWireContainerAttribute.class);
    }

}
