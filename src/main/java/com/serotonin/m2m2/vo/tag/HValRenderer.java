/*
 * Renders Haystack tag values as strings. A base implementation handles null, markers and very
 * large numbers, and two shared instances differ only in how markers appear.
 */
package com.serotonin.m2m2.vo.tag;

import org.haystack.tagval.HMarker;
import org.haystack.tagval.HNum;
import org.haystack.tagval.HVal;

/**
 * Interface that allows implementors to decide how to render an HVal for String representation.
 */
public interface HValRenderer {

    /**
     * Null yields null and markers yield "x". A number above one billion in magnitude prints
     * through Double.toString with any unit appended, so 2.5E9 with no unit gives "2.5E9". Every
     * other value uses its own toString.
     */
    public static class BaseRenderer implements HValRenderer {
        @Override
        public String render(HVal val) {
            if (val == null)
                return null;

            if (val instanceof HMarker)
                return "x";

            if (val instanceof HNum) {
                HNum hnum = (HNum) val;
                if (Math.abs(hnum.val) > 1E9) {
                    if (hnum.unit == null)
                        return Double.toString(hnum.val);
                    return Double.toString(hnum.val) + hnum.unit;
                }
            }

            return val.toString();
        }
    }

    public static HValRenderer MARKER_X = new BaseRenderer() {
        @Override
        public String render(HVal val) {
            if (val instanceof HMarker)
                return "x";
            return super.render(val);
        }
    };

    /**
     * Markers render as empty text; every other value renders as the base renderer does.
     */
    public static HValRenderer MARKER_BLANK = new BaseRenderer() {
        @Override
        public String render(HVal val) {
            if (val instanceof HMarker)
                return "";
            return super.render(val);
        }
    };

    String render(HVal val);
}
