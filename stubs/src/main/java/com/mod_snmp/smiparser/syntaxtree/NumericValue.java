/* Stand-in for mod_snmp's SMI parser (com.mod_snmp.smiparser): a number: a range bound or an OID arc. */
package com.mod_snmp.smiparser.syntaxtree;

import com.mod_snmp.smiparser.visitor.DepthFirstVisitor;

public class NumericValue extends Node {
    private final long value;

    public NumericValue(int line, long value) {
        super(line);
        this.value = value;
    }

    public long getValue() {
        return value;
    }

    @Override
    public String toString() {
        return String.valueOf(value);
    }

    @Override
    public void accept(DepthFirstVisitor v) {
        v.visit(this);
    }
}
