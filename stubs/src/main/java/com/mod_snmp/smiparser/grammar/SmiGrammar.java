/*
 * Stand-in for mod_snmp's SMI parser (com.mod_snmp.smiparser): the MIB grammar. Hands the parsing to jsmiparser:
 * the new file is parsed together with the files seen before it (kept in ModuleHashTable) so that its imports
 * resolve, and syntax-tree nodes are built for the new file's modules only. jsmiparser's problems in the new file
 * go to MessageList.list.
 */
package com.mod_snmp.smiparser.grammar;

import com.mod_snmp.smiparser.errorhandler.Message;
import com.mod_snmp.smiparser.errorhandler.MessageList;
import com.mod_snmp.smiparser.semantics.ModuleHashTable;
import com.mod_snmp.smiparser.syntaxtree.AccessPart;
import com.mod_snmp.smiparser.syntaxtree.AssignmentObject;
import com.mod_snmp.smiparser.syntaxtree.DescriptionPart;
import com.mod_snmp.smiparser.syntaxtree.Node;
import com.mod_snmp.smiparser.syntaxtree.NodeList;
import com.mod_snmp.smiparser.syntaxtree.NodeToken;
import com.mod_snmp.smiparser.syntaxtree.NumericValue;
import com.mod_snmp.smiparser.syntaxtree.ObjectInfo;
import com.mod_snmp.smiparser.syntaxtree.ObjectInfoTrapType;
import com.mod_snmp.smiparser.syntaxtree.OidValue;
import com.mod_snmp.smiparser.syntaxtree.RestrictionRange;
import com.mod_snmp.smiparser.syntaxtree.TypeAssignment;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.jsmiparser.parser.SmiDefaultParser;
import org.jsmiparser.phase.file.FileParserPhase;
import org.jsmiparser.smi.SmiJavaCodeNamingStrategy;
import org.jsmiparser.smi.SmiMib;
import org.jsmiparser.smi.SmiModule;
import org.jsmiparser.smi.SmiNotificationType;
import org.jsmiparser.smi.SmiObjectType;
import org.jsmiparser.smi.SmiOidMacro;
import org.jsmiparser.smi.SmiOidValue;
import org.jsmiparser.smi.SmiOptions;
import org.jsmiparser.smi.SmiRange;
import org.jsmiparser.smi.SmiSymbol;
import org.jsmiparser.smi.SmiTextualConvention;
import org.jsmiparser.smi.SmiTrapType;
import org.jsmiparser.smi.SmiType;
import org.jsmiparser.util.location.Location;
import org.jsmiparser.util.problem.AbstractProblemEventHandler;
import org.jsmiparser.util.problem.ProblemEvent;
import org.jsmiparser.util.problem.annotations.ProblemSeverity;
import org.jsmiparser.util.token.IdToken;
import org.jsmiparser.util.token.Token;

public class SmiGrammar {
    private final InputStream input;

    public SmiGrammar(InputStream input) {
        this.input = input;
    }

    /**
     * Parses the MIB file. Returns its assignments in source order: an empty list when jsmiparser found lexical or
     * syntax errors (they are in MessageList.list).
     */
    public NodeList ModuleDefinitionList() throws ParseException {
        NodeList result = new NodeList();
        // The try closes the caller's stream once it has been read, while a JavaCC-generated
        // parser leaves closing its stream to the caller.
        try (InputStream in = input) {
            byte[] text = in.readAllBytes();

            // The file alone through jsmiparser's file phase: its lexical and syntax errors, and its module names.
            URL draft = url("mib:new", text);
            Problems fileProblems = new Problems(draft.toString());
            SmiMib scratch = new SmiMib(new SmiOptions(), new SmiJavaCodeNamingStrategy("org.jsmiparser.mib"));
            FileParserPhase phase = new FileParserPhase(fileProblems);
            phase.setInputUrls(Collections.singletonList(draft));
            phase.process(scratch);
            if (fileProblems.isNotOk()) {
                MessageList.list.addAll(fileProblems.messages);
                return result;
            }
            List<String> names = new ArrayList<>();
            for (SmiModule m : scratch.getModules())
                if (m != scratch.getInternalModule())
                    names.add(m.getId());
            if (names.isEmpty())
                throw new ParseException("No MIB module found");

            // This file with every file seen before it, so that its imports resolve.
            ModuleHashTable.put(names, text);
            List<URL> urls = new ArrayList<>();
            for (Map.Entry<String, byte[]> e : ModuleHashTable.sources().entrySet())
                urls.add(url("mib:" + e.getKey(), e.getValue()));
            Problems problems = new Problems("mib:" + String.join(",", names));
            SmiDefaultParser parser = new SmiDefaultParser(problems);
            parser.setFailOnError(false);
            parser.getFileParserPhase().setInputUrls(urls);
            SmiMib mib = parser.parse();
            MessageList.list.addAll(problems.messages);
            for (String name : names)
                addModule(result, mib.findModule(name));
        } catch (IOException | RuntimeException e) {
            throw new ParseException(e.toString());
        }
        return result;
    }

    private static void addModule(NodeList result, SmiModule m) {
        // MODULE-IDENTITY must be a module's first assignment (RFC 2578 section 3); jsmiparser keeps its
        // description on the module.
        boolean identity = m.getModuleIdentity() != null;
        for (SmiSymbol s : m.getSymbols()) {
            int line = line(s.getLocation());
            if (s instanceof SmiTrapType) {
                SmiTrapType t = (SmiTrapType) s;
                ObjectInfo info = new ObjectInfoTrapType(line);
                description(info, line, t.getDescription());
                info.add(new NumericValue(line, t.getSpecificType()));
                result.addNode(new AssignmentObject(line, s.getId(), info));
            } else if (s instanceof SmiOidValue) {
                ObjectInfo info;
                if (s instanceof SmiNotificationType) {
                    info = new ObjectInfoTrapType(line);
                    description(info, line, ((SmiNotificationType) s).getDescription());
                } else {
                    info = new ObjectInfo(line);
                    if (s instanceof SmiObjectType) {
                        SmiObjectType o = (SmiObjectType) s;
                        if (o.getType() != null && o.getType().getId() == null)
                            ranges(info, o.getType()); // a restriction written in the object's own SYNTAX
                        IdToken access = o.getMaxAccessToken() != null ? o.getMaxAccessToken() : o.getAccessToken();
                        if (access != null)
                            info.add(new AccessPart(line(access.getLocation()), access.getId()));
                        description(info, line, o.getDescription());
                    } else if (identity && s.getClass() == SmiOidMacro.class) {
                        description(info, line, m.getModuleIdentity().getDescription());
                    }
                }
                identity = false;
                SmiOidValue v = (SmiOidValue) s;
                if (v.getNode() != null)
                    info.add(new OidValue(line, s.getId(), v.getNode().getOid()));
                result.addNode(new AssignmentObject(line, s.getId(), info));
            } else if (s instanceof SmiType) {
                TypeAssignment type = new TypeAssignment(line, s.getId());
                ranges(type, (SmiType) s);
                if (s instanceof SmiTextualConvention)
                    description(type, line, ((SmiTextualConvention) s).getDescription());
                result.addNode(type);
            }
        }
    }

    private static void ranges(Node into, SmiType type) {
        for (List<SmiRange> ranges : Arrays.asList(type.getRangeConstraints(), type.getSizeConstraints())) {
            if (ranges != null) {
                for (SmiRange r : ranges)
                    into.add(new RestrictionRange(line(r.getLocation()), clamp(r.getMinValue()), clamp(r.getMaxValue())));
            }
        }
    }

    private static long clamp(BigInteger value) {
        return value.max(BigInteger.valueOf(Long.MIN_VALUE)).min(BigInteger.valueOf(Long.MAX_VALUE)).longValue();
    }

    private static void description(Node into, int line, String description) {
        if (description != null)
            into.add(new DescriptionPart(line, new NodeToken('"' + description + '"')));
    }

    private static int line(Location location) {
        return location == null ? 0 : location.getLine();
    }

    /**
     * A URL that serves the given text, so jsmiparser can read sources that are not files.
     */
    private static URL url(String spec, byte[] text) throws IOException {
        return new URL(null, spec, new URLStreamHandler() {
            @Override
            protected URLConnection openConnection(URL u) {
                return new URLConnection(u) {
                    @Override
                    public void connect() {
                    }

                    @Override
                    public InputStream getInputStream() {
                        return new ByteArrayInputStream(text);
                    }
                };
            }
        });
    }

    /**
     * Collects jsmiparser's problems that lie in the given source (or have no known source) as Messages.
     */
    private static class Problems extends AbstractProblemEventHandler {
        private final String source;
        final List<Message> messages = new ArrayList<>();

        Problems(String source) {
            this.source = source;
        }

        @Override
        public void handle(ProblemEvent e) {
            super.handle(e);
            if (e.getSeverity() == ProblemSeverity.OFF)
                return;
            Location at = e.getLocation();
            if (at == null && e.getArguments() != null) {
                for (Object arg : e.getArguments()) {
                    if (arg instanceof Token && ((Token) arg).getLocation() != null) {
                        at = ((Token) arg).getLocation();
                        break;
                    }
                }
            }
            if (at != null && at.getSource() != null && !at.getSource().equals(source))
                return; // a file seen before: its problems were reported when it was parsed
            int level = e.getSeverity() == ProblemSeverity.FATAL ? Message.FATAL
                    : e.getSeverity() == ProblemSeverity.ERROR ? Message.ERROR
                    : e.getSeverity() == ProblemSeverity.WARNING ? Message.WARNING : Message.INFO;
            messages.add(new Message(level, line(at), e.getLocalizedMessage()));
        }
    }
}
