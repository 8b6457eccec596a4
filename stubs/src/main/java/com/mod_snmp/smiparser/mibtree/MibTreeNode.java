/* Stand-in for mod_snmp's SMI parser (com.mod_snmp.smiparser): one arc of the OID tree, a Swing tree node. */
package com.mod_snmp.smiparser.mibtree;

import javax.swing.tree.DefaultMutableTreeNode;

public class MibTreeNode extends DefaultMutableTreeNode {
    private static final long serialVersionUID = 1L;
    private String name;
    private final int number;

    /**
     * @param number the arc's number, -1 when unknown
     */
    public MibTreeNode(String name, int number) {
        this.name = name;
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getNumber() {
        return number;
    }

    @Override
    public String toString() {
        return name + "(" + number + ")";
    }
}
