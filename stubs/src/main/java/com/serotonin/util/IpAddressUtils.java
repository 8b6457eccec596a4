/* Stand-in for the maker's com.serotonin.util.IpAddressUtils: checks an IPv4 mask such as 192.168.1.* or 10.0.0.1-20. */
package com.serotonin.util;

public class IpAddressUtils {
    /**
     * @return null when the mask is valid, else a description of what is wrong
     */
    public static String checkIpMask(String ipMask) {
        if (ipMask == null)
            return "IP mask is missing";
        String[] parts = ipMask.split("\\.", -1);
        if (parts.length != 4)
            return "IP mask must have 4 parts";
        for (String part : parts) {
            if ("*".equals(part))
                continue;
            int dash = part.indexOf('-');
            try {
                if (dash == -1)
                    checkOctet(Integer.parseInt(part));
                else {
                    int from = checkOctet(Integer.parseInt(part.substring(0, dash)));
                    int to = checkOctet(Integer.parseInt(part.substring(dash + 1)));
                    if (from > to)
                        return "Range start is greater than its end in " + part;
                }
            } catch (NumberFormatException e) {
                return "Invalid part " + part;
            } catch (IllegalArgumentException e) {
                return e.getMessage();
            }
        }
        return null;
    }

    private static int checkOctet(int value) {
        if (value < 0 || value > 255)
            throw new IllegalArgumentException("Value out of range 0-255: " + value);
        return value;
    }
}
