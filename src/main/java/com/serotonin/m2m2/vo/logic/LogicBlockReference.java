/*
 * Holds one named input of a logic block: a variable name, a trigger flag and a reference string
 * that holds the taggable id of the referenced element. setProperties fills the first three from a
 * map, and varName and trigger are carried to and from JSON by their @JsonProperty annotations.
 * jsonWrite and jsonRead convert the reference between the stored taggable id and a portable
 * "ELEMENTTYPE:xid" text. The path list is only reached through its getter and setter here.
 */
package com.serotonin.m2m2.vo.logic;

import com.serotonin.json.JsonException;
import com.serotonin.json.JsonReader;
import com.serotonin.json.ObjectWriter;
import com.serotonin.json.spi.JsonProperty;
import com.serotonin.json.spi.JsonSerializable;
import com.serotonin.json.type.JsonObject;
import com.serotonin.m2m2.db.dao.BaseDao;
import com.serotonin.m2m2.i18n.TranslatableJsonException;
import com.serotonin.m2m2.util.MapWrap;
import com.serotonin.m2m2.vo.hierarchy.HierarchyElement;
import com.serotonin.m2m2.vo.hierarchy.SimpleElement;
import com.serotonin.m2m2.vo.tag.TagUtils;
import com.serotonin.m2m2.vo.tag.Taggable;

import java.io.IOException;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class LogicBlockReference implements JsonSerializable {

    @JsonProperty
    private String varName;

    @JsonProperty
    private boolean trigger;

    /**
     * Taggable id of the referenced element, as produced by TagUtils.getTaggableId on import; set
     * to an empty string when an import supplies an empty reference.
     */
    private String reference;

    private List<SimpleElement> path;

    public String getVarName() {
        return varName;
    }

    public void setVarName(String varName) {
        this.varName = varName;
    }

    public boolean isTrigger() {
        return trigger;
    }

    public void setTrigger(boolean trigger) {
        this.trigger = trigger;
    }

    public String getReference() {
        return reference;
    }

    public void setReference(String reference) {
        this.reference = reference;
    }

    public List<SimpleElement> getPath() {
        return path;
    }

    public void setPath(List<SimpleElement> path) {
        this.path = path;
    }

    /**
     * Copies only the three scalar fields; path keeps whatever value it already had.
     */
    public void setProperties(MapWrap attrs) {
        varName = attrs.getString("varName");
        trigger = attrs.getBoolean("trigger");
        reference = attrs.getString("reference");
    }

    @Override
    public void jsonWrite(ObjectWriter writer) throws IOException, JsonException {
        // When the id resolves to no taggable, or to one that is not a HierarchyElement, no
        // "reference" entry is written, so that reference is left out of the export.
        Taggable taggable = BaseDao.tagDao.getTaggable(reference);
        if (taggable != null && taggable instanceof HierarchyElement) {
            HierarchyElement e = (HierarchyElement) taggable;
            writer.writeEntry("reference", e.getElementType().name() + ":" + e.getXid());
        }
    }

    @Override
    public void jsonRead(JsonReader reader, JsonObject jsonObject) throws JsonException {
        // An absent key leaves reference unchanged, while a present but empty value clears it to
        // an empty string.
        if (jsonObject.containsKey("reference")) {
            String text = jsonObject.getString("reference");
            if (!StringUtils.isEmpty(text)) {
                // Splits on the first colon, so "logicBlock:A:B" gives the type "logicBlock" and
                // the xid "A:B".
                int colon = text.indexOf(':');
                if (colon == -1)
                    throw new TranslatableJsonException("emport.error.logic.badReference", text);

                try {
                    // Get the reference type.
                    HierarchyElement.ElementType refType = HierarchyElement.ElementType.valueOf(text.substring(0, colon));

                    // Use the xid to find the reference element.
                    HierarchyElement refElement = refType.get(text.substring(colon + 1));
                    if (refElement == null)
                        throw new TranslatableJsonException("emport.error.logic.referenceNotFound", text);

                    if (!(refElement instanceof Taggable))
                        throw new TranslatableJsonException("emport.error.logic.referenceNotTaggable", text);

                    reference = TagUtils.getTaggableId((Taggable) refElement);
                }
                catch (IllegalArgumentException e) {
                    // Reached when valueOf finds no ElementType named by the prefix; the message
                    // carries only the text before the colon.
                    throw new TranslatableJsonException("emport.error.logic.badEntityType", text.substring(0, colon));
                }
            }
            else
                reference = "";
        }
    }
}
