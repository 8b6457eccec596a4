/*
 * Registers OPCPointLocatorModel under the type name PL.OPC. It creates models backed by a new
 * OPCPointLocatorVO and claims only that exact model class.
 */
package com.serotonin.m2m2.opc;

import com.serotonin.m2m2.module.ModelDefinition;
import com.serotonin.m2m2.web.mvc.rest.v1.model.AbstractRestModel;

public class OPCPointLocatorModelDefinition extends ModelDefinition{
    public static final String TYPE_NAME = "PL.OPC";
    @Override
    public String getModelKey() {
        return "";
    }

    @Override
    public String getModelTypeName() {
        return TYPE_NAME;
    }

    @Override
    public AbstractRestModel<?> createModel() {
        return new OPCPointLocatorModel(new OPCPointLocatorVO());
    }

    /**
     * Uses equals rather than isAssignableFrom, so subclasses of OPCPointLocatorModel do not
     * match.
     */
    @Override
    public boolean supportsClass(Class<?> clazz) {
        return OPCPointLocatorModel.class.equals(clazz);
    }

    @Override
    public Class<? extends AbstractRestModel<?>> getModelClass() {
        return OPCPointLocatorModel.class;
    }

}
