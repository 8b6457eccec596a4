/*
 * Checks Haystack tag handling: zinc text is parsed into an HDict, written back unchanged and
 * matched by filters. It also checks the tags that TagUtils derives for an event, and its
 * conversion of data values into Haystack values. The two tests share no state.
 */
package com.serotonin.m2m2.vo.tag;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.haystack.HDict;
import org.haystack.HFilter;
import org.haystack.io.HZincReader;
import org.haystack.tagval.HNum;
import org.haystack.tagval.HRef;
import org.junit.jupiter.api.Test;

import com.serotonin.m2m2.i18n.TranslatableMessage;
import com.serotonin.m2m2.rt.dataImage.types.BinaryValue;
import com.serotonin.m2m2.rt.dataImage.types.NumericValue;
import com.serotonin.m2m2.rt.event.EventInstance;
import com.serotonin.m2m2.rt.event.type.SystemEventType;

public class TagsTest {
    @Test
    void zincTagsReadBackAsWrittenAndFilter() {
        // The zinc row holds an escaped quoted string, a marker, a number with a unit, a ref with
        // a display name and a datetime with a timezone name.
        String zinc = "dis:\"AHU-1 \\\"main\\\"\" equip temp:21.5\u00b0C site:@s1 \"Site 1\" since:2024-01-31T13:45:00-05:00 New_York";
        HDict dict = new HZincReader(zinc).readDict();
        assertEquals(HNum.make(21.5, "\u00b0C"), dict.get("temp"));
        assertEquals(HRef.make("s1"), dict.get("site"));
        // Writing, reading and writing again must give the same text, so the zinc round trip is
        // stable.
        assertEquals(dict.toZinc(), new HZincReader(dict.toZinc()).readDict().toZinc());

        // Units take part in the comparison: 21.5°C passes a filter of greater than 20°C.
        assertTrue(HFilter.make("equip and temp > 20\u00b0C").include(dict, null));
        assertFalse(HFilter.make("equip and not temp").include(dict, null));
    }

    @Test
    void entityTagsHoldTheSystemTagsThenTheUserTags() {
        EventInstance evt = new EventInstance(new SystemEventType("LICENSE_CHECK", 0, 4), 1000, true, 4,
                new TranslatableMessage("license.checkFailure"), null);
        // The id must be set before the tags are built, since the id tag and getTaggableId both
        // derive from it.
        evt.setId(5);
        evt.setUserTagsZinc("note:\"check\" urgent");
        // The resulting dict holds system tags such as id, entityType, event and active together
        // with the user tag urgent.
        HDict tags = TagUtils.getTags(evt, true, true).toDict();
        // The taggable id joins the entity type and the id with a colon, here event:5; the id tag
        // is the same text as a ref, and getEntityId parses 5 back out of it.
        assertEquals("event:5", TagUtils.getTaggableId(evt));
        assertEquals(HRef.make("event:5"), tags.get("id"));
        assertEquals("event", tags.getStr("entityType"));
        assertTrue(tags.has("event") && tags.has("urgent") && tags.has("active"));
        assertEquals(5, TagUtils.getEntityId(tags));
        assertEquals(EntityType.event, TagUtils.getEntityType(tags));

        // Numeric values become unitless HNums, and binary one becomes Haystack true, written T in
        // zinc.
        assertEquals(HNum.make(3.5), TagUtils.dataValueToHVal(new NumericValue(3.5)));
        assertEquals("T", TagUtils.dataValueToHVal(BinaryValue.ONE).toZinc());
    }
}
