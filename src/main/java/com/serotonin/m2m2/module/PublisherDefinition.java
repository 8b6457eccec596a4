/*
 * Describes one publisher type that a module adds: its type name, message key, edit page, DWR
 * class and REST model classes, plus a factory for its publishers. The factory runs in two steps:
 * the subclass builds the bare publisher and this class attaches itself.
 */
package com.serotonin.m2m2.module;

import com.serotonin.m2m2.vo.publish.PublishedPointVO;
import com.serotonin.m2m2.vo.publish.PublisherVO;
import com.serotonin.m2m2.web.mvc.rest.v1.model.publisher.AbstractPublishedPointModel;
import com.serotonin.m2m2.web.mvc.rest.v1.model.publisher.AbstractPublisherModel;

/**
 * A type of publisher that a module adds.
 */
abstract public class PublisherDefinition extends ModuleElementDefinition {
    abstract public String getPublisherTypeName();

    abstract public String getDescriptionKey();

    /**
     * Subclasses build the bare publisher here. Callers go through baseCreatePublisherVO so that
     * the definition is set on it.
     */
    abstract protected PublisherVO<? extends PublishedPointVO> createPublisherVO();

    /**
     * @return a new publisher of this type, tied to this definition
     */
    public PublisherVO<? extends PublishedPointVO> baseCreatePublisherVO() {
        PublisherVO<? extends PublishedPointVO> pub = createPublisherVO();
        // Ties the new publisher to this definition before the publisher is returned to any
        // caller.
        pub.setDefinition(this);
        return pub;
    }

    /**
     * @return the path of the publisher's edit page within its module
     */
    abstract public String getEditPagePath();

    /**
     * @return the class whose methods the edit page calls through DWR
     */
    abstract public Class<?> getDwrClass();

    /**
     * @return the REST model of this type of publisher (its constructor takes the publisher)
     */
    abstract public Class<? extends AbstractPublisherModel<?, ?>> getPublisherModelClass();

    /**
     * @return the REST model of this type of publisher's points (its constructor takes the point)
     */
    abstract public Class<? extends AbstractPublishedPointModel<?>> getPublishedPointModelClass();

    /**
     * Called once the database is upgraded at start.
     */
    public void postDatabase(boolean install, boolean upgrade) {
        // nothing by default
    }
}
