package com.serotonin.m2m2.vo.tag;

import com.serotonin.m2m2.vo.Identifiable;
import com.serotonin.m2m2.vo.User;

import org.haystack.HDict;
import org.haystack.HDictBuilder;

/**
 * entityType() and getId() together form the "type:id" ref that TagUtils puts in the "id" tag.
 */
public interface Taggable extends Identifiable {

    EntityType entityType();

    /**
     * Save the passed in Tag set for this {@link Taggable}.
     */
    void saveUserTags(HDict tags);

    /**
     * Add the system level tags.
     */
    void addSystemTags(HDictBuilder dictBuilder);

    /**
     * Add the user level tags.
     */
    void addUserTags(HDictBuilder dictBuilder);

    /**
     * Permission check of the given user for this entity.
     */
    boolean permission(User user);

}
