/* Stand-in for mod_snmp's SMI parser (com.mod_snmp.smiparser): the static list that collects parser messages. */
package com.mod_snmp.smiparser.errorhandler;

import java.util.ArrayList;
import java.util.List;

public class MessageList {
    public static final List<Message> list = new ArrayList<>();
}
