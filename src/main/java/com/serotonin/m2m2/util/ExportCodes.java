/*
 * Maps integer ids to text codes in insertion order, so code lists come out in the order elements
 * were added. Lookups by code ignore case, and both directions accept ids to treat as absent.
 */
package com.serotonin.m2m2.util;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Maps integer constants to the text codes used in exports and in the REST API.
 */
public class ExportCodes {
    private final Map<Integer, String> codes = new LinkedHashMap<>();

    public void addElement(int id, String code) {
        codes.put(id, code);
    }

    public String getCode(int id) {
        return codes.get(id);
    }

    /**
     * @return the id of the code (case-insensitive), or -1 when the code is unknown
     */
    public int getId(String code, int... excludeIds) {
        for (Map.Entry<Integer, String> e : codes.entrySet()) {
            if (e.getValue().equalsIgnoreCase(code)) {
                for (int x : excludeIds) {
                    if (x == e.getKey())
                        return -1;
                }
                return e.getKey();
            }
        }
        return -1;
    }

    public boolean isValidId(int id, int... excludeIds) {
        for (int x : excludeIds) {
            if (x == id)
                return false;
        }
        return codes.containsKey(id);
    }

    /**
     * Joins the allowed codes with ", ": codes A, B, C with B excluded give "A, C", and nothing
     * allowed gives an empty string.
     */
    public String getCodeList(int... excludeIds) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<Integer, String> e : codes.entrySet()) {
            if (isValidId(e.getKey(), excludeIds))
                sb.append(sb.length() == 0 ? "" : ", ").append(e.getValue());
        }
        return sb.toString();
    }
}
