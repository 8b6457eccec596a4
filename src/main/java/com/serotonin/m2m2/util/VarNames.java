/*
 * Decides whether a string can be used as a script variable name.
 */
package com.serotonin.m2m2.util;

import java.util.Set;

/**
 * Checks names given to script variables.
 */
public class VarNames {
    private static final Set<String> RESERVED = Set.of("break", "case", "catch", "class", "const", "continue",
            "debugger", "default", "delete", "do", "else", "enum", "export", "extends", "false", "finally", "for",
            "function", "if", "import", "in", "instanceof", "new", "null", "return", "super", "switch", "this", "throw",
            "true", "try", "typeof", "var", "void", "while", "with", "let", "yield", "LOG");

    /**
     * @return true when the name is a JavaScript identifier that is not reserved
     */
    public static boolean validateVarName(String varName) {
        // Uses Java identifier rules, so letters, digits, _ and $ are allowed after a non-digit
        // start: "temp1" and "_x" pass, while "1temp" and "my-var" fail. The reserved check is
        // case-sensitive, so "LOG" fails but "log" passes.
        if (varName == null || varName.isEmpty() || RESERVED.contains(varName)
                || !Character.isJavaIdentifierStart(varName.charAt(0)))
            return false;
        for (char c : varName.toCharArray()) {
            if (!Character.isJavaIdentifierPart(c))
                return false;
        }
        return true;
    }
}
