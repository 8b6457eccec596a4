/* Stand-in for the maker's com.serotonin.util.ColorUtils: parses a color given as #rrggbb, a hex number or a color name. */
package com.serotonin.util;

import java.awt.Color;
import java.lang.reflect.Field;

import com.serotonin.InvalidArgumentException;

public class ColorUtils {
    public static Color toColor(String s) throws InvalidArgumentException {
        if (s == null)
            throw new InvalidArgumentException("No color given");
        try {
            return Color.decode(s.startsWith("#") ? s : "#" + s);
        } catch (NumberFormatException e) {
            try {
                Field f = Color.class.getField(s.toLowerCase());
                return (Color) f.get(null);
            } catch (ReflectiveOperationException e2) {
                throw new InvalidArgumentException("Invalid color: " + s);
            }
        }
    }
}
