/*
 * Builds the tree while a depth-first visit passes each OidValue: the value's arcs are followed
 * from a root and any missing node is created, then the last node is recorded under the value's
 * text. Nodes persist across visits, so symbols met in any order end up on one tree.
 */
package com.serotonin.m2m2.snmp.mib;

import com.mod_snmp.smiparser.mibtree.MibTreeNode;
import com.mod_snmp.smiparser.syntaxtree.OidValue;
import com.mod_snmp.smiparser.visitor.DepthFirstVisitor;

import java.util.HashMap;
import java.util.Map;

/**
 * The OID tree of all parsed MIBs. Each node list that accepts it adds its assignments' OIDs under the roots
 * ccitt(0), iso(1) and joint-iso-ccitt(2), and symbolTable maps every symbol name to its node, so
 * node.getPath() runs from a root to the symbol.
 */
public class MangoMibTree extends DepthFirstVisitor {
    private static final String[] ROOT_NAMES = {"ccitt", "iso", "joint-iso-ccitt"};

    /**
     * Keyed by the OidValue's text; a later symbol with the same text replaces the earlier node.
     */
    Map<String, MibTreeNode> symbolTable = new HashMap<>();
    private final Map<Integer, MibTreeNode> roots = new HashMap<>();

    @Override
    public void visit(OidValue n) {
        int[] oid = n.getOid();
        // Root nodes are made once per first-arc number; arcs 0 to 2 get their standard names, any
        // higher first arc is named by its number.
        MibTreeNode node = roots.computeIfAbsent(oid[0], k -> new MibTreeNode(
                k < ROOT_NAMES.length ? ROOT_NAMES[k] : String.valueOf(k), k));
        for (int i = 1; i < oid.length; i++)
            node = child(node, oid[i]);
        // A node made earlier as a bare arc (a child was defined first) takes its symbol's name now.
        if (node.getName().equals(String.valueOf(node.getNumber())))
            node.setName(n.toString());
        symbolTable.put(n.toString(), node);
        // Continues the depth-first traversal into the value's own parts.
        super.visit(n);
    }

    /**
     * Finds a child by arc number with a linear scan, or adds a bare node named by its number, so
     * repeated visits reuse one node per arc.
     */
    private static MibTreeNode child(MibTreeNode parent, int number) {
        for (int i = 0; i < parent.getChildCount(); i++) {
            MibTreeNode c = (MibTreeNode) parent.getChildAt(i);
            if (c.getNumber() == number)
                return c;
        }
        MibTreeNode c = new MibTreeNode(String.valueOf(number), number);
        parent.add(c);
        return c;
    }
}
