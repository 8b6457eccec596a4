package com.serotonin.m2m2.vo.tree;

import com.serotonin.NotImplementedException;
import com.serotonin.m2m2.db.dao.BaseDao;
import com.serotonin.m2m2.i18n.ProcessMessage;
import com.serotonin.m2m2.i18n.ProcessResult;
import com.serotonin.m2m2.i18n.TranslatableMessage;
import com.serotonin.m2m2.i18n.Translations;
import com.serotonin.m2m2.module.ModuleRegistry;
import com.serotonin.m2m2.module.TreeNodeDefinition;
import com.serotonin.m2m2.rt.dataSource.EntityRT;
import com.serotonin.m2m2.rt.dataSource.RunStatus;
import com.serotonin.m2m2.util.MapWrap;
import com.serotonin.m2m2.vo.tag.HValRenderer;
import com.serotonin.m2m2.vo.tag.TagType;
import com.serotonin.m2m2.vo.tag.TagUtils;
import com.serotonin.m2m2.vo.tag.Taggable;
import com.serotonin.m2m2.web.dwr.BaseDwr;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.haystack.HDict;
import org.haystack.HDictBuilder;
import org.haystack.HTimeZone;
import org.haystack.ValidationMessage;
import org.haystack.tagval.HBin;
import org.haystack.tagval.HBool;
import org.haystack.tagval.HCoord;
import org.haystack.tagval.HDate;
import org.haystack.tagval.HDateTime;
import org.haystack.tagval.HMarker;
import org.haystack.tagval.HNum;
import org.haystack.tagval.HRef;
import org.haystack.tagval.HStr;
import org.haystack.tagval.HTime;
import org.haystack.tagval.HUri;
import org.haystack.tagval.HVal;

/**
 *
 * Backing store for the main content of the page as a result of tree navigation
 *
 */
public abstract class TreeNode {
	/**
	 * Used only to log validation messages.
	 */
	private final static Logger logger = LogManager.getLogger(TreeNode.class.getName());

	private final String id;

	public TreeNode(String id) {
		this.id = id;
	}

	/**
	 * @return the node id
	 */
	final public String getId() {
		return this.id;
	}

	/**
	 * Called to add child items that will populate the navigation hierarchy.
	 *
	 * Tree node types may override this method to add custom children to the tree path. The default implementation
	 * throws a NotImplementedException.
	 *
	 * @param nodeData
	 * @param items
	 * @param registry
	 */
	public void addChildren(MapWrap nodeData, List<TreeItem> items, TreeNodeTypeRegistry registry) {
		// Node types that don't override this fail at runtime, and the message names the concrete
		// class.
		throw new NotImplementedException(this.getClass().toString());
	}

	/**
	 * Add the module-defined child TreeItems whose parentId is equivalent to this node's id.
	 *
	 * @param items
	 */
	protected void addTreeNodeDefinitions(List<TreeItem> items) {
		// Items are appended in registry order. A definition with a null parent id would throw
		// here.
		for (TreeNodeDefinition def : ModuleRegistry.getDefinitions(TreeNodeDefinition.class)) {
			if (def.getParentId().equals(getId()))
				items.add(def.getTreeItem());
		}
	}

	/**
	 * Get the model/vo for the given identifier. This method should add data key/value pairs to the given ProcessResult.
	 *
	 * @param data
	 * @param result
	 */
	public abstract void getModel(MapWrap data, ProcessResult result);

	/**
	 * Save a model. By default the method throws a NotImplementedException; override this method if your tree node type
	 * can be saved.
	 *
	 * @param data
	 * @param result
	 */
	public void saveModel(MapWrap data, ProcessResult result) {
		throw new NotImplementedException(this.getClass().toString());
	}

	public void saveModels(MapWrap nodeData, List<MapWrap> vos, MapWrap ctx, ProcessResult result) {
		throw new NotImplementedException(this.getClass().toString());
	}
	/**
	 * Delete a model.
	 *
	 * @param nodeData
	 * @param result
	 */

	public void deleteModel(MapWrap nodeData, ProcessResult result) {
		throw new NotImplementedException(this.getClass().toString());
	}

	/**
	 * Generic hook for functionality, parameters extracted from given MapWrap as needed
	 *
	 * @param data
	 * @param result
	 */
	public void nodeFeature(MapWrap data, ProcessResult result) {
		throw new NotImplementedException(this.getClass().toString());
	}

	/**
	 * Add runtime status to the result
	 *
	 * @param rt
	 * @param result
	 */
	protected void addRuntimeStatus(EntityRT rt, ProcessResult result) {
		if (rt != null) {
			// A running entity reports its state, status messages and fault messages. A null one
			// reports STOPPED with no message keys.
			result.addData("runStatus", rt.getRunStatus().name());
			List<TranslatableMessage> messages = new ArrayList<>();
			rt.addStatusMessages(messages);
			result.addData("statusMessages", messages);
			result.addData("faultMessages", rt.getFaultMessages());
		}
		else
			result.addData("runStatus", RunStatus.STOPPED.name());
	}

	/**
	 * Of general purpose, fetch system and user tags from a taggable object and populate the result
	 *
	 * @param result
	 * @param taggable
	 */
	protected void getTags(ProcessResult result, Taggable taggable) {
		HDictBuilder builder = new HDictBuilder();
		// The system tags are rendered before the user tags are added to the same builder. So
		// "systemTags" holds only system tags, while the dict passed on afterwards holds both.
		taggable.addSystemTags(builder);
		result.addData("systemTags", TagUtils.toMap(builder.toDict(), HValRenderer.MARKER_BLANK));
		taggable.addUserTags(builder);
		addUserTags(result, builder.toDict());
	}

	/**
	 * Of general purpose, add a single user tag to a taggable and save.
	 *
	 * @param data
	 * @param result
	 * @param taggable
	 */
	protected void addTag(MapWrap data, ProcessResult result, Taggable taggable) {
		String key = data.getString("key");
		// validateTag restores the context stack before it returns. Any message already in the
		// result, from this call or earlier, stops the save.
		HVal val = validateTag(key, data, result);
		if (!result.getHasMessages()) {
			// Get the existing tags.
			HDictBuilder builder = TagUtils.getTags(taggable, false, true);

			// Add the tag.
			builder.add(key, val);

			// A key that already exists is replaced by the new value.
			HDict set = builder.toDict();

			// Update the tags.
			BaseDao.tagDao.saveTags(taggable, set);

			// Return the user tags
			addUserTags(result, set);
		}
	}

	/**
	 * Delete a single user tag
	 *
	 * @param data
	 * @param result
	 * @param taggable
	 */
	protected void deleteTag(MapWrap data, ProcessResult result, Taggable taggable) {
		// The tags are saved and returned even when the key was not present.
		String key = data.getString("key");

		// Get the existing tags.
		HDict set = TagUtils.getTags(taggable, false, true).toDict();

		// Remove the tag.
		set = TagUtils.removeTag(set, key).toDict();

		// Update the tags.
		BaseDao.tagDao.saveTags(taggable, set);

		// Return the user tags
		addUserTags(result, set);
	}

	private void addUserTags(ProcessResult result, HDict set) {
		result.addData("userTags", TagUtils.toMap(set, HValRenderer.MARKER_BLANK));
	}

	/**
	 * Validate tags from tree node JSON form attributes.
	 *
	 * @param key
	 * @param data
	 * @param result
	 * @return the tag value, or null if none could be made
	 */
	public static HVal validateTag(String key, MapWrap data, ProcessResult result) {
		// Messages are nested under "tags" and then "value". Both pops at the end undo these
		// pushes.
		result.pushContext("tags");
		TagUtils.validateKey(result, key);

		// An unknown type name makes valueOf throw IllegalArgumentException, and a null one throws
		// NullPointerException. Neither is reported as a validation message.
		TagType type = TagType.valueOf(data.getString("type"));
		result.pushContext("value");
		Object o = null;

		if(type == TagType.bin)
			o = HBin.make(data.getString("binMime"));
		else if(type == TagType.bool)
			o = HBool.make(data.getBoolean("boolVal"));
		else if (type== TagType.coord) {
			// The zero defaults are used only if no message exists in the whole result. So an
			// invalid key also leaves the coordinate unset.
			double lat = 0, lng = 0;
			try
			{
				lat = Double.parseDouble(data.getString("coordLat"));
			}catch(NumberFormatException e)
			{
				result.addContextualMessage("coordLat", "validate.invalidValue");
			}
			try
			{
				lng = Double.parseDouble(data.getString("coordLng"));
			}catch(NumberFormatException e)
			{
				result.addContextualMessage("coordLng", "validate.invalidValue");
			}
			if(!result.getHasMessages())
				o = HCoord.make(lat, lng);
		}
		else if(type == TagType.date)
			o = HDate.make(data.getInt("dateYear"), data.getInt("dateMonth"), data.getInt("dateDay"));
		else if(type == TagType.dateTime)
			o = HDateTime.make(HDate.make(data.getInt("dateTimeYear"), data.getInt("dateTimeMonth"), data.getInt("dateTimeDay")),
					HTime.make(data.getInt("dateTimeHour"), data.getInt("dateTimeMin"), data.getInt("dateTimeSec"), data.getInt("dateTimeMs")),
					HTimeZone.make(data.getString("dateTimeTz")),	
					data.getInt("dateTimeTzOffset"));
		else if(type == TagType.marker)
			o = HMarker.VAL;
		else if(type == TagType.num)
		{
			// On a parse failure a message is recorded, but a value is still built from 0.
			double d = 0;
			try
			{
				d = Double.parseDouble(data.getString("numVal"));
			}catch(NumberFormatException e)
			{
				result.addContextualMessage("numVal", "validate.invalidValue");
			}
			o = HNum.make(d, data.getString("numUnit"));
		}
		else if(type == TagType.ref)
			o = HRef.make(data.getString("refVal"), data.getString("refDis"));
		else if(type == TagType.str)
			o = HStr.make(data.getString("strVal"));
		else if(type == TagType.time)
			o = HTime.make(data.getInt("timeHour"), data.getInt("timeMin"), data.getInt("timeSec"), data.getInt("timeMs"));
		else if(type == TagType.uri)
			o = HUri.make(data.getString("uriVal"));

		// No value is made for a coordinate that failed to parse
		if (o != null)
		{
			List<ValidationMessage> ms = ((HVal)o).validate();
			for (ValidationMessage m : ms)
			{
				// The field name is the tag type joined with the capitalised context key. For
				// example, num plus "unit" gives "numUnit", which matches the form attribute names
				// read above.
				String ctx = type+StringUtils.capitalize(m.getContextKey());
				result.addContextualMessage(ctx, m.getMessageKey(), m.getMessageParams());
			}
		}

		result.popContext();
		result.popContext();
		// Returns null for a coordinate that was not built, or for a type with no branch above.
		return (HVal)o;
	}

	/**
	 * Log validation messages
	 *
	 * @param result
	 */
	protected void logValidationMessages(ProcessResult result) {
		// Each message is rendered with the translations from BaseDwr before it is logged at warn
		// level.
		if (result.getHasMessages()) {
			Translations translations = BaseDwr.getTranslations();
			for (ProcessMessage m : result.getMessages())
				logger.warn(m.toString(translations));
		}
	}
}
