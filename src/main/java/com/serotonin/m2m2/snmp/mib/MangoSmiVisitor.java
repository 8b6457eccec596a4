/*
 * Walks a parsed MIB syntax tree depth-first and builds one symbol record per non-trap assignment.
 * It fills that record from the access, range, OID value, numeric value and description callbacks
 * that fire while the assignment's children are visited. The shared field currentSymbol ties those
 * callbacks to the open record, and a type assignment clears it. Once the visit ends, populate
 * resolves each record's identifier through the tree's symbol table to a dotted OID string. The
 * tree must already hold the parsed modules before populate runs. getInformationByOid then matches
 * walked OIDs to records.
 */
package com.serotonin.m2m2.snmp.mib;

import com.mod_snmp.smiparser.errorhandler.Message;
import com.mod_snmp.smiparser.errorhandler.MessageList;
import com.mod_snmp.smiparser.errorhandler.SmiException;
import com.mod_snmp.smiparser.mibtree.MibTreeException;
import com.mod_snmp.smiparser.mibtree.MibTreeNode;
import com.mod_snmp.smiparser.syntaxtree.AccessPart;
import com.mod_snmp.smiparser.syntaxtree.AssignmentObject;
import com.mod_snmp.smiparser.syntaxtree.DescriptionPart;
import com.mod_snmp.smiparser.syntaxtree.NodeList;
import com.mod_snmp.smiparser.syntaxtree.NumericValue;
import com.mod_snmp.smiparser.syntaxtree.ObjectInfoTrapType;
import com.mod_snmp.smiparser.syntaxtree.OidValue;
import com.mod_snmp.smiparser.syntaxtree.RestrictionRange;
import com.mod_snmp.smiparser.syntaxtree.TypeAssignment;
import com.mod_snmp.smiparser.visitor.DepthFirstVisitor;
import com.serotonin.ShouldNeverHappenException;
import com.serotonin.m2m2.snmp.rt.SnmpUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.tree.TreeNode;

public class MangoSmiVisitor extends DepthFirstVisitor {
    /**
     * Source of the symbolTable that populate uses to turn each record's identifier into a tree
     * node.
     */
    MangoMibTree tree;

    /**
     * Record that receives callback values; null before the first assignment and after each type
     * assignment, when callbacks log an error instead.
     */
    MangoSnmpMibSymbolInformation currentSymbol;

    /**
     * Records in visit order; a record found here with no resolvable identifier makes populate
     * fail.
     */
    List<MangoSnmpMibSymbolInformation> symbols = new ArrayList<>();

    public MangoSmiVisitor(MangoMibTree tree) {
        this.tree = tree;
    }

    /**
     * Visits the whole list first so every record exists. It then builds each record's OID from
     * the root-to-node path of its symbol. A single record with a null or unknown identifier
     * throws, and records after it stay unresolved.
     */
    public void populate(NodeList nl) {
        this.visit(nl);
        for (MangoSnmpMibSymbolInformation info : this.symbols) {
            if (info.symbolIdentifier != null && tree.symbolTable.containsKey(info.symbolIdentifier)) {
                MibTreeNode node = tree.symbolTable.get(info.symbolIdentifier);
                TreeNode[] path = node.getPath();
                info.OIDStr = getOIDStrFromPath(path);
            } else {
                throw new ShouldNeverHappenException("Missing Mib Tree Symbol: " + info.symbolIdentifier);
            }
        }
    }

    public String getOIDStrFromPath(TreeNode[] path) {
        if (path.length == 0)
            return "";
        StringBuilder b = new StringBuilder();
        int k = 0;
        // The first node is written before the loop so the string has no leading dot.
        MibTreeNode node = (MibTreeNode) path[k++];

        if (node.getNumber() != -1)
            b.append(node.getNumber());
        else
            b.append(node.getName());

        for (; k < path.length; k++) {
            node = (MibTreeNode) path[k];
            b.append('.');
            if (node.getNumber() != -1)
                b.append(node.getNumber());
            else
                b.append(node.getName());
        }
        return b.toString();
    }

    /**
     * An exact OID match is returned at once. Otherwise it keeps the last record whose OID equals
     * SnmpUtils.getOIDParent(OID), so a later parent match replaces an earlier one. It returns
     * null when neither kind of match occurs.
     */
    public MangoSnmpMibSymbolInformation getInformationByOid(String OID) {
        MangoSnmpMibSymbolInformation possibleInfo = null;
        for (MangoSnmpMibSymbolInformation info : this.symbols) {
            if (info.OIDStr != null && info.OIDStr.equals(OID)) {
                return info;
            } else if (info.OIDStr != null && info.OIDStr.equals(SnmpUtils.getOIDParent(OID))) {
                possibleInfo = info;
            }
        }
        return possibleInfo;
    }

    //
    // Smi Visitor Callbacks
    //
    @Override
    public void visit(AssignmentObject n) {
        // Returning without super.visit also skips the trap's children, so none of their values
        // reach the previous record.
        if (n.info instanceof ObjectInfoTrapType)
            return; // ignore trap defs
        // Every later callback writes into this record until the next assignment or type assignment ends it.
        currentSymbol = new MangoSnmpMibSymbolInformation();
        this.symbols.add(currentSymbol);
        super.visit(n);
    }

    @Override
    public void visit(TypeAssignment n) {
        // No super.visit here, so nothing inside a type definition triggers the callbacks below.
        currentSymbol = null;
    }

    @Override
    public void visit(AccessPart n) {
        if (currentSymbol != null) {
            currentSymbol.accessible = n.toString();
        } else {
            MessageList.list.add(Message.error(n.line(), "Missing Assignment Object for node."));
        }
        super.visit(n);
    }

    @Override
    public void visit(RestrictionRange n) {
        if (currentSymbol != null) {
            // Moves rangeNode from 0 to 1, which makes the next numeric value the range start.
            currentSymbol.rangeNode += 1;
        } else {
            MessageList.list.add(Message.error(n.line(), "Missing Assignment Object for node."));
        }
        super.visit(n);
    }

    @Override
    public void visit(OidValue n) {
        if (currentSymbol != null) {
            // If an assignment holds several OID values, the last one visited becomes the
            // identifier.
            currentSymbol.symbolIdentifier = n.toString();
        } else {
            MessageList.list.add(Message.error(n.line(), "Missing Assignment Object for node."));
        }
        super.visit(n);
    }

    @Override
    public void visit(NumericValue n) {
        if (currentSymbol != null) {
            // For a range such as (0..255), rangeNode is 1 at the first value, which becomes the
            // start and moves it to 2. 255 then becomes the end and moves it to 3, and any later
            // value falls to number.
            switch (currentSymbol.rangeNode) {
                case 1:
                    currentSymbol.rangeNode++;
                    currentSymbol.rangeStart = n.getValue();
                    break;
                case 2:
                    currentSymbol.rangeNode++;
                    currentSymbol.rangeEnd = n.getValue();
                    break;
                default:
                    // Values seen before any range, or after both bounds, overwrite number, so the
                    // last of them is kept.
                    currentSymbol.number = n.getValue();
            }
        } else {
            MessageList.list.add(Message.error(n.line(), "Missing Assignment Object for node."));
        }
        super.visit(n);
    }

    @Override
    public void visit(DescriptionPart n) {
        if (currentSymbol != null) {
            // Unlike the other callbacks, a description with no open record is dropped without
            // logging an error.
            currentSymbol.description = SnmpUtils.cleanMibDescription(n.descr.tokenImage);
        }
        super.visit(n);
    }

    /**
     * main
     * 
     * @throws MibTreeException
     */
    public static void main(String[] args) throws MibTreeException {
        // Parses a fixed set of MIB files from the project's folder, then prints every record and
        // every per-file message.
        File testMibDir = new File("src/test/resources/mibs");
        File moduleMibDir = new File(new File("src/main/resources/web/modules/snmp/web"), "mibs");

        List<File> mibs = new ArrayList<>();
        mibs.add(new File(testMibDir, "AGENTPP-GLOBAL-REG.txt"));
        mibs.add(new File(testMibDir, "SNMP4J-AGENT-REG.txt"));
        mibs.add(new File(testMibDir, "SNMP4J-CONFIG-MIB.txt"));
        mibs.add(new File(testMibDir, "SNMP4J-LOG-MIB.txt"));
        mibs.add(new File(testMibDir, "SNMP4J-DEMO-MIB.txt"));

        // The parser prepends the base MIBs from this folder to the five test files.
        MibParser parser = new MibParser(moduleMibDir);

        MangoMibTree tree = new MangoMibTree();
        MangoSmiVisitor visitor = new MangoSmiVisitor(tree);
        try {
            // Parsing fills the tree's symbol table, which populate needs before it can resolve
            // OIDs.
            NodeList nl = parser.parseFiles(mibs, tree);

            visitor.populate(nl);

            for (MangoSnmpMibSymbolInformation info : visitor.symbols) {
                System.out.println(info);
            }

            if (parser.hasMessages()) {
                for (String filename : parser.getMessages().keySet()) {
                    System.out.println("*** Messages for file: " + filename + " ***");
                    for (Message m : parser.getMessages().get(filename)) {
                        System.out.println(m.toString());
                    }
                }
            }
        } catch (SmiException e) {
            // A parse failure prints only the per-file messages gathered so far, with no stack
            // trace.
            if (parser.hasMessages()) {
                for (String filename : parser.getMessages().keySet()) {
                    System.err.println("*** Errors for file: " + filename + " ***");
                    for (Message m : parser.getMessages().get(filename)) {
                        System.err.println(m.toString());
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Clears the parser library's static module table and message list whatever the
            // outcome.
            parser.reset();
        }
    }

}
