/* Stand-in for mod_snmp's SMI parser (com.mod_snmp.smiparser): one range of a syntax restriction, "(start..end)" or "(SIZE (start..end))"; its children are the two NumericValues. */
package com.mod_snmp.smiparser.syntaxtree;

import com.mod_snmp.smiparser.visitor.DepthFirstVisitor;

public class RestrictionRange extends Node {
    public RestrictionRange(int line, long start, long end) {
        super(line);
        add(new NumericValue(line, start));
        add(new NumericValue(line, end));
    }

    @Override
    public void accept(DepthFirstVisitor v) {
        v.visit(this);
    }
}
