/*
 * Describes an object for the audit trail, either all of its properties or only those changed
 * since a previous copy.
 */
package com.serotonin.m2m2.util;

import java.util.List;

import com.serotonin.m2m2.i18n.TranslatableMessage;

/**
 * Something whose properties, and their changes, are written to the audit trail.
 */
public interface ChangeComparableObject<T> {
    /**
     * @return the message key naming the type of the object
     */
    String getTypeKey();

    void addProperties(List<TranslatableMessage> list);

    void addPropertyChanges(List<TranslatableMessage> list, T from);
}
