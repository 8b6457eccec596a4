/*
 * Links a source, kept as a tag-system reference string, to a target data point id, with a script,
 * a priority and an enabled flag. validate compiles the script and checks the priority range, and
 * setProperties fills the editable fields from a map. For JSON, jsonWrite exports the source as
 * "type:xid", using the element's ElementType name, and the target as the point's xid. jsonRead
 * resolves both back into the stored reference and point id, failing with translatable errors on
 * malformed or unknown input.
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
import com.serotonin.m2m2.i18n.TranslatableJsonException;
import com.serotonin.m2m2.rt.script.ScriptError;
import com.serotonin.m2m2.rt.script.ScriptUtils;
import com.serotonin.m2m2.util.MapWrap;
import com.serotonin.m2m2.vo.DataPointVO;
import com.serotonin.m2m2.vo.hierarchy.HierarchyElement;
import com.serotonin.m2m2.vo.hierarchy.SimpleElement;
import com.serotonin.m2m2.vo.tag.TagUtils;
import com.serotonin.m2m2.vo.tag.Taggable;

import java.io.IOException;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class BindingVO implements JsonSerializable {
	/**
	 * -1 marks a binding that has not been saved; isNew tests for it.
	 */
	private int id = -1;

	/**
	 * The xid is written to JSON but never read from it, so an import does not overwrite it.
	 */
	@JsonProperty(read=false)
	private String xid;
	
	/**
	 * Holds the value produced by TagUtils.getTaggableId; jsonRead sets it to an empty string when
	 * the imported reference is empty.
	 */
	private String sourceReference;
	private int targetId;
	
	@JsonProperty
	private String script = "";
	@JsonProperty
	private int priority = 16;
	@JsonProperty
	private boolean enabled;

	private List<SimpleElement> sourcePath;
	private int sourceDataType;

	public boolean isNew() {
		return id == -1;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getXid() {
		return xid;
	}
	public void setXid(String xid) {
		this.xid = xid;
	}

	public String getSourceReference() {
		return sourceReference;
	}

	public void setSourceReference(String sourceReference) {
		this.sourceReference = sourceReference;
	}

	public int getTargetId() {
		return targetId;
	}

	public void setTargetId(int targetId) {
		this.targetId = targetId;
	}

	public String getScript() {
		return script;
	}

	public void setScript(String script) {
		this.script = script;
	}

	public int getPriority() {
		return priority;
	}

	public void setPriority(int priority) {
		this.priority = priority;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public List<SimpleElement> getSourcePath() {
		return sourcePath;
	}

	public void setSourcePath(List<SimpleElement> sourcePath) {
		this.sourcePath = sourcePath;
	}

	public int getSourceDataType() {
		return sourceDataType;
	}

	public void setSourceDataType(int sourceDataType) {
		this.sourceDataType = sourceDataType;
	}

	public void validate(ProcessResult result) {
		try {
			// The script is compiled only to surface syntax errors; the compiled function is
			// discarded.
			ScriptUtils.compileFunction(script);
		} catch (ScriptError e) {
			// A column number of -1 means the error has no column, so the message variant without
			// a column is used.
			if (e.getColumnNumber() == -1)
				result.addContextualMessage("script", "logic.rhinoException", e.getMessage(), e.getLineNumber());
			else
				result.addContextualMessage("script", "logic.rhinoExceptionCol", e.getMessage(), e.getLineNumber(),
						e.getColumnNumber());
		} catch (RuntimeException e) {
			// Any other runtime failure during compilation is still reported against the script
			// field, under a generic message key.
			result.addContextualMessage("script", "common.default", e.getMessage());
		}

		// The priority check runs even after a script error, so both problems can be reported in
		// one pass.
		if (priority < 1 || priority > 16)
			result.addContextualMessage("priority", "validate.invalidValue");
	}

	/**
	 * Replaces only script, priority and enabled; the source reference and target id are left
	 * untouched.
	 */
	public void setProperties(MapWrap attrs) {
		script = attrs.getString("script");
		priority = attrs.getInt("priority");
		enabled = attrs.getBoolean("enabled");
	}

	@Override
	public void jsonWrite(ObjectWriter writer) throws IOException, JsonException {
		// The entry is written only when the reference resolves to a hierarchy element, so an
		// unresolvable source is simply omitted. For example, a point with xid DP_1 is written as
		// "point:DP_1".
		Taggable taggable = BaseDao.tagDao.getTaggable(sourceReference);
		if (taggable != null && taggable instanceof HierarchyElement) {
			HierarchyElement e = (HierarchyElement) taggable;
			writer.writeEntry("sourceReference", e.getElementType().name() + ":" + e.getXid());
		}

		DataPointVO dp = BaseDao.dataPointDao.getDataPoint(targetId);
		// A missing target point also leaves its entry out instead of failing the export.
		if (dp != null)
			writer.writeEntry("targetPoint", dp.getXid());
	}

	@Override
	public void jsonRead(JsonReader reader, JsonObject jsonObject) throws JsonException {
		// An absent key leaves sourceReference unchanged, while a present but empty one clears it.
		if (jsonObject.containsKey("sourceReference")) {
			String text = jsonObject.getString("sourceReference");
			if (!StringUtils.isEmpty(text)) {

				// Parse out the type and xid from the reference
				int colon = text.indexOf(':');
				// The text is split at the first colon, so xids may contain colons: "point:a:b"
				// gives type "point" and xid "a:b".
				if (colon == -1)
					throw new TranslatableJsonException("emport.error.binding.badReference", text);

				try {
					// valueOf is case-sensitive and throws IllegalArgumentException for an unknown
					// name, such as "Point", which the catch below turns into a bad entity type
					// error.
					HierarchyElement.ElementType refType = HierarchyElement.ElementType.valueOf(text.substring(0, colon));
					HierarchyElement refElement = refType.get(text.substring(colon + 1));
					if (refElement == null)
						throw new TranslatableJsonException("emport.error.binding.referenceNotFound", text);
					// Only taggable elements can be bound, because the stored reference is derived
					// from the taggable id.
					if (!(refElement instanceof Taggable))
						throw new TranslatableJsonException("emport.error.binding.referenceNotTaggable", text);
					sourceReference = TagUtils.getTaggableId((Taggable) refElement);
				} catch (IllegalArgumentException e) {
					// Invalid type
					throw new TranslatableJsonException("emport.error.binding.badEntityType",
							text.substring(0, colon));
				}
			} else {
				sourceReference = "";
			}
		}
		
		if (jsonObject.containsKey("targetPoint")) {
			// Resolve the target point by its xid
			String text = jsonObject.getString("targetPoint");
			// Unlike sourceReference, a present but empty targetPoint is rejected rather than
			// cleared.
			if (StringUtils.isEmpty(text))
				throw new TranslatableJsonException("emport.error.binding.missing", "targetPoint");

			DataPointVO dp = BaseDao.dataPointDao.getDataPoint(text);
			if (dp == null)
				throw new TranslatableJsonException("emport.error.binding.pointNotFound", text);
			targetId = dp.getId();
		}
	}
}
