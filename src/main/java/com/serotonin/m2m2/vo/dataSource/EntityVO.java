/*
 * Base for hierarchy entities that keeps three pieces of transient state: properties recorded as
 * deleted, a cached path from the hierarchy DAO, and a parent found during JSON import. Subclasses
 * call the protected helpers from their own Java serialization and JSON read/write methods. The
 * path methods and saveImportParent cast this to HierarchyElement, so they need a subclass that
 * implements it, while the container helpers check first. importParent is set only by
 * readContainer, so saveImportParent does nothing until a container reference has been imported.
 */
package com.serotonin.m2m2.vo.dataSource;

import com.serotonin.json.JsonException;
import com.serotonin.json.ObjectWriter;
import com.serotonin.json.type.JsonObject;
import com.serotonin.m2m2.db.dao.BaseDao;
import com.serotonin.m2m2.i18n.TranslatableJsonException;
import com.serotonin.m2m2.i18n.TranslatableMessage;
import com.serotonin.m2m2.util.MapWrap;
import com.serotonin.m2m2.vo.hierarchy.HierarchyElement;
import com.serotonin.m2m2.vo.hierarchy.SimpleElement;
import com.serotonin.util.SerializationHelper;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.List;
import java.util.Map;

abstract public class EntityVO implements Serializable {

    /**
     * Created by the first saveDeleteProperty call, so deletedProperties() returns null until
     * something is recorded.
     */
    private transient MapWrap deletedProperties;
    private transient List<SimpleElement> pathTo;
    private transient HierarchyElement importParent;
    private static final long serialVersionUID = -1L;

    public void saveDeleteProperty(String name, Object value) {
        if (deletedProperties == null)
            deletedProperties = new MapWrap();
        deletedProperties.put(name, value);
    }
    
    public MapWrap deletedProperties() {
        return deletedProperties;
    }

    public void saveImportParent() {
        if (importParent != null)
            BaseDao.hierarchyDao.saveElementContainer((HierarchyElement) this, importParent);
    }

    abstract public TranslatableMessage getConfigurationDescription();

    //
    // Path support
    //

    public List<SimpleElement> pathTo() {
        // Queries the DAO only while the cache is empty; later calls reuse the stored list until
        // resetPathTo clears it.
        List<SimpleElement> p = pathTo;
        if (p == null)
            p = BaseDao.hierarchyDao.getPathTo((HierarchyElement) this);
        pathTo = p;
        return p;
    }

    /**
     * Clears this entity's cached path, then recurses into each child so that the next pathTo call
     * on any descendant queries the DAO again.
     */
    public void resetPathTo() {
        pathTo = null;
        HierarchyElement element = (HierarchyElement) this;
        // Recursion stops at element types whose container flag is false, because they have no
        // children to reset.
        if (element.getElementType().container) {
            for (HierarchyElement child: BaseDao.hierarchyDao.getChildren(element))
                child.resetPathTo();
        }
    }

    public void addDragData(Map<String, Object> dragData) {}

    //
    // /
    // / Serialization
    // /
    //
    protected void writeDeletedProperties(ObjectOutputStream out) throws IOException {
        SerializationHelper.writeObject(out, deletedProperties());
    }

    /**
     * If the stream held a map, entries already recorded in memory are added into it with putAll,
     * and it becomes the field. If the stream held null, the current in-memory map is kept.
     */
    protected void readDeletedProperties(ObjectInputStream in) throws IOException, ClassNotFoundException {
        MapWrap del = (MapWrap) in.readObject();
        if (del != null) {
            if (deletedProperties != null)
                del.putAll(deletedProperties);
            deletedProperties = del;
        }
    }

    /**
     * Writes a "container" entry of the form "<parent type name>:<parent xid>", for example
     * "folder:F_1". It is written only for contained elements that currently have a parent.
     */
    protected void writeContainer(ObjectWriter writer) throws IOException, JsonException {
        if (this instanceof HierarchyElement) {
            HierarchyElement element = (HierarchyElement) this;
            if (element.getElementType().contained) {
                HierarchyElement parent = BaseDao.hierarchyDao.getParent(element);
                if (parent != null)
                    writer.writeEntry("container", parent.getElementType().name() + ":" + parent.getXid());
            }
        }
    }
    
    /**
     * Reverses writeContainer. "folder:F_1" is split at the first colon into the type "folder" and
     * the xid "F_1". With no colon the reference is rejected as bad. If valueOf does not know the
     * type name, its IllegalArgumentException becomes badEntityType. If no element has that xid,
     * containerNotFound is thrown.
     */
    protected void readContainer(JsonObject jsonObject) throws JsonException {
        if (this instanceof HierarchyElement) {
            HierarchyElement element = (HierarchyElement) this;
            if (element.getElementType().contained) {
                String text = jsonObject.getString("container");
                if (text != null) {
                    int colon = text.indexOf(':');
                    if (colon == -1)
                        throw new TranslatableJsonException("emport.error.container.badReference");
                    
                    try {
                        HierarchyElement.ElementType parentType = HierarchyElement.ElementType.valueOf(text.substring(0, colon));
                        HierarchyElement parent = parentType.get(text.substring(colon+1));
                        if (parent == null)
                            throw new TranslatableJsonException("emport.error.container.containerNotFound", text);
                        // The parent is only remembered here; saveImportParent stores the link
                        // through the DAO.
                        importParent = parent;
                    }
                    catch (IllegalArgumentException e) {
                        throw new TranslatableJsonException("emport.error.container.badEntityType", text.substring(0, colon));
                    }
                }
            }
        }
    }
}
