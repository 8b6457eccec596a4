/*
 * Base of every data source configuration, with the fields and behaviour shared by all types.
 * Subclasses supply devices, runtimes and extra audit properties through the abstract *Impl
 * methods. The public methods run the shared step first and then call the subclass hook.
 * createDevice copies this data source's id, name, xid and type into each new device so the device
 * can tag and describe itself without loading its data source. Audit code lists properties with
 * addProperties and diffs two versions with addPropertyChanges, and both use the null-safe changed
 * helper.
 */
package com.serotonin.m2m2.vo.dataSource;

import java.util.List;

import org.haystack.HDict;
import org.haystack.HDictBuilder;

import com.serotonin.m2m2.db.dao.BaseDao;
import com.serotonin.m2m2.i18n.TranslatableMessage;
import com.serotonin.m2m2.rt.dataSource.DataSourceRT;
import com.serotonin.m2m2.util.ChangeComparableObject;
import com.serotonin.m2m2.vo.User;
import com.serotonin.m2m2.vo.hierarchy.HierarchyElement;
import com.serotonin.m2m2.vo.permission.Permissions;
import com.serotonin.m2m2.vo.tag.EntityType;
import com.serotonin.m2m2.vo.tag.TagUtils;
import com.serotonin.m2m2.vo.tag.Taggable;

/**
 * A data source: the connection to a set of devices. Its settings are stored as a whole (serialized) with the
 * columns the queries need.
 */
abstract public class DataSourceVO<T extends DataSourceVO<T>> extends EntityVO
        implements HierarchyElement, Taggable, ChangeComparableObject<T> {
    private static final long serialVersionUID = -1;

    /**
     * Stays -1 until the data source is saved and given an id.
     */
    private int id = -1;
    private String xid;
    private String name;
    private boolean enabled;
    private boolean purgeOverride;
    private int purgeType;
    private int purgePeriod;
    private String editPermission;
    private String userTagsZinc;

    /**
     * @return the type code stored with the data source; its class name unless the class says otherwise
     */
    public String getDataSourceType() {
        return getClass().getSimpleName();
    }

    /**
     * @return a new device of this data source, not yet saved
     */
    public DeviceVO createDevice() {
        // The subclass builds the device; the shared link fields are filled in here so no subclass
        // has to repeat them.
        DeviceVO dv = createDeviceImpl();
        // A subclass may return null, for example when it has no devices, and that null is passed
        // through to the caller.
        if (dv != null) {
            // An unsaved data source still has id -1 at this point, so a device created from it
            // also carries -1 as its data source id.
            dv.setDataSourceId(id);
            dv.setDataSourceName(name);
            dv.setDataSourceXid(xid);
            dv.setDataSourceTypeName(getDataSourceType());
        }
        return dv;
    }

    /**
     * Hook for createDevice; returns a blank device of the subclass's device type, or null.
     */
    abstract protected DeviceVO createDeviceImpl();

    /**
     * Builds the runtime object that runs this configuration.
     */
    abstract public DataSourceRT createDataSourceRT();

    /**
     * Appends the subclass's own properties after the common name, xid and enabled entries.
     */
    abstract protected void addPropertiesImpl(List<TranslatableMessage> list);

    /**
     * Appends change messages for the subclass's own fields; from is the earlier version of the
     * same type.
     */
    abstract protected void addPropertyChangesImpl(List<TranslatableMessage> list, T from);

    @Override
    public String getTypeKey() {
        return "event.audit.dataSource";
    }

    @Override
    public void addProperties(List<TranslatableMessage> list) {
        // Common properties come first so every data source type begins its audit list the same
        // way.
        list.add(new TranslatableMessage("common.property", "name", name));
        list.add(new TranslatableMessage("common.property", "xid", xid));
        list.add(new TranslatableMessage("common.property", "enabled", enabled));
        addPropertiesImpl(list);
    }

    @Override
    public void addPropertyChanges(List<TranslatableMessage> list, T from) {
        // The getters and fields compare the earlier version with this one, in that order, so each
        // message reads from old to new.
        changed(list, "name", from.getName(), name);
        changed(list, "xid", from.getXid(), xid);
        // The booleans are boxed here, so equals compares their values.
        changed(list, "enabled", from.isEnabled(), enabled);
        addPropertyChangesImpl(list, from);
    }

    /**
     * Adds a change message when the two values differ.
     */
    public static void changed(List<TranslatableMessage> list, String property, Object from, Object to) {
        // Null-safe inequality: null to null adds nothing, null to "a" adds a message, and "a" to
        // "b" adds one with from "a" and to "b".
        if (from == null ? to != null : !from.equals(to))
            list.add(new TranslatableMessage("common.propertyChange", property, from, to));
    }

    //
    // Hierarchy and tags
    //
    @Override
    public ElementType getElementType() {
        return ElementType.dataSource;
    }

    @Override
    public EntityType entityType() {
        return EntityType.dataSource;
    }

    @Override
    public void saveUserTags(HDict tags) {
        // Persists the tags through the shared data source DAO.
        BaseDao.dataSourceDao.saveUserTags(this, tags);
    }

    @Override
    public void addSystemTags(HDictBuilder builder) {
        // "dis" carries the display name.
        builder.add("xid", xid);
        builder.add("dis", name);
        builder.add("dataSourceType", getDataSourceType());
        // "enabled" is a marker tag: it is present only while the data source is enabled and is
        // absent otherwise.
        if (enabled)
            builder.add("enabled");
    }

    @Override
    public void addUserTags(HDictBuilder builder) {
        // The user tags are kept as one zinc-format string and parsed into the builder here.
        TagUtils.addZincTags(builder, userTagsZinc);
    }

    @Override
    public boolean permission(User user) {
        // Goes by id, so for a user who is not an admin the check loads the stored data source
        // rather than using this object's fields.
        return Permissions.hasDataSourcePermission(user, id);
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

    public String getEditPermission() {
        return editPermission;
    }

    public void setEditPermission(String editPermission) {
        this.editPermission = editPermission;
    }

    public String getUserTagsZinc() {
        return userTagsZinc;
    }

    public void setUserTagsZinc(String userTagsZinc) {
        this.userTagsZinc = userTagsZinc;
    }
}
