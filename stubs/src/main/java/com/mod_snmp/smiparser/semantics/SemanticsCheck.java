/*
 * Stand-in for mod_snmp's SMI parser (com.mod_snmp.smiparser): the semantic check pass. jsmiparser's error-check phase already ran
 * inside SmiGrammar.ModuleDefinitionList() and its problems are in MessageList, so this pass only walks the tree.
 */
package com.mod_snmp.smiparser.semantics;

import com.mod_snmp.smiparser.visitor.DepthFirstVisitor;

public class SemanticsCheck extends DepthFirstVisitor {
}
