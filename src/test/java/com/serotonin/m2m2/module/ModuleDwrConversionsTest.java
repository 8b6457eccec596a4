/*
 * Checks that the opc and onewire modules, loaded through the module registry, declare exactly the
 * expected classes for DWR conversion, in order. Modules are loaded only when the opc module is
 * absent, so a registry already filled in the same JVM is reused rather than loaded twice.
 */
package com.serotonin.m2m2.module;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.serotonin.m2m2.onewire.common.OneWireContainerAttribute;
import com.serotonin.m2m2.onewire.common.OneWireContainerInfo;
import com.serotonin.m2m2.opc.OPCItem;

public class ModuleDwrConversionsTest {
    @Test
    void opcAndOneWireModulesListTheirDwrConversions() throws Exception {
        if (ModuleRegistry.getModule("opc") == null)
            ModuleRegistry.loadModules();
        assertEquals(List.of(OPCItem.class), conversions("opc"));
        assertEquals(List.of(OneWireContainerInfo.class, OneWireContainerAttribute.class), conversions("onewire"));
    }

    private static List<Class<?>> conversions(String moduleName) {
        List<Class<?>> result = new ArrayList<>();
        // Concatenates each DwrConversionDefinition's list in the order the module returns its
        // definitions, so the onewire check also tests order.
        for (DwrConversionDefinition def : ModuleRegistry.getModule(moduleName).getDefinitions(DwrConversionDefinition.class))
            result.addAll(def.getConversions());
        return result;
    }
}
