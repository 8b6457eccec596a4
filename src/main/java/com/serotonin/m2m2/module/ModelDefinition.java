/*
 * Subclasses describe one REST model type: a message key, a type name, a factory for fresh models
 * and a class test; the class itself holds no state.
 */
package com.serotonin.m2m2.module;

import com.serotonin.m2m2.web.mvc.rest.v1.model.AbstractRestModel;

/**
 * A REST model type that a module adds, registered under its type name (e.g. "PL.OPC"). Found through
 * ModuleRegistry.getDefinitions(ModelDefinition.class).
 */
abstract public class ModelDefinition extends ModuleElementDefinition {
    /**
     * @return the message key of the model's name, or "" for none
     */
    abstract public String getModelKey();

    /**
     * @return the type name the model is known by in JSON and CSV
     */
    abstract public String getModelTypeName();

    /**
     * @return a new model wrapping a new object of its type
     */
    abstract public AbstractRestModel<?> createModel();

    /**
     * @return whether this definition makes models of the given class
     */
    abstract public boolean supportsClass(Class<?> clazz);

    /**
     * Gives the model's class without building one, unlike createModel, which makes a new object
     * on each call.
     */
    abstract public Class<? extends AbstractRestModel<?>> getModelClass();
}
