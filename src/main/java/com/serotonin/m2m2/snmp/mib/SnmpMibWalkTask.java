/*
 * Runs the parent SNMP walk, but first parses the base and user MIBs so that each walked variable
 * can carry the matching MIB symbol record. execute builds a fresh tree and visitor, resolves all
 * OIDs, and only then calls super.execute. next and finished turn each non-null variable binding
 * into an SnmpMibWalkInformation with an id from idAssign and the record found by OID. A MIB
 * failure ends the task with an error and no walk.
 */
package com.serotonin.m2m2.snmp.mib;

import com.tallaren.mango.rest.v2.util.MangoRestTemporaryResourceContainer;
import com.mod_snmp.smiparser.syntaxtree.NodeList;
import com.serotonin.m2m2.vo.User;
import com.serotonin.m2m2.web.mvc.rest.v2.SnmpSettings;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.snmp4j.smi.VariableBinding;
import org.snmp4j.util.TreeEvent;

public class SnmpMibWalkTask extends SnmpWalkTask {
    private final File baseMibDir;
    private final List<File> userMibs;
    /**
     * Created in execute; next and finished read it, so it must be set before the walk starts.
     */
    private MangoSmiVisitor visitor;

    public SnmpMibWalkTask(String resourceId, User user, SnmpSettings settings,
            MangoRestTemporaryResourceContainer<SnmpWalkTask> owner,
            File baseMibDir, List<File> files) throws IOException {
        super(resourceId, user, settings, owner);
        this.baseMibDir = baseMibDir;
        this.userMibs = files;
    }

    @Override
    public void execute() {
        MibParser parser = new MibParser(baseMibDir);

        MangoMibTree tree = new MangoMibTree();
        this.visitor = new MangoSmiVisitor(tree);
        try {
            NodeList nl = parser.parseFiles(userMibs, tree);

            visitor.populate(nl);

        } catch (Exception e) {
            // The error text is the exception's class name and message. The task is marked
            // finished and set to expire without any SNMP traffic.
            this.error = e.getClass().getName() + ' ' + e.getMessage();
            this.finished = true;
            scheduleExpiration();
            LOG.error(e.getMessage(), e);
            return;
        } finally {
            parser.reset();
        }

        // Reached only when parsing and OID resolution succeeded.
        super.execute();
    }

    @SuppressWarnings("null")
    @Override
    public boolean next(TreeEvent event) {
        VariableBinding[] varBindings = event.getVariableBindings();
        // An empty event adds nothing; the return value lets the walk continue unless the task was
        // cancelled.
        if (varBindings == null || varBindings.length == 0) {
            // no more
            return !this.cancelled;
        }

        for (VariableBinding varBinding : varBindings) {
            if (varBinding == null) {
                continue;
            }
            @SuppressWarnings("null")
            MangoSnmpMibSymbolInformation info = this.visitor.getInformationByOid(varBinding.getOid().toString());
            this.walkResults.add(new SnmpMibWalkInformation(this.idAssign.incrementAndGet(), varBinding.getOid()
                    .toString(), varBinding.getVariable().getSyntaxString(), varBinding.getVariable().toString(), info));
        }
        return !this.cancelled;
    }

    @SuppressWarnings("null")
    @Override
    public void finished(TreeEvent event) {
        try {
            VariableBinding[] varBindings = event.getVariableBindings();
            // Final bindings are handled the same way as in next.
            if (varBindings == null || varBindings.length == 0) {
                // no more
                return;
            }

            for (VariableBinding varBinding : varBindings) {
                if (varBinding == null) {
                    continue;
                }
                @SuppressWarnings("null")
                MangoSnmpMibSymbolInformation info = this.visitor.getInformationByOid(varBinding.getOid().toString());
                this.walkResults.add(new SnmpMibWalkInformation(this.idAssign.incrementAndGet(), varBinding.getOid()
                        .toString(), varBinding.getVariable().getSyntaxString(), varBinding.getVariable().toString(), info));
            }
        } finally {
            // Runs even when there are no bindings. It records any walk error, marks the task
            // finished, schedules expiration and closes the SNMP session.
            if (event.isError())
                this.error = event.getErrorMessage();
            this.finished = true;
            scheduleExpiration();
            closeSnmp();
        }
    }
}
