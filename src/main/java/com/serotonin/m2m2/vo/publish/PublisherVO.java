/*
 * Base configuration of a publisher, with the shared settings plus a list of published points of
 * type T. validate gathers every problem into the ProcessResult, without stopping at the first
 * one. Alarm levels are kept per event id, and a caller-given default applies when none is set.
 * The points list and the module definition are transient, so after deserialization getPoints
 * builds an empty list again and the definition stays null until setDefinition is called.
 */
package com.serotonin.m2m2.vo.publish;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.haystack.HDict;
import org.haystack.HDictBuilder;

import com.serotonin.m2m2.db.dao.BaseDao;
import com.serotonin.m2m2.i18n.ProcessResult;
import com.serotonin.m2m2.i18n.TranslatableMessage;
import com.serotonin.m2m2.module.PublisherDefinition;
import com.serotonin.m2m2.rt.publish.PublisherRT;
import com.serotonin.m2m2.vo.User;
import com.serotonin.m2m2.vo.dataSource.EntityVO;
import com.serotonin.m2m2.vo.hierarchy.HierarchyElement;
import com.serotonin.m2m2.vo.tag.EntityType;
import com.serotonin.m2m2.vo.tag.TagUtils;
import com.serotonin.m2m2.vo.tag.Taggable;

import org.apache.commons.lang3.StringUtils;

/**
 * A publisher: sends the values of its points somewhere. Its type comes from its module's PublisherDefinition.
 */
abstract public class PublisherVO<T extends PublishedPointVO> extends EntityVO implements HierarchyElement, Taggable {
    private static final long serialVersionUID = -1;

    private int id = -1;
    private String xid;
    private String name;
    private boolean enabled;
    private boolean changesOnly;
    /**
     * Default queue sizes: 100 for the warning threshold and 1000 for the discard threshold.
     */
    private int queueWarningSize = 100;
    private int queueDiscardSize = 1000;
    private boolean sendSnapshot;
    private int snapshotSendPeriodType = com.serotonin.m2m2.Common.TimePeriods.MINUTES;
    /**
     * With the default period type, a snapshot is sent every 5 minutes.
     */
    private int snapshotSendPeriods = 5;
    /**
     * Maps an event id to the alarm level chosen for it; ids with no entry use the caller's
     * default.
     */
    private Map<Integer, Integer> alarmLevels = new HashMap<>();
    private String userTagsZinc;
    /**
     * Transient: Java does not run field initializers when deserializing, so this is null
     * afterwards, and getPoints handles that case.
     */
    private transient List<T> points = new ArrayList<>();
    /**
     * Transient: null after deserialization until setDefinition is called.
     */
    private transient PublisherDefinition definition;

    /**
     * Builds the runtime that does the publishing.
     */
    abstract public PublisherRT<T> createPublisherRT();

    public void validate(ProcessResult response) {
        if (StringUtils.isBlank(name))
            response.addContextualMessage("name", "validate.required");
        // Uniqueness is checked only for a non-blank xid, and this publisher's id is passed so its
        // own stored xid is not counted against it.
        if (StringUtils.isBlank(xid))
            response.addContextualMessage("xid", "validate.required");
        else if (!BaseDao.publisherDao.isXidUnique(xid, id))
            response.addContextualMessage("xid", "validate.xidUsed");
        // The period is checked only when snapshots are on; with sendSnapshot off, a period of 0
        // passes.
        if (sendSnapshot && snapshotSendPeriods <= 0)
            response.addContextualMessage("snapshotSendPeriods", "validate.greaterThanZero");
        // Zero passes both queue size checks; only negative sizes are rejected.
        if (queueWarningSize < 0)
            response.addContextualMessage("queueWarningSize", "validate.cannotBeNegative");
        if (queueDiscardSize < 0)
            response.addContextualMessage("queueDiscardSize", "validate.cannotBeNegative");
    }

    /**
     * @return the alarm level set for the publisher's event, or the given default
     */
    public int getAlarmLevel(int eventId, int defaultLevel) {
        Integer level = alarmLevels.get(eventId);
        // For example, getAlarmLevel(3, 2) returns 2 when no level was set for event 3, and the
        // stored level after setAlarmLevel(3, 4).
        return level == null ? defaultLevel : level;
    }

    public void setAlarmLevel(int eventId, int level) {
        // Replaces any level stored earlier for the same event id.
        alarmLevels.put(eventId, level);
    }

    @Override
    public TranslatableMessage getConfigurationDescription() {
        return new TranslatableMessage("common.default", xid);
    }

    @Override
    public ElementType getElementType() {
        return ElementType.publisher;
    }

    @Override
    public EntityType entityType() {
        return EntityType.publisher;
    }

    @Override
    public void saveUserTags(HDict tags) {
        BaseDao.publisherDao.saveUserTags(this, tags);
    }

    @Override
    public void addSystemTags(HDictBuilder builder) {
        builder.add("xid", xid);
        builder.add("dis", name);
        // A publisher whose definition has not been set gets no publisherType tag.
        if (definition != null)
            builder.add("publisherType", definition.getPublisherTypeName());
        if (enabled)
            builder.add("enabled");
    }

    @Override
    public void addUserTags(HDictBuilder builder) {
        TagUtils.addZincTags(builder, userTagsZinc);
    }

    @Override
    public boolean permission(User user) {
        // Only admins may work with publishers.
        return user.isAdmin();
    }

    //
    // Properties
    //
    public PublisherDefinition getDefinition() {
        return definition;
    }

    public void setDefinition(PublisherDefinition definition) {
        this.definition = definition;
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

    public boolean isChangesOnly() {
        return changesOnly;
    }

    public void setChangesOnly(boolean changesOnly) {
        this.changesOnly = changesOnly;
    }

    public int getQueueWarningSize() {
        return queueWarningSize;
    }

    public void setQueueWarningSize(int queueWarningSize) {
        this.queueWarningSize = queueWarningSize;
    }

    public int getQueueDiscardSize() {
        return queueDiscardSize;
    }

    public void setQueueDiscardSize(int queueDiscardSize) {
        this.queueDiscardSize = queueDiscardSize;
    }

    public boolean isSendSnapshot() {
        return sendSnapshot;
    }

    public void setSendSnapshot(boolean sendSnapshot) {
        this.sendSnapshot = sendSnapshot;
    }

    public int getSnapshotSendPeriodType() {
        return snapshotSendPeriodType;
    }

    public void setSnapshotSendPeriodType(int snapshotSendPeriodType) {
        this.snapshotSendPeriodType = snapshotSendPeriodType;
    }

    public int getSnapshotSendPeriods() {
        return snapshotSendPeriods;
    }

    public void setSnapshotSendPeriods(int snapshotSendPeriods) {
        this.snapshotSendPeriods = snapshotSendPeriods;
    }

    public String getUserTagsZinc() {
        return userTagsZinc;
    }

    public void setUserTagsZinc(String userTagsZinc) {
        this.userTagsZinc = userTagsZinc;
    }

    public List<T> getPoints() {
        // Rebuilds the list when deserialization or setPoints has left it null, so callers always
        // get a list they can add to.
        if (points == null)
            points = new ArrayList<>();
        return points;
    }

    public void setPoints(List<T> points) {
        this.points = points;
    }
}
