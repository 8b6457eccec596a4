/*
 * Names the eleven Haystack value kinds a tag can hold, and maps a value class to its kind so tag
 * values can be described by type.
 */
package com.serotonin.m2m2.vo.tag;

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

public enum TagType {
    bin,
    bool,
    coord,
    date,
    dateTime,
    marker,
    num,
    ref,
    str,
    time,
    uri,
;

    /**
     * Compares the exact class with ==, so a subclass of a listed type is not recognised. Any
     * class outside the list throws IllegalArgumentException with no message; for example,
     * HNum.class gives num.
     */
    public static TagType forHValClass(Class<? extends HVal> clazz) {
        if (clazz == HBin.class) return bin;
        if (clazz == HBool.class) return bool;
        if (clazz == HCoord.class) return coord;
        if (clazz == HDate.class) return date;
        if (clazz == HDateTime.class) return dateTime;
        if (clazz == HMarker.class) return marker;
        if (clazz == HNum.class) return num;
        if (clazz == HRef.class) return ref;
        if (clazz == HStr.class) return str;
        if (clazz == HTime.class) return time;
        if (clazz == HUri.class) return uri;

        throw new IllegalArgumentException();
    }
}
