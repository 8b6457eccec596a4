/*
 * Stand-in for mod_snmp's SMI parser (com.mod_snmp.smiparser): the symbol setup (name resolution) pass. jsmiparser's XRef phase already ran
 * inside SmiGrammar.ModuleDefinitionList() and its problems are in MessageList, so this pass only walks the tree.
 */
package com.mod_snmp.smiparser.semantics;

import com.mod_snmp.smiparser.visitor.DepthFirstVisitor;

public class SemanticsSetup extends DepthFirstVisitor {
}
