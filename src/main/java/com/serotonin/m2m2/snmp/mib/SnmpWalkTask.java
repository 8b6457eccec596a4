/*
 * The lifecycle lives in volatile flags: execute() sets started, and end(), reached from
 * finished(), from a failure in walk() or from cancel(), sets finished. Results are appended by
 * the listener callbacks to a synchronized list, numbered by idAssign, while REST readers take
 * counts or snapshot copies. The session field is guarded by the task's monitor together with
 * closed, so a cancel that races with session creation still gets the session closed.
 */
package com.serotonin.m2m2.snmp.mib;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.snmp4j.PDU;
import org.snmp4j.Snmp;
import org.snmp4j.Target;
import org.snmp4j.mp.MessageProcessingModel;
import org.snmp4j.mp.SnmpConstants;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.smi.VariableBinding;
import org.snmp4j.transport.DefaultUdpTransportMapping;
import org.snmp4j.util.PDUFactory;
import org.snmp4j.util.TreeEvent;
import org.snmp4j.util.TreeListener;
import org.snmp4j.util.TreeUtils;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.serotonin.m2m2.snmp.rt.Version;
import com.serotonin.m2m2.vo.User;
import com.serotonin.m2m2.web.mvc.rest.v2.SnmpSettings;
import com.tallaren.mango.rest.v2.util.MangoRestTemporaryResource;
import com.tallaren.mango.rest.v2.util.MangoRestTemporaryResourceContainer;

/**
 * A walk of an agent from a root OID, as a REST resource that clients poll for its results. execute() opens
 * the session and starts the walk on a thread of its own (snmp4j's TreeUtils, GETNEXT for v1, GETBULK
 * otherwise), whose results come in through next() and finished(). When the walk ends
 * (completed, failed or cancelled) the session is closed and the resource expires some minutes later.
 */
public class SnmpWalkTask extends MangoRestTemporaryResource<SnmpWalkTask> implements TreeListener {
    protected static final Log LOG = LogFactory.getLog(SnmpWalkTask.class);

    @JsonIgnore
    protected final User user;
    @JsonIgnore
    protected final SnmpSettings settings;
    @JsonIgnore
    private final Version version;
    @JsonIgnore
    private final Target<UdpAddress> target;
    @JsonIgnore
    private Snmp snmp;

    /**
     * Written by the callbacks while pollers read it; getResults explains why copying takes its
     * lock.
     */
    protected final List<SnmpMibWalkInformation> walkResults = Collections.synchronizedList(new ArrayList<>());
    protected final AtomicInteger idAssign = new AtomicInteger();
    protected volatile boolean started;
    protected volatile boolean finished;
    protected volatile boolean cancelled;
    protected volatile String error;
    /**
     * Guarded by the task's monitor, like snmp; once true, any session is or will be closed.
     */
    private boolean closed;

    /**
     * @param settings validated settings
     * @throws IOException if the host is unknown
     */
    public SnmpWalkTask(String resourceId, User user, SnmpSettings settings,
            MangoRestTemporaryResourceContainer<SnmpWalkTask> container) throws IOException {
        super(resourceId, container);
        this.user = user;
        this.settings = settings;
        this.version = settings.createSnmpVersion();
        this.target = version.getTarget(settings.getHost(), settings.getPort(), settings.getRetries(),
                settings.getTimeout());
    }

    /**
     * Starts the walk in the background; a task runs once.
     */
    public void execute() {
        // The check and the set are one step under the monitor, so concurrent calls start one
        // thread; a task cancelled before starting is already finished and never runs.
        synchronized (this) {
            if (started || finished)
                return;
            started = true;
        }
        Thread thread = new Thread(this::walk, "SNMP walk " + resourceId);
        // A daemon thread does not keep the JVM from exiting.
        thread.setDaemon(true);
        thread.start();
    }

    private void walk() {
        try {
            Snmp snmp = new Snmp(new DefaultUdpTransportMapping());
            // If closeSnmp already ran it found no session, so the new one is closed here;
            // otherwise it is published under the same lock closeSnmp reads it with.
            synchronized (this) {
                if (closed) {
                    snmp.close();
                    return;
                }
                this.snmp = snmp;
            }
            // An unknown protocol code throws IllegalArgumentException here, which the catch below
            // records as the error.
            version.addUser(snmp);
            snmp.listen();
            TreeUtils treeUtils = new TreeUtils(snmp, new PDUFactory() {
                @Override
                public PDU createPDU(Target<?> target) {
                    PDU pdu = version.createPDU();
                    // v1 has no GETBULK, so v1 walks step with GETNEXT.
                    pdu.setType(version.getVersion() == SnmpConstants.version1 ? PDU.GETNEXT : PDU.GETBULK);
                    return pdu;
                }

                @Override
                public PDU createPDU(MessageProcessingModel messageProcessingModel) {
                    // Delegates with a null target; the other overload does not read its target.
                    return createPDU((Target<?>) null);
                }
            });
            // The OID text is trimmed first; the user object is null, as results reach this task
            // through its TreeListener methods.
            treeUtils.walk(target, new OID[] { new OID(settings.getOid().trim()) }, null, this);
        } catch (Exception e) {
            LOG.warn("SNMP walk " + resourceId + " failed", e);
            // The class name is kept because getMessage() can be null; end() then makes the status
            // ERROR.
            error = e.getClass().getName() + ' ' + e.getMessage();
            end();
        }
    }

    @Override
    public boolean next(TreeEvent event) {
        addResults(event);
        // Returning false tells TreeUtils to stop, so a cancel halts the walk at the next batch.
        return !cancelled;
    }

    @Override
    public void finished(TreeEvent event) {
        try {
            addResults(event);
            // The final event's bindings are kept even on error; an error after a cancel is not
            // recorded, so the status stays CANCELLED.
            if (event.isError() && !cancelled)
                error = event.getErrorMessage();
        } finally {
            // In finally, so a failure while adding results still finishes the task and closes the
            // session.
            end();
        }
    }

    private void addResults(TreeEvent event) {
        VariableBinding[] vbs = event.getVariableBindings();
        // An event may carry no bindings at all; null entries in the array are skipped too.
        if (vbs == null)
            return;
        for (VariableBinding vb : vbs) {
            if (vb != null)
                walkResults.add(new SnmpMibWalkInformation(idAssign.incrementAndGet(), vb.getOid().toString(),
                        vb.getVariable().getSyntaxString(), vb.getVariable().toString(), null));
        }
    }

    /**
     * Stops a running walk: no more results are taken, the session closes and the task is finished. A finished
     * walk keeps its status and results.
     */
    public void cancel() {
        // A walk that has already ended keeps FINISHED or ERROR instead of turning into CANCELLED.
        if (finished)
            return;
        cancelled = true;
        end();
    }

    private void end() {
        // end() can run twice, e.g. a cancel followed by the walk's own finished event; closeSnmp
        // ignores the second call, while scheduleExpiration is called again.
        finished = true;
        scheduleExpiration();
        closeSnmp();
    }

    /**
     * Closes the session; a second call does nothing.
     */
    protected void closeSnmp() {
        Snmp snmp;
        synchronized (this) {
            if (closed)
                return;
            // Set even when no session exists yet, which tells walk() to close the session it is
            // about to create.
            closed = true;
            snmp = this.snmp;
        }
        if (snmp == null)
            return;
        try {
            // Done outside the lock, so a slow close does not hold up walk() or other callers.
            snmp.close();
        } catch (IOException e) {
            LOG.warn("Closing the SNMP session of walk " + resourceId + " failed", e);
        }
    }

    /**
     * @return true for the user who started the walk and for admins
     */
    public boolean hasPermission(User user) {
        // A null user is refused; others are matched by username, not by object identity.
        return user != null && (user.isAdmin() || Objects.equals(user.getUsername(), this.user.getUsername()));
    }

    /**
     * @return CREATED (not started), RUNNING, CANCELLED, ERROR or FINISHED
     */
    public String getStatus() {
        // Order matters: cancelled wins over finished and error, e.g. a cancel before execute()
        // gives CANCELLED without ever being RUNNING.
        if (cancelled)
            return "CANCELLED";
        if (finished)
            return error == null ? "FINISHED" : "ERROR";
        return started ? "RUNNING" : "CREATED";
    }

    @Override
    public boolean isFinished() {
        return finished;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public String getError() {
        return error;
    }

    /**
     * @return how many variables the walk has found so far
     */
    public int getCount() {
        return walkResults.size();
    }

    public List<SnmpMibWalkInformation> getResults() {
        // Copying iterates the list, which needs the list's own lock against concurrent adds; the
        // caller gets a separate snapshot.
        synchronized (walkResults) {
            return new ArrayList<>(walkResults);
        }
    }
}
