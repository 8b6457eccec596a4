/* Stand-in for mod_snmp's SMI parser (com.mod_snmp.smiparser): the DESCRIPTION clause; descr.tokenImage is the quoted string as written, quotes included. */
package com.mod_snmp.smiparser.syntaxtree;

import com.mod_snmp.smiparser.visitor.DepthFirstVisitor;

public class DescriptionPart extends Node {
    public final NodeToken descr;

    public DescriptionPart(int line, NodeToken descr) {
        super(line);
        this.descr = descr;
    }

    @Override
    public void accept(DepthFirstVisitor v) {
        v.visit(this);
    }
}
