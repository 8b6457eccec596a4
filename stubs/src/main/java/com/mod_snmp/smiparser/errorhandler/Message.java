/* Stand-in for mod_snmp's SMI parser (com.mod_snmp.smiparser): one parser message with its level and line. */
package com.mod_snmp.smiparser.errorhandler;

public class Message {
    public static final int FATAL = 1;
    public static final int ERROR = 2;
    public static final int WARNING = 3;
    public static final int INFO = 4;

    private final int level;
    private final int line;
    private final String text;

    public Message(int level, int line, String text) {
        this.level = level;
        this.line = line;
        this.text = text;
    }

    public Message(int line, String text) {
        this(ERROR, line, text);
    }

    public static Message error(int line, String text) {
        return new Message(ERROR, line, text);
    }

    public int getLevel() {
        return level;
    }

    public int getLine() {
        return line;
    }

    @Override
    public String toString() {
        String name = level <= FATAL ? "fatal" : level == ERROR ? "error" : level == WARNING ? "warning" : "info";
        return "line " + line + ": " + name + ": " + text;
    }
}
