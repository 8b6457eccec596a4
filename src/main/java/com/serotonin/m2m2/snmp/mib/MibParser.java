/*
 * Parses MIB files one at a time through the library's grammar, a semantic setup pass and a
 * semantic check, and then hands each tree to the shared MangoMibTree visitor. The five base
 * SNMPv2 files given to the constructor are parsed ahead of the caller's files. The library's
 * static MessageList is drained into a per-file-name map after each file. Any message below
 * WARNING level aborts with SmiException. reset clears the library's static module table and
 * message list between runs.
 */
package com.serotonin.m2m2.snmp.mib;

import com.mod_snmp.smiparser.errorhandler.Message;
import com.mod_snmp.smiparser.errorhandler.MessageList;
import com.mod_snmp.smiparser.errorhandler.SmiException;
import com.mod_snmp.smiparser.grammar.ParseException;
import com.mod_snmp.smiparser.grammar.SmiGrammar;
import com.mod_snmp.smiparser.grammar.TokenMgrError;
import com.mod_snmp.smiparser.mibtree.MibTreeException;
import com.mod_snmp.smiparser.semantics.ModuleHashTable;
import com.mod_snmp.smiparser.semantics.SemanticsCheck;
import com.mod_snmp.smiparser.semantics.SemanticsSetup;
import com.mod_snmp.smiparser.syntaxtree.NodeList;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MibParser {
    private List<File> baseMibs = new ArrayList<>();
    /**
     * Keyed by file name, so two files with the same name share one list; reset leaves this map
     * untouched.
     */
    Map<String, List<Message>> messages;

    public MibParser(File baseMibDir) {
        this.baseMibs.add(new File(baseMibDir, "SNMPv2-SMI.txt"));
        this.baseMibs.add(new File(baseMibDir, "SNMPv2-CONF.txt"));
        this.baseMibs.add(new File(baseMibDir, "SNMPv2-TC.txt"));
        this.baseMibs.add(new File(baseMibDir, "SNMP-FRAMEWORK-MIB.txt"));
        this.baseMibs.add(new File(baseMibDir, "SNMPv2-MIB.txt"));
        this.messages = new HashMap<>();
    }

    public NodeList parseFiles(List<File> mibs, MangoMibTree tree) throws IOException, SmiException,
            MibTreeException {
        // Base files come first in their fixed order, and the parsed lists are added to the result
        // in that same order.
        List<File> allMibs = new ArrayList<>(baseMibs);
        allMibs.addAll(mibs);
        NodeList result = new NodeList();
        for (File mib : allMibs) {
            result.addNode(parseFile(mib, tree));
        }
        return result;

    }

    protected NodeList parseFile(File file, MangoMibTree tree) throws SmiException, MibTreeException,
            IOException {
        NodeList grammarroot = null;
        try (FileInputStream is = new FileInputStream(file)) {
            SmiGrammar grammar = new SmiGrammar(is);

            grammarroot = grammar.ModuleDefinitionList();

            grammarroot.accept(new SemanticsSetup());

            grammarroot.accept(new SemanticsCheck());

            // Each file's modules are added to the one tree passed in, so symbols from earlier
            // files stay visible to later ones.
            grammarroot.accept(tree);

            // The static list is copied and then cleared, so one file's messages are never filed
            // under the next file's name.
            if (MessageList.list.size() > 0) {
                List<Message> msgs = messages.get(file.getName());
                if (msgs == null) {
                    msgs = new ArrayList<>();
                    messages.put(file.getName(), msgs);
                }

                boolean throwError = false;
                for (Message m : MessageList.list) {
                    // Every message is still copied before any exception is thrown, so callers can
                    // read the errors from getMessages.
                    if (m.getLevel() < Message.WARNING)
                        throwError = true;
                    msgs.add(m);
                }
                MessageList.list.clear();

                if (throwError) {
                    throw new SmiException("Problem processing file " + file.getName() + " check messages for more info.");
                }
            }
        } catch (ParseException e) {
            // A ParseException records no message; only the exception text names the file.
            throw new SmiException("The SMI file: " + file.getName() + " unrecoverable error");
        } catch (TokenMgrError e) {
            // The token error is kept with its line under this file's name before the parse is
            // reported as unrecoverable.
            Message m = new Message(e.getErrorLine(), e.getMessage());
            List<Message> msgs = messages.get(file.getName());
            if (msgs == null) {
                msgs = new ArrayList<>();
                messages.put(file.getName(), msgs);
            }
            msgs.add(m);
            throw new SmiException("The SMI file: " + file.getName() + " unrecoverable error");
        }

        return grammarroot;
    }

    /**
     * Resets only the library's static state; the per-file messages gathered by this parser
     * remain.
     */
    public void reset() {
        ModuleHashTable.clear();
        MessageList.list.clear();
    }

    public boolean hasMessages() {
        return !this.messages.isEmpty();
    }

    public Map<String, List<Message>> getMessages() {
        return this.messages;
    }
}
