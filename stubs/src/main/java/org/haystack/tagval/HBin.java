/* Stand-in for the Project Haystack Java toolkit (org.haystack): binary data known by its MIME type only,
   Zinc `Bin("image/jpeg")`. */
package org.haystack.tagval;

import java.util.List;
import java.util.Objects;

import org.haystack.ValidationMessage;

public final class HBin extends HVal {
    public final String mime;

    private HBin(String mime) {
        this.mime = mime;
    }

    public static HBin make(String mime) {
        return new HBin(mime);
    }

    @Override
    public List<ValidationMessage> validate() {
        List<ValidationMessage> ms = super.validate();
        check(ms, mime != null && mime.matches("[^/\\s()\"]+/[^/\\s()\"]+"), "mime", mime);
        return ms;
    }

    @Override
    public String toZinc() {
        return "Bin(" + quote(mime, '"') + ")";
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof HBin && Objects.equals(((HBin) o).mime, mime);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(mime);
    }
}
