/*
 * A named dataflow entity that can be enabled or disabled, sits in the hierarchy as the dataflow
 * element type and takes part in tagging. Its system tags are built from its name, its
 * slash-rendered path, a parent reference and a status of ok or disabled. User tags come from
 * stored Zinc text, and saving them is delegated to the dataflow DAO. JSON reading and writing are
 * handed to the inherited container helpers.
 */
package com.serotonin.m2m2.vo.logic;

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
import com.serotonin.m2m2.vo.hierarchy.HierarchyElement;
import com.serotonin.m2m2.vo.hierarchy.PathRenderer;
import com.serotonin.m2m2.vo.tag.EntityType;
import com.serotonin.m2m2.vo.tag.TagUtils;
import com.serotonin.m2m2.vo.tag.Taggable;
import com.serotonin.validation.StringValidation;

import java.io.IOException;

import org.apache.commons.lang3.StringUtils;
import org.haystack.HDict;
import org.haystack.HDictBuilder;

public class DataflowVO extends EntityVO implements HierarchyElement, Taggable, JsonSerializable {
	private static final long serialVersionUID = 1L;

	/**
	 * Stays -1 until setId assigns a stored id.
	 */
	private int id = -1;

	/**
	 * Exported to JSON but never read back on import.
	 */
	@JsonProperty(read=false)
	private String xid;
	
	@JsonProperty
	private String name;

	@JsonProperty
	private boolean enabled = true;
	@JsonProperty
	private String userTagsZinc;

	@Override
	public ElementType getElementType() {
		return HierarchyElement.ElementType.dataflow;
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
	public void setXid(String xid) {
		this.xid = xid;
	}

	@Override
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public String getUserTagsZinc() {
		return userTagsZinc;
	}

	public void setUserTagsZinc(String userTagsZinc) {
		this.userTagsZinc = userTagsZinc;
	}

	public void validate(ProcessResult response) {
		// A name of 300 spaces gets both messages, since it is blank and also longer than 255
		// characters.
		if (StringUtils.isBlank(name))
			response.addContextualMessage("name", "validate.nameRequired");
		if (StringValidation.isLengthGreaterThan(name, 255))
			response.addContextualMessage("name", "validate.nameTooLong");
	}

	public void setProperties(MapWrap attrs) {
		// Only name and enabled are replaced; the xid and userTagsZinc keep their current values.
		name = attrs.getString("name");
		enabled = attrs.getBoolean("enabled");
	}

	@Override
	public EntityType entityType() {
		return EntityType.dataflow;
	}

	@Override
	public void saveUserTags(HDict set) {
		BaseDao.dataflowDao.saveUserTags(this, set);
	}

	@Override
	public void addSystemTags(HDictBuilder builder) {
		builder.add("dis", name);
		// The path comes from pathTo(), so building system tags depends on the element's hierarchy
		// path. For example, path names A and Flow give "A/Flow".
		builder.add("path", PathRenderer.SLASH.render(pathTo()));
		TagUtils.addParentRef(this, builder);
		// curStatus reflects only the enabled flag: true gives "ok" and false gives "disabled".
		builder.add("curStatus", enabled ? "ok" : "disabled");
	}

	@Override
	public void addUserTags(HDictBuilder builder) {
		TagUtils.addZincTags(builder, userTagsZinc);
	}

	@Override
	public boolean permission(User user) {
		// Every user is granted permission to this entity.
		return true;
	}

	@Override
	public TranslatableMessage getConfigurationDescription() {
		return null;
	}

	@Override
	public void jsonWrite(ObjectWriter writer) throws IOException, JsonException {
		// Export and import both go through the inherited container helpers rather than custom
		// field handling.
		writeContainer(writer);
	}

	@Override
	public void jsonRead(JsonReader reader, JsonObject jsonObject) throws JsonException {
		readContainer(jsonObject);
	}
}
