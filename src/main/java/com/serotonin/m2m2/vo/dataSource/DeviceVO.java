/*
 * Configuration of a device, the level between a data source and its points. A device is normally
 * created through the data source's createDevice, which fills in the data source id, name, xid and
 * type name held here. Those copies feed the device's system tags, including a dataSourceRef,
 * without a further lookup. copy makes an independent duplicate through a serialization round
 * trip, so subclasses that add Serializable fields are copied along with it. Audit messages use
 * DataSourceVO.changed for the same null-safe diff the data sources use.
 */
package com.serotonin.m2m2.vo.dataSource;

import java.util.List;

import org.haystack.HDict;
import org.haystack.HDictBuilder;

import com.serotonin.m2m2.db.dao.BaseDao;
import com.serotonin.m2m2.i18n.TranslatableMessage;
import com.serotonin.m2m2.rt.dataSource.DataSourceRT;
import com.serotonin.m2m2.rt.dataSource.DeviceRT;
import com.serotonin.m2m2.util.ChangeComparableObject;
import com.serotonin.m2m2.vo.User;
import com.serotonin.m2m2.vo.hierarchy.HierarchyElement;
import com.serotonin.m2m2.vo.hierarchy.PathRenderer;
import com.serotonin.m2m2.vo.tag.EntityType;
import com.serotonin.m2m2.vo.tag.TagUtils;
import com.serotonin.m2m2.vo.tag.Taggable;
import com.serotonin.util.SerializationHelper;

/**
 * A device of a data source; it holds data points. Data sources with settings per device subclass it.
 */
public class DeviceVO extends EntityVO implements HierarchyElement, Taggable, ChangeComparableObject<DeviceVO> {
    private static final long serialVersionUID = -1;

    /**
     * Stays -1 until the device is saved.
     */
    private int id = -1;
    private String xid;
    private int dataSourceId;
    private String name;
    private boolean enabled;
    private boolean purgeOverride;
    private int purgeType;
    private int purgePeriod;
    private String userTagsZinc;
    /**
     * Copied from the owning data source in DataSourceVO.createDevice.
     */
    private String dataSourceName;
    private String dataSourceXid;
    private String dataSourceTypeName;

    /**
     * @return a deep copy of the device
     */
    public DeviceVO copy() {
        // Writes this object to a byte array and reads it back, so the result shares no mutable
        // state with the original, subclass fields included.
        return (DeviceVO) SerializationHelper.readObjectInContext(SerializationHelper.writeObjectToArray(this));
    }

    /**
     * @return the device's runtime in the given data source runtime; devices that poll return their own
     */
    public DeviceRT createDeviceRT(DataSourceRT dataSource) {
        // Subclasses whose devices poll override this and return their own runtime type.
        return new DeviceRT(this, dataSource);
    }

    @Override
    public TranslatableMessage getConfigurationDescription() {
        // The description is built only from the xid.
        return new TranslatableMessage("common.default", xid);
    }

    @Override
    public String getTypeKey() {
        return "event.audit.device";
    }

    @Override
    public void addProperties(List<TranslatableMessage> list) {
        list.add(new TranslatableMessage("common.property", "name", name));
        list.add(new TranslatableMessage("common.property", "xid", xid));
        list.add(new TranslatableMessage("common.property", "enabled", enabled));
    }

    @Override
    public void addPropertyChanges(List<TranslatableMessage> list, DeviceVO from) {
        // Reads from's private fields directly, which Java allows inside the same class; only the
        // base fields are compared, so subclasses with their own settings add theirs in an
        // override.
        DataSourceVO.changed(list, "name", from.name, name);
        DataSourceVO.changed(list, "xid", from.xid, xid);
        DataSourceVO.changed(list, "enabled", from.enabled, enabled);
    }

    @Override
    public ElementType getElementType() {
        return ElementType.device;
    }

    @Override
    public EntityType entityType() {
        return EntityType.device;
    }

    @Override
    public void saveUserTags(HDict tags) {
        BaseDao.deviceDao.saveUserTags(this, tags);
    }

    @Override
    public void addSystemTags(HDictBuilder builder) {
        builder.add("xid", xid);
        builder.add("dis", name);
        // The path is built from the device's hierarchy path, joined with slashes.
        builder.add("path", PathRenderer.SLASH.render(pathTo()));
        // Builds the reference from the copied data source id and name, so these should be set, as
        // createDevice does, before tags are produced.
        builder.add("dataSourceRef", TagUtils.getTaggableRef(EntityType.dataSource, dataSourceId, dataSourceName));
        TagUtils.addParentRef(this, builder);
    }

    @Override
    public void addUserTags(HDictBuilder builder) {
        TagUtils.addZincTags(builder, userTagsZinc);
    }

    @Override
    public boolean permission(User user) {
        // Every user passes this check.
        return true;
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

    public int getDataSourceId() {
        return dataSourceId;
    }

    public void setDataSourceId(int dataSourceId) {
        this.dataSourceId = dataSourceId;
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

    public boolean isPurgeOverride() {
        return purgeOverride;
    }

    public void setPurgeOverride(boolean purgeOverride) {
        this.purgeOverride = purgeOverride;
    }

    public int getPurgeType() {
        return purgeType;
    }

    public void setPurgeType(int purgeType) {
        this.purgeType = purgeType;
    }

    public int getPurgePeriod() {
        return purgePeriod;
    }

    public void setPurgePeriod(int purgePeriod) {
        this.purgePeriod = purgePeriod;
    }

    public String getUserTagsZinc() {
        return userTagsZinc;
    }

    public void setUserTagsZinc(String userTagsZinc) {
        this.userTagsZinc = userTagsZinc;
    }

    public String getDataSourceName() {
        return dataSourceName;
    }

    public void setDataSourceName(String dataSourceName) {
        this.dataSourceName = dataSourceName;
    }

    public String getDataSourceXid() {
        return dataSourceXid;
    }

    public void setDataSourceXid(String dataSourceXid) {
        this.dataSourceXid = dataSourceXid;
    }

    public String getDataSourceTypeName() {
        return dataSourceTypeName;
    }

    public void setDataSourceTypeName(String dataSourceTypeName) {
        this.dataSourceTypeName = dataSourceTypeName;
    }
}
