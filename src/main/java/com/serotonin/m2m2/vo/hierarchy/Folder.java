/*
 * Folder entity in the hierarchy with an id, xid, name and user tags kept as Zinc text. The name
 * is checked by validate and set from a property map. System tags combine the name, the
 * slash-rendered path from pathTo and a parent reference. User tags are parsed from the stored
 * Zinc text, and updates are saved through hierarchyDao. Besides the annotated fields, jsonWrite
 * and jsonRead carry the container reference handled by EntityVO.
 */
package com.serotonin.m2m2.vo.hierarchy;

import com.serotonin.json.JsonException;
import com.serotonin.json.JsonReader;
import com.serotonin.json.ObjectWriter;
import com.serotonin.json.spi.JsonProperty;
import com.serotonin.json.spi.JsonSerializable;
import com.serotonin.json.type.JsonObject;
import com.serotonin.m2m2.db.dao.BaseDao;
import com.serotonin.m2m2.i18n.ProcessResult;
import com.serotonin.m2m2.i18n.TranslatableMessage;
import com.serotonin.m2m2.util.MapWrap;
import com.serotonin.m2m2.vo.User;
import com.serotonin.m2m2.vo.dataSource.EntityVO;
import com.serotonin.m2m2.vo.tag.EntityType;
import com.serotonin.m2m2.vo.tag.TagUtils;
import com.serotonin.m2m2.vo.tag.Taggable;
import com.serotonin.validation.StringValidation;

import java.io.IOException;

import org.apache.commons.lang3.StringUtils;
import org.haystack.HDict;
import org.haystack.HDictBuilder;

/**
 * Folder is used for organising the hierarchy (along with tags)
 */
public class Folder extends EntityVO
implements HierarchyElement, Taggable, JsonSerializable {
    private static final long serialVersionUID = 1L;

    /**
     * Stays -1 until setId assigns a value.
     */
    private int id = -1;
    /**
     * read=false excludes the xid from being read back through this annotation on JSON import.
     */
    @JsonProperty(read=false)
    private String xid;
    
    @JsonProperty
    private String name;
    
    @JsonProperty
    private String userTagsZinc;
    
    @Override
    public ElementType getElementType() {
        return ElementType.folder;
    }

    @Override
    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    @Override
    public String getXid() {
        return xid;
    }

    public void setXid (String xid) {
        this.xid = xid;
    }

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUserTagsZinc() {
        return this.userTagsZinc;
    }
    
    public void setUserTagsZinc (String userTagsZinc) {
        this.userTagsZinc = userTagsZinc;
    }

    public void validate(ProcessResult response) {
        // The two checks are independent, so a name of 300 spaces gets both the required message
        // and the too-long message.
        if (StringUtils.isBlank(name))
            response.addContextualMessage("name", "validate.nameRequired");
        if (StringValidation.isLengthGreaterThan(name, 255))
            response.addContextualMessage("name", "validate.nameTooLong");
    }
    
    public void setProperties(MapWrap m) {
        // Only the name comes from the map; the xid, id and tag text are left unchanged.
        name = m.getString("name");
    }

    @Override
    public EntityType entityType() {
        return EntityType.folder;
    }

    @Override
    public void saveUserTags(HDict userTags) {
        BaseDao.hierarchyDao.saveFolderUserTags(this, userTags);
    }

    @Override
    public void addSystemTags(HDictBuilder b) {
        b.add("dis", name);
        // pathTo caches its result, so building tags again reuses the first lookup until
        // resetPathTo is called.
        b.add("path", PathRenderer.SLASH.render(pathTo()));
        TagUtils.addParentRef(this, b);
    }

    @Override
    public void addUserTags(HDictBuilder b) {
        TagUtils.addZincTags(b, userTagsZinc);
    }

    @Override
    public boolean permission(User user) {
        // Every user is granted access to folders.
        return true;
    }

    @Override
    public TranslatableMessage getConfigurationDescription() {
        return null;
    }

    public void jsonWrite(ObjectWriter writer) throws IOException, JsonException {
        writeContainer(writer);
    }

    public void jsonRead(JsonReader reader, JsonObject jsonObject) throws JsonException {
        // Only records the parent from the "container" entry; the link is persisted later by
        // saveImportParent.
        readContainer(jsonObject);
    }

}
