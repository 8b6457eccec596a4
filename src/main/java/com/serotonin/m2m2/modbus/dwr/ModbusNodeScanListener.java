/*
 * Tries each Modbus node id on one master from a daemon thread that the constructor starts, while
 * other threads poll its message, progress, found nodes and finished flag. Every field the thread
 * reads is set before it starts. The shared state is volatile or a CopyOnWriteArrayList, so
 * readers see the scan's updates as it goes. When the scan ends, the finally block frees the
 * master if this object owns it, runs the end hook, and only then reports finished.
 */
package com.serotonin.m2m2.modbus.dwr;

import com.serotonin.m2m2.i18n.TranslatableMessage;
import com.serotonin.m2m2.i18n.Translations;
import com.serotonin.modbus4j.ModbusMaster;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Scans node ids 1..247 on a Modbus master in a background thread, started at construction: a node is found
 * when the master's testSlaveNode says it answers. The state can be read while the scan runs.
 */
public class ModbusNodeScanListener implements Runnable {
    private static final int MAX_NODE = 247;

    private final Translations translations;
    private final ModbusMaster master;
    private final boolean ownsMaster;
    private final Runnable whenEnded;
    /**
     * Copy-on-write lets getNodesFound copy the list while the scan thread adds to it.
     */
    private final List<Integer> nodesFound = new CopyOnWriteArrayList<>();
    private volatile String message;
    private volatile int progress;
    private volatile boolean finished;
    private volatile boolean cancelled;

    /**
     * @param ownsMaster true when the scan initializes the master and destroys it when done
     */
    public ModbusNodeScanListener(Translations translations, ModbusMaster master, boolean ownsMaster) {
        this(translations, master, ownsMaster, null);
    }

    /**
     * @param whenEnded run once when the scan ends, before it reports finished; may be null
     */
    protected ModbusNodeScanListener(Translations translations, ModbusMaster master, boolean ownsMaster,
            Runnable whenEnded) {
        this.translations = translations;
        this.master = master;
        this.ownsMaster = ownsMaster;
        this.whenEnded = whenEnded;
        // Set before the thread starts, so the first poll already has text.
        this.message = translate("dsEdit.modbus.scanner.starting");
        Thread thread = new Thread(this, "Modbus node scan");
        thread.setDaemon(true);
        thread.start();
    }

    @Override
    public void run() {
        try {
            if (ownsMaster)
                master.init();
            // cancelled is checked only between nodes, so the node being tried finishes first.
            for (int node = 1; node <= MAX_NODE && !cancelled; node++) {
                message = translate("dsEdit.modbus.scanner.scanning", node);
                if (master.testSlaveNode(node))
                    nodesFound.add(node);
                // Integer percent of nodes tried: node 100 gives 10000 / 247 = 40, and node 247
                // gives 100.
                progress = node * 100 / MAX_NODE;
            }
            message = translate(cancelled ? "dsEdit.modbus.scanner.cancelled" : "dsEdit.modbus.scanner.complete",
                    nodesFound.size());
        } catch (Exception e) {
            // An init or test failure ends the scan early; nodes found before it stay in the list.
            message = translate("dsEdit.modbus.scanner.startError", e.getMessage());
        } finally {
            // Runs even when init failed, so an owned master is destroyed either way. whenEnded
            // runs before finished is set, so a caller that sees finished knows the hook has
            // already run.
            if (ownsMaster)
                master.destroy();
            if (whenEnded != null)
                whenEnded.run();
            finished = true;
        }
    }

    private String translate(String key, Object... args) {
        return new TranslatableMessage(key, args).translate(translations);
    }

    public List<Integer> getNodesFound() {
        // Returns a copy, so callers can keep it without seeing later additions.
        return new ArrayList<>(nodesFound);
    }

    public String getMessage() {
        return message;
    }

    /**
     * @return 0..100
     */
    public int getProgress() {
        return progress;
    }

    public boolean isFinished() {
        return finished;
    }

    /**
     * Stops the scan after the node being tried.
     */
    public void cancel() {
        cancelled = true;
    }
}
