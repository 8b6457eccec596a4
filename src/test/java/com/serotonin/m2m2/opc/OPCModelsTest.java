/*
 * Exercises the OPC module's REST models with Jackson's ObjectMapper. A data source VO is
 * serialised to JSON through its model and read back. The point locator model is found by its type
 * name among the registry's model definitions and round-tripped through a model that definition
 * creates. The locator's runtime must report the VO's settable flag. The registry must hold the
 * opc module before the definition lookup, so that test loads modules when they are absent.
 */
package com.serotonin.m2m2.opc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.serotonin.m2m2.Common;
import com.serotonin.m2m2.DataTypes;
import com.serotonin.m2m2.module.ModelDefinition;
import com.serotonin.m2m2.module.ModuleRegistry;
import com.serotonin.m2m2.rt.dataSource.LocatorRT;
import com.serotonin.m2m2.web.mvc.rest.v1.model.AbstractRestModel;

public class OPCModelsTest {
    private final ObjectMapper mapper = new ObjectMapper();

    @Test
    void dataSourceToJsonModelAndBack() throws Exception {
        OPCDataSourceVO vo = new OPCDataSourceVO();
        vo.setXid("DS_OPC");
        vo.setName("Plant OPC");
        vo.setUpdatePeriods(30);
        vo.setUpdatePeriodType(Common.TimePeriods.MINUTES);
        vo.setHost("10.0.0.5");
        vo.setDomain("plant");
        vo.setUser("operator");
        vo.setPassword("secret");
        vo.setServer("Sim.OPC.1");

        // The update period and its type come out nested under pollPeriod rather than as flat
        // fields, so the checks read periods and type from that object.
        String json = mapper.writeValueAsString(new OPCDataSourceModel(vo));
        JsonNode node = mapper.readTree(json);
        assertEquals(30, node.get("pollPeriod").get("periods").asInt());
        assertEquals("MINUTES", node.get("pollPeriod").get("type").asText());
        assertEquals("Sim.OPC.1", node.get("server").asText());
        assertEquals("DS_OPC", node.get("xid").asText());

        // Replacing the period type's name in the text before reading shows the type is parsed
        // from the JSON rather than kept from the first VO; every other field should come back
        // unchanged.
        OPCDataSourceVO back = mapper.readValue(json.replace("MINUTES", "HOURS"), OPCDataSourceModel.class).getData();
        assertEquals(30, back.getUpdatePeriods());
        assertEquals(Common.TimePeriods.HOURS, back.getUpdatePeriodType());
        assertEquals("10.0.0.5", back.getHost());
        assertEquals("plant", back.getDomain());
        assertEquals("operator", back.getUser());
        assertEquals("secret", back.getPassword());
        assertEquals("Plant OPC", back.getName());
    }

    @Test
    void locatorModelDefinitionFoundThroughModuleRegistry() throws Exception {
        if (ModuleRegistry.getModule("opc") == null)
            ModuleRegistry.loadModules();
        // findFirst().orElseThrow() fails the test with NoSuchElementException if no loaded
        // definition reports the locator's type name.
        ModelDefinition def = ModuleRegistry.getDefinitions(ModelDefinition.class).stream()
                .filter(d -> OPCPointLocatorModelDefinition.TYPE_NAME.equals(d.getModelTypeName())).findFirst().orElseThrow();
        assertEquals("opc", def.getModule().getName());

        OPCPointLocatorVO vo = new OPCPointLocatorVO();
        vo.setTag("Random.Real4");
        vo.setDataTypeId(DataTypes.NUMERIC);
        vo.setSettable(true);
        JsonNode node = mapper.readTree(mapper.writeValueAsString(new OPCPointLocatorModel(vo)));
        assertEquals("PL.OPC", node.get("modelType").asText());
        assertEquals("Random.Real4", node.get("tag").asText());
        assertEquals("NUMERIC", node.get("dataType").asText());
        assertTrue(node.get("settable").asBoolean());

        // Back into a model the definition makes.
        AbstractRestModel<?> model = def.createModel();
        assertTrue(def.supportsClass(model.getClass()));
        // readerForUpdating fills the existing model in place, so the VO read back is the one
        // wrapped by the model the definition created.
        mapper.readerForUpdating(model).readValue(node);
        OPCPointLocatorVO back = (OPCPointLocatorVO) model.getData();
        assertEquals("Random.Real4", back.getTag());
        assertEquals(DataTypes.NUMERIC, back.getDataTypeId());
        assertTrue(back.isSettable());
    }

    @Test
    void locatorRuntimeSaysWhetherSettable() {
        OPCPointLocatorVO vo = new OPCPointLocatorVO();
        vo.setSettable(true);
        LocatorRT rt = vo.createRuntime();
        assertTrue(rt instanceof OPCPointLocatorRT);
        assertTrue(rt.isSettable());
        // Checking again after clearing the flag on the VO requires the runtime to read settable
        // from the VO on each call rather than copy it when created.
        vo.setSettable(false);
        assertFalse(rt.isSettable());
    }
}
