/* Stand-in for the maker's com.serotonin.validation.StringValidation: string length checks. */
package com.serotonin.validation;

public class StringValidation {
    public static boolean isLengthGreaterThan(String s, int max) {
        return s != null && s.length() > max;
    }
}
