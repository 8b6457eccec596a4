/* Stand-in for the Project Haystack Java toolkit (org.haystack): a geographic coordinate in decimal degrees,
   Zinc `C(37.55,-77.45)`. */
package org.haystack.tagval;

import java.math.BigDecimal;
import java.util.List;

import org.haystack.ValidationMessage;

public final class HCoord extends HVal {
    private final double lat;
    private final double lng;

    private HCoord(double lat, double lng) {
        this.lat = lat;
        this.lng = lng;
    }

    /**
     * In this stub, make keeps the degrees as given and does not check their range, unlike the
     * toolkit, which throws IllegalArgumentException for a latitude beyond 90 or a longitude
     * beyond 180 either way.
     */
    public static HCoord make(double lat, double lng) {
        return new HCoord(lat, lng);
    }

    public double lat() {
        return lat;
    }

    public double lng() {
        return lng;
    }

    @Override
    public List<ValidationMessage> validate() {
        List<ValidationMessage> ms = super.validate();
        check(ms, lat >= -90 && lat <= 90, "lat", lat);
        check(ms, lng >= -180 && lng <= 180, "lng", lng);
        return ms;
    }

    @Override
    public String toZinc() {
        return "C(" + deg(lat) + "," + deg(lng) + ")";
    }

    private static String deg(double d) {
        // Zinc degrees have no exponent.
        return BigDecimal.valueOf(d).stripTrailingZeros().toPlainString();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof HCoord && Double.compare(((HCoord) o).lat, lat) == 0
                && Double.compare(((HCoord) o).lng, lng) == 0;
    }

    @Override
    public int hashCode() {
        return Double.hashCode(lat) * 31 + Double.hashCode(lng);
    }
}
