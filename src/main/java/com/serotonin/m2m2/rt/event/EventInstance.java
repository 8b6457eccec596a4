/*
 * Tracks one event from creation through return to normal and acknowledgement, and exposes its
 * state as tags. The facts given at creation are fixed; return to normal and acknowledgement are
 * recorded later by their methods. isActive, isAcknowledged and isCompleted are worked out from
 * the stored fields on each call, so tags show the state at the moment addSystemTags runs.
 */
package com.serotonin.m2m2.rt.event;

import java.util.Map;

import org.haystack.HDict;
import org.haystack.HDictBuilder;
import org.haystack.tagval.HBool;
import org.haystack.tagval.HNum;

import com.serotonin.m2m2.i18n.TranslatableMessage;
import com.serotonin.m2m2.rt.event.type.EventType;
import com.serotonin.m2m2.vo.User;
import com.serotonin.m2m2.vo.tag.EntityType;
import com.serotonin.m2m2.vo.tag.Taggable;
import com.serotonin.m2m2.vo.tag.TagUtils;

/**
 * One occurrence of an event: raised, possibly returned to normal, possibly acknowledged. It is complete once
 * it is no longer active and has been acknowledged.
 */
public class EventInstance implements Taggable {
    /**
     * Stays -1 until setId gives it an id.
     */
    private int id = -1;
    private final EventType eventType;
    private final long activeTimestamp;
    private final boolean rtnApplicable;
    private final int alarmLevel;
    private final TranslatableMessage message;
    private final Map<String, Object> context;
    private long rtnTimestamp;
    private boolean rtn;
    private long acknowledgedTimestamp;
    private int acknowledgedByUserId;
    private String userTagsZinc;

    public EventInstance(EventType eventType, long activeTimestamp, boolean rtnApplicable, int alarmLevel,
            TranslatableMessage message, Map<String, Object> context) {
        this.eventType = eventType;
        this.activeTimestamp = activeTimestamp;
        this.rtnApplicable = rtnApplicable;
        this.alarmLevel = alarmLevel;
        this.message = message;
        this.context = context;
    }

    @Override
    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public EventType getEventType() {
        return eventType;
    }

    public long getActiveTimestamp() {
        return activeTimestamp;
    }

    public boolean isRtnApplicable() {
        return rtnApplicable;
    }

    public int getAlarmLevel() {
        return alarmLevel;
    }

    public TranslatableMessage getMessage() {
        return message;
    }

    public Map<String, Object> getContext() {
        return context;
    }

    public boolean isActive() {
        // An event without return to normal is never active, so it counts as completed as soon as
        // it is acknowledged, even if returnToNormal is never called.
        return rtnApplicable && !rtn;
    }

    public long getRtnTimestamp() {
        return rtnTimestamp;
    }

    public void returnToNormal(long time) {
        // The flag is set even when return to normal doesn't apply; for such an event isActive
        // stays false either way.
        rtn = true;
        rtnTimestamp = time;
    }

    public boolean isAcknowledged() {
        // Acknowledgement is judged by the timestamp alone, so acknowledging with time 0 leaves
        // the event unacknowledged.
        return acknowledgedTimestamp > 0;
    }

    public long getAcknowledgedTimestamp() {
        return acknowledgedTimestamp;
    }

    public int getAcknowledgedByUserId() {
        return acknowledgedByUserId;
    }

    public void acknowledge(long time, int userId) {
        // A later call overwrites the earlier time and user.
        acknowledgedTimestamp = time;
        acknowledgedByUserId = userId;
    }

    public boolean isCompleted() {
        return !isActive() && isAcknowledged();
    }

    public String getUserTagsZinc() {
        return userTagsZinc;
    }

    public void setUserTagsZinc(String userTagsZinc) {
        this.userTagsZinc = userTagsZinc;
    }

    //
    // Taggable
    //
    @Override
    public EntityType entityType() {
        return EntityType.event;
    }

    @Override
    public void saveUserTags(HDict tags) {
        // User tags are kept only as Zinc text, which addUserTags hands to TagUtils to add back.
        userTagsZinc = tags.toZinc();
    }

    @Override
    public void addSystemTags(HDictBuilder builder) {
        // active and acknowledged are computed at call time from isActive and isAcknowledged, not
        // read from stored flags.
        builder.add("eventType", eventType.getEventType());
        builder.add("alarmLevel", HNum.make(alarmLevel));
        builder.add("active", HBool.make(isActive()));
        builder.add("acknowledged", HBool.make(isAcknowledged()));
    }

    @Override
    public void addUserTags(HDictBuilder builder) {
        TagUtils.addZincTags(builder, userTagsZinc);
    }

    @Override
    public boolean permission(User user) {
        // Only admins pass; the event itself plays no part in the decision.
        return user.isAdmin();
    }
}
