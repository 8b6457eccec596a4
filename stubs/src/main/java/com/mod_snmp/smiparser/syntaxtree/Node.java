/* Stand-in for mod_snmp's SMI parser (com.mod_snmp.smiparser): syntax-tree node base; SmiGrammar builds the nodes from jsmiparser's result. */
package com.mod_snmp.smiparser.syntaxtree;

import com.mod_snmp.smiparser.visitor.DepthFirstVisitor;

import java.util.ArrayList;
import java.util.List;

public abstract class Node {
    private final int line;
    private final List<Node> children = new ArrayList<>();

    protected Node(int line) {
        this.line = line;
    }

    /**
     * The source line the node starts on.
     */
    public int line() {
        return line;
    }

    public List<Node> children() {
        return children;
    }

    public void add(Node child) {
        children.add(child);
    }

    public abstract void accept(DepthFirstVisitor v);
}
