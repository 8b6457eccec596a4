/*
 * Holds what the visitor learns about one MIB assignment: its description, access text, symbol
 * identifier, resolved dotted OID, a numeric value and optional range bounds. toString renders
 * these in a JSON-like layout.
 */
package com.serotonin.m2m2.snmp.mib;

public class MangoSnmpMibSymbolInformation {
    String description;
    String accessible;
    String OIDStr; // only available once found
    String symbolIdentifier;

    long number;
    /**
     * 0 means no range was seen, 1 waits for the start, 2 waits for the end, and 3 or more means
     * both bounds were read.
     */
    int rangeNode = 0;
    long rangeStart;
    long rangeEnd;

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getAccessible() {
        return accessible;
    }

    public void setAccessible(String accessible) {
        this.accessible = accessible;
    }

    public String getOIDStr() {
        return OIDStr;
    }

    public void setOIDStr(String oIDStr) {
        OIDStr = oIDStr;
    }

    public String getSymbolIdentifier() {
        return symbolIdentifier;
    }

    public void setSymbolIdentifier(String symbolIdentifier) {
        this.symbolIdentifier = symbolIdentifier;
    }

    public long getNumber() {
        return number;
    }

    public void setNumber(long number) {
        this.number = number;
    }

    public int getRangeNode() {
        return rangeNode;
    }

    public void setRangeNode(int rangeNode) {
        this.rangeNode = rangeNode;
    }

    public long getRangeStart() {
        return rangeStart;
    }

    public void setRangeStart(long rangeStart) {
        this.rangeStart = rangeStart;
    }

    public long getRangeEnd() {
        return rangeEnd;
    }

    public void setRangeEnd(long rangeEnd) {
        this.rangeEnd = rangeEnd;
    }

    /**
     * Strings go between quotes as-is without escaping, and null fields print as "null" inside
     * quotes. rangeNode is shown only as whether any range was seen.
     */
    public String toString() {
        return "{\n\t" +
                "\"description\": " + "\"" + (description != null ? description : null) + "\"" + ",\n\t" +
                "\"accessible\": " + "\"" + accessible + "\"" + ",\n\t" +
                "\"OIDStr\": " + "\"" + OIDStr + "\"" + ",\n\t" +
                "\"symbolIdentifier\": " + "\"" + symbolIdentifier + "\"" + ",\n\t" +
                "\"number\": " + number + ",\n\t" +
                "\"rangeNode\": " + (rangeNode > 0) + ",\n\t" +
                "\"rangeStart\": " + rangeStart + ",\n\t" +
                "\"rangeEnd\": " + rangeEnd + "\n}";
    }

}
