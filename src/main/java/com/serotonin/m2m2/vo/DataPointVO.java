/*
 * Holds the configuration of one data point and answers for it in three roles: permission checks,
 * the audit trail and the tag system. Its data type and configuration description come from the
 * point locator, so they follow whatever locator is set and fall back to UNKNOWN or null when none
 * is. System tags mix saved fields with live state looked up from the runtime manager by id, so
 * they change while the point runs.
 */
package com.serotonin.m2m2.vo;

import java.util.ArrayList;
import java.util.List;

import org.haystack.HDict;
import org.haystack.HDictBuilder;

import com.serotonin.m2m2.DataTypes;
import com.serotonin.m2m2.db.dao.BaseDao;
import com.serotonin.m2m2.i18n.TranslatableMessage;
import com.serotonin.m2m2.rt.dataImage.DataPointRT;
import com.serotonin.m2m2.util.ChangeComparableObject;
import com.serotonin.m2m2.vo.dataSource.DataSourceVO;
import com.serotonin.m2m2.vo.dataSource.EntityVO;
import com.serotonin.m2m2.vo.dataSource.PointLocatorVO;
import com.serotonin.m2m2.vo.event.PointEventDetectorVO;
import com.serotonin.m2m2.vo.hierarchy.HierarchyElement;
import com.serotonin.m2m2.vo.hierarchy.PathRenderer;
import com.serotonin.m2m2.vo.permission.Permissions;
import com.serotonin.m2m2.vo.tag.EntityType;
import com.serotonin.m2m2.vo.tag.TagUtils;
import com.serotonin.m2m2.vo.tag.Taggable;

/**
 * A data point of a device: where its value comes from (its locator), how it is shown and which events it
 * raises.
 */
public class DataPointVO extends EntityVO
        implements IDataPoint, HierarchyElement, Taggable, ChangeComparableObject<DataPointVO> {
    private static final long serialVersionUID = -1;

    /**
     * -1 until an id is assigned with setId.
     */
    private int id = -1;
    private String xid;
    private String name;
    private int dataSourceId;
    private int deviceId;
    private String deviceName;
    private String dataSourceName;
    private boolean enabled;
    private String readPermission;
    private String setPermission;
    private PointLocatorVO pointLocator;
    private TextRenderer textRenderer = new TextRenderer();
    /**
     * Transient, so it is null after deserialization; getEventDetectors replaces null with an
     * empty list.
     */
    private transient List<PointEventDetectorVO> eventDetectors = new ArrayList<>();
    private String userTagsZinc;

    public String getExtendedName() {
        // With device name "Boiler" and name "Temp" the result is "Boiler - Temp"; without a
        // device name it is only "Temp".
        return deviceName == null ? name : deviceName + " - " + name;
    }

    public int getDataTypeId() {
        return pointLocator == null ? DataTypes.UNKNOWN : pointLocator.getDataTypeId();
    }

    @Override
    public TranslatableMessage getConfigurationDescription() {
        return pointLocator == null ? null : pointLocator.getConfigurationDescription();
    }

    @Override
    public String getTypeKey() {
        return "event.audit.dataPoint";
    }

    @Override
    public void addProperties(List<TranslatableMessage> list) {
        // Only name, xid and enabled are audited; changes to permissions, the locator or the
        // renderer produce no audit message from here.
        list.add(new TranslatableMessage("common.property", "name", name));
        list.add(new TranslatableMessage("common.property", "xid", xid));
        list.add(new TranslatableMessage("common.property", "enabled", enabled));
    }

    @Override
    public void addPropertyChanges(List<TranslatableMessage> list, DataPointVO from) {
        // Each pair is passed to DataSourceVO.changed with the previous copy's value first.
        DataSourceVO.changed(list, "name", from.name, name);
        DataSourceVO.changed(list, "xid", from.xid, xid);
        DataSourceVO.changed(list, "enabled", from.enabled, enabled);
    }

    //
    // Hierarchy and tags
    //
    @Override
    public ElementType getElementType() {
        return ElementType.point;
    }

    @Override
    public EntityType entityType() {
        return EntityType.point;
    }

    @Override
    public void saveUserTags(HDict tags) {
        // Saving goes straight to the data point DAO; the userTagsZinc field of this object is not
        // changed here.
        BaseDao.dataPointDao.saveUserTags(this, tags);
    }

    @Override
    public void addSystemTags(HDictBuilder builder) {
        builder.add("xid", xid);
        builder.add("dis", name);
        // The code comes through getDataTypeId, so a point without a locator is tagged with
        // whatever code UNKNOWN maps to.
        builder.add("dataType", DataTypes.CODES.getCode(getDataTypeId()));
        builder.add("path", PathRenderer.SLASH.render(pathTo()));
        builder.add("deviceRef", TagUtils.getTaggableRef(EntityType.device, deviceId, deviceName));
        TagUtils.addParentRef(this, builder);
        // The runtime point exists only while the point is running; curVal is added only when it
        // also has a current value, and the locator gets the runtime locator or null so it can add
        // its own tags.
        DataPointRT rt = com.serotonin.m2m2.Common.runtimeManager.getDataPoint(id);
        if (rt != null && rt.getPointValue() != null)
            builder.add("curVal", TagUtils.dataValueToHVal(rt.getPointValue()));
        if (pointLocator != null)
            pointLocator.addSystemTags(builder, rt == null ? null : rt.getLocator());
    }

    @Override
    public void addUserTags(HDictBuilder builder) {
        // User tags are parsed from userTagsZinc as it is held on this object.
        TagUtils.addZincTags(builder, userTagsZinc);
    }

    @Override
    public boolean permission(User user) {
        // Only read permission is checked here, not set permission.
        return Permissions.hasDataPointReadPermission(user, this);
    }

    //
    // Properties
    //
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

    @Override
    public int getDataSourceId() {
        return dataSourceId;
    }

    public void setDataSourceId(int dataSourceId) {
        this.dataSourceId = dataSourceId;
    }

    public int getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(int deviceId) {
        this.deviceId = deviceId;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public String getDataSourceName() {
        return dataSourceName;
    }

    public void setDataSourceName(String dataSourceName) {
        this.dataSourceName = dataSourceName;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    @Override
    public String getReadPermission() {
        return readPermission;
    }

    public void setReadPermission(String readPermission) {
        this.readPermission = readPermission;
    }

    @Override
    public String getSetPermission() {
        return setPermission;
    }

    public void setSetPermission(String setPermission) {
        this.setPermission = setPermission;
    }

    @SuppressWarnings("unchecked")
    public <T extends PointLocatorVO> T getPointLocator() {
        return (T) pointLocator;
    }

    public void setPointLocator(PointLocatorVO pointLocator) {
        this.pointLocator = pointLocator;
    }

    public TextRenderer getTextRenderer() {
        return textRenderer;
    }

    public void setTextRenderer(TextRenderer textRenderer) {
        this.textRenderer = textRenderer;
    }

    public List<PointEventDetectorVO> getEventDetectors() {
        // Lazily recreates the list after deserialization, so callers never see null; the returned
        // list is the live field, not a copy.
        if (eventDetectors == null)
            eventDetectors = new ArrayList<>();
        return eventDetectors;
    }

    public void setEventDetectors(List<PointEventDetectorVO> eventDetectors) {
        this.eventDetectors = eventDetectors;
    }

    public String getUserTagsZinc() {
        return userTagsZinc;
    }

    public void setUserTagsZinc(String userTagsZinc) {
        this.userTagsZinc = userTagsZinc;
    }

    @Override
    public String toString() {
        // Only id, xid and name are included.
        return "DataPointVO(" + id + ", " + xid + ", " + name + ")";
    }
}
