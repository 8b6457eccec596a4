/*
 * Builds Haystack tag dicts for taggable entities and turns them into maps of rendered strings or
 * of per-value fields. It also converts point values into Haystack values and validates tag keys.
 * Entities are identified by strings of the form "entityType:id", such as "point:42". Several
 * helpers build these ids, or ref values wrapping them, and parse them back into a type name and a
 * numeric id. The system tags written by getTags include such an id ref, which the HDict parsers
 * later read back.
 */
package com.serotonin.m2m2.vo.tag;

import com.serotonin.m2m2.DataTypes;
import com.serotonin.m2m2.db.dao.BaseDao;
import com.serotonin.m2m2.i18n.ProcessResult;
import com.serotonin.m2m2.rt.dataImage.PointValueTime;
import com.serotonin.m2m2.rt.dataImage.types.DataValue;
import com.serotonin.m2m2.vo.hierarchy.HierarchyElement;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;

import org.apache.commons.lang3.StringUtils;
import org.haystack.HDict;
import org.haystack.HDictBuilder;
import org.haystack.io.HZincReader;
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

public class TagUtils {

    /**
     * Separates the entity type name from the numeric id in taggable ids, as in "point:42".
     */
    public static final char ID_DELIMITER = ':';

    /**
     * Determine the tag set for the given taggable entity.
     *
     * @param taggable the Taggable instance
     * @param system build a set with the system tags
     * @param user build a set with the user tags
     * @return the dict builder holding the requested tags
     */
    public static HDictBuilder getTags(Taggable taggable, boolean system, boolean user) {
        // System tags are added before user tags, and either group is skipped when its flag is
        // false; with both false the builder is empty.
        HDictBuilder out = new HDictBuilder();
        if (system) {
            // The id ref carries the "entityType:id" string that getEntityIdStr and getPointId
            // parse back out.
            out.add("id", TagUtils.getTaggableRef(taggable));
            out.add("entityType", taggable.entityType().name());
            // The single-argument add gives a marker tag named after the entity type, for example
            // "point", next to the "entityType" string tag.
            out.add(taggable.entityType().name());
            taggable.addSystemTags(out);
        }
        if (user)
            taggable.addUserTags(out);

        return out;
    }

    /**
     * Each tag's value is turned into text by the given renderer, so the chosen renderer decides
     * how markers and large numbers appear in the result.
     */
    public static Map<String, String> getTagMap(Taggable taggable, boolean system, boolean user, HValRenderer renderer) {
        HDict dict = TagUtils.getTags(taggable, system, user).toDict();

        Map<String, String> map = new HashMap<>();
        for (Iterator<Entry<String, HVal>> iter = dict.iterator(); iter.hasNext();) {
            Entry<String, HVal> e = iter.next();
            map.put(e.getKey(), renderer.render(e.getValue()));
        }

        return map;
    }

    /**
     * A null Zinc string adds nothing. Otherwise the text is parsed as one Zinc dict and its tags
     * are added to the builder.
     */
    public static void addZincTags(HDictBuilder builder, String tagsZinc) {
        if (tagsZinc != null)
            builder.add(new HZincReader(tagsZinc).readDict());
    }

    /**
     * Returns a new builder holding every tag except key and leaves the input dict unchanged. If
     * key is absent, or null, the result is a full copy.
     */
    public static HDictBuilder removeTag(HDict set, String key) {
        HDictBuilder copy = new HDictBuilder();

        for (Iterator<Entry<String, HVal>> iter = set.iterator(); iter.hasNext();) {
            Entry<String, HVal> e = iter.next();
            if (!StringUtils.equals(e.getKey(), key))
                copy.add(e.getKey(), e.getValue());
        }

        return copy;
    }

    /**
     * Each tag name maps to the field map built by toMap(HVal) for its value.
     */
    public static Map<String, Map<String, Object>> toMap(HDict set, HValRenderer renderer) {
        Map<String, Map<String, Object>> map = new HashMap<>();

        for (Iterator<Entry<String, HVal>> iter = set.iterator(); iter.hasNext();) {
            Entry<String, HVal> e = iter.next();
            map.put(e.getKey(), toMap(e.getValue(), renderer));
        }

        return map;
    }

    /**
     * val must not be null, because its class is looked up. Each map holds "description" from the
     * renderer and "type" from TagType, plus fields specific to that type; a marker gets only
     * those two entries.
     */
    public static Map<String, Object> toMap(HVal val, HValRenderer renderer) {
        Map<String, Object> map = new HashMap<>();
        map.put("description", renderer.render(val));
        // forHValClass throws IllegalArgumentException for any class outside its list, and it runs
        // before the type-specific branches below.
        map.put("type", TagType.forHValClass(val.getClass()));

        if (val instanceof HBin)
            map.put("mime", ((HBin) val).mime);
        else if (val instanceof HBool)
            map.put("val", ((HBool) val).val);
        else if (val instanceof HCoord) {
            map.put("lat", ((HCoord) val).lat());
            map.put("lng", ((HCoord) val).lng());
        }
        else if (val instanceof HDate) {
            map.put("year", ((HDate) val).year);
            map.put("month", ((HDate) val).month);
            map.put("day", ((HDate) val).day);
        }
        else if (val instanceof HDateTime) {
            map.put("year", ((HDateTime) val).date.year);
            map.put("month", ((HDateTime) val).date.month);
            map.put("day", ((HDateTime) val).date.day);
            map.put("hour", ((HDateTime) val).time.hour);
            map.put("min", ((HDateTime) val).time.min);
            map.put("sec", ((HDateTime) val).time.sec);
            map.put("ms", ((HDateTime) val).time.ms);
            map.put("tzOffset", ((HDateTime) val).tzOffset);
            map.put("tz", ((HDateTime) val).tz.name);
        }
        else if (val instanceof HMarker) {
            // no op
        }
        else if (val instanceof HNum) {
            map.put("val", ((HNum) val).val);
            map.put("unit", ((HNum) val).unit);
        }
        else if (val instanceof HRef) {
            map.put("val", ((HRef) val).val);
            map.put("dis", ((HRef) val).dis);
        }
        else if (val instanceof HStr)
            map.put("val", ((HStr) val).val);
        else if (val instanceof HTime) {
            map.put("hour", ((HTime) val).hour);
            map.put("min", ((HTime) val).min);
            map.put("sec", ((HTime) val).sec);
            map.put("ms", ((HTime) val).ms);
        }
        else if (val instanceof HUri)
            map.put("val", ((HUri) val).val);
        else
            throw new RuntimeException("Unhandled HVal type: " + val.getClass());

        return map;
    }

    /**
     * Returns a {@link HVal} (DataVal) dependent on given {@link PointValueTime}.
     *
     * @param pvt the {@link PointValueTime}.
     * @return {@link HVal} (DataVal) for given PointValue
     */
    public static HVal dataValueToHVal(PointValueTime pvt) {
        // A null point value gives null instead of failing.
        if (pvt == null) {
            return null;
        }
        return dataValueToHVal(pvt.getValue());
    }

    /**
     * Returns a {@link HVal} (DataVal) dependent on given {@link DataValue}.
     *
     * @param val the {@link DataValue}.
     * @return {@link HVal} (DataVal) for given DataValue
     */
    public static HVal dataValueToHVal(DataValue val) {
        // Binary becomes HBool, multistate becomes an integer HNum, numeric becomes a double HNum
        // and alphanumeric becomes HStr. Any other data type returns null, and val itself must not
        // be null.
        HVal hval = null;
        if(val.getDataType() == DataTypes.BINARY){
            hval = HBool.make(val.getBooleanValue());
        }else if(val.getDataType() == DataTypes.MULTISTATE){
            hval = HNum.make(val.getIntegerValue());
        }else if(val.getDataType() == DataTypes.NUMERIC){
            hval = HNum.make(val.getDoubleValue());
        }else if(val.getDataType() == DataTypes.ALPHANUMERIC){
            hval = HStr.make(val.getStringValue());
        }else if(val.getDataType() == DataTypes.IMAGE){
            // Only the mime type is recorded; the image content is not carried into the value.
            hval = HBin.make("image/jpeg");
        }
        return hval;
    }

    /**
     * The checks run in order, and at most one message is recorded under "key". For example, ""
     * fails as required, "Temp" fails on its first character, and "temp-1" fails as invalid
     * because '-' is not allowed.
     */
    public static void validateKey(ProcessResult result, String key) {
        if (StringUtils.isEmpty(key))
            result.addContextualMessage("key", "validate.required");
        else if (!validKeyCharFirst(key.charAt(0)))
            result.addContextualMessage("key", "tags.validate.invalidKey.first");
        else if (!validChars(key))
            result.addContextualMessage("key", "tags.validate.invalidKey");
    }

    /**
     * The first character must be a lowercase ASCII letter.
     */
    private static boolean validKeyCharFirst(char c) {
        // [a-z]
        return (c >= 97 && c <= 122);
    }

    /**
     * Later characters may be ASCII letters of either case, digits or underscore.
     */
    private static boolean validKeyChar(char c) {
        // [a-zA-Z0-9_]
        return (validKeyCharFirst(c) || (c >= 65 && c <= 90) || (c >= 48 && c <= 57) || c == 95);
    }

    /**
     * Scans every character, including the first one already checked in validateKey.
     */
    private static boolean validChars(String key) {
        for (int i=0; i<key.length(); i++) {
            char c = key.charAt(i);
            if (!validKeyChar(c))
                return false;
        }
        return true;
    }

    /**
     * The dict must hold an "id" ref. An id starting with "point:" yields its number, so
     * "point:42" gives 42, while "device:7" gives -1.
     */
    public static int getPointId(HDict tagset) {
        String idStr = tagset.getRef("id").val;
        if (idStr.startsWith(EntityType.point.name() + ID_DELIMITER))
            return getEntityId(tagset);
        return -1;
    }

    /**
     * Strips the type name plus one character for the delimiter, so (dataSource, "dataSource:5")
     * gives 5. A different prefix gives -1, and a non-numeric rest throws NumberFormatException.
     */
    public static int getEntityId(EntityType entityType, String taggableId) {
        if (taggableId.startsWith(entityType.name() + ID_DELIMITER))
            return Integer.parseInt(taggableId.substring(entityType.name().length()+1));
        return -1;
    }

    public static String getTaggableId(Taggable taggable) {
        return getTaggableId(taggable.entityType(), taggable.getId());
    }

    /**
     * For example, (point, 42) gives "point:42".
     */
    public static String getTaggableId(EntityType entityType, int id) {
        return entityType.name() + ID_DELIMITER + id;
    }

    /**
     * Adds a haystack ref to the parent of the given element as the entity "parent", if that parent is {@link Taggable}.
     *
     * @param child the hierarchy element to get the parent ref of
     * @param builder the dict builder to add the parent ref to
     */
    public static void addParentRef(HierarchyElement child, HDictBuilder builder) {
        // Adds nothing when there is no parent or the parent is not Taggable, because instanceof
        // is false for null.
        HierarchyElement parent = BaseDao.hierarchyDao.getParent(child);
        if (parent instanceof Taggable) {
            builder.add("parent", TagUtils.getTaggableRef((Taggable) parent));
        }
    }

    public static HRef getTaggableRef(Taggable taggable) {
        return getTaggableRef(taggable.entityType(), taggable.getId());
    }

    public static HRef getTaggableRef(EntityType entityType, int id) {
        return HRef.make(getTaggableId(entityType, id));
    }

    /**
     * The ref also carries dis as its display text.
     */
    public static HRef getTaggableRef(EntityType entityType, int id, String dis) {
        return HRef.make(getTaggableId(entityType, id), dis);
    }

    /**
     * Splits at the first colon, so "point:42" gives "42"; an id with no colon gives null.
     */
    public static String getEntityIdStr(HDict set) {
        String idStr = set.getRef("id").val;
        int colon = idStr.indexOf(ID_DELIMITER);
        if (colon == -1)
            return null;
        return idStr.substring(colon+1);
    }

    /**
     * If the id has no colon, Integer.parseInt receives null and throws NumberFormatException.
     */
    public static int getEntityId(HDict set) {
        return Integer.parseInt(getEntityIdStr(set));
    }

    public static String getEntityTypeStr(HDict set) {
        return set.getStr("entityType");
    }

    /**
     * Enum.valueOf throws IllegalArgumentException for a name that is not an EntityType, and
     * NullPointerException when the dict has no "entityType" string.
     */
    public static EntityType getEntityType(HDict set) {
        return EntityType.valueOf(getEntityTypeStr(set));
    }

    /**
     * Takes the text before the first colon, so "folder:3" gives "folder"; no colon gives null.
     */
    public static String getEntityTypeStr(String taggableId) {
        int colon = taggableId.indexOf(ID_DELIMITER);
        if (colon == -1)
            return null;
        return taggableId.substring(0, colon);
    }

    /**
     * An id with no colon makes valueOf receive null and throw NullPointerException.
     */
    public static EntityType getEntityType(String taggableId) {
        return EntityType.valueOf(getEntityTypeStr(taggableId));
    }

    /**
     * Unlike getEntityId(HDict), a missing colon returns -1 instead of throwing. Text after the
     * colon that is not a number still throws NumberFormatException.
     */
    public static int getEntityId(String taggableId) {
        int colon = taggableId.indexOf(ID_DELIMITER);
        if (colon == -1)
            return -1;
        return Integer.parseInt(taggableId.substring(colon+1));
    }

}
