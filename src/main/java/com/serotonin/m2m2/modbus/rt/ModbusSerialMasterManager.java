/*
 * Shares one open Modbus serial master per port among the users who ask for it, counting users so
 * the port closes only when the last one yields. getMaster checks permission, then either shares
 * the master already on the port or builds and initializes a new ASCII or RTU master and records
 * it with one user. yieldMaster lowers the count. All methods are synchronized on the single
 * instance, so the map and the counts change only under that lock.
 */
package com.serotonin.m2m2.modbus.rt;

import com.serotonin.m2m2.Common;
import com.serotonin.m2m2.db.dao.DataSourceDao;
import com.serotonin.m2m2.i18n.TranslatableMessage;
import com.serotonin.m2m2.modbus.vo.ModbusSerialDataSourceVO;
import com.serotonin.m2m2.vo.User;
import com.serotonin.m2m2.vo.permission.Permissions;
import com.serotonin.modbus4j.ModbusFactory;
import com.serotonin.modbus4j.ModbusMaster;
import com.serotonin.modbus4j.exception.ModbusInitException;
import com.serotonin.modbus4j.serial.SerialMaster;
import com.tallaren.mango.io.serial.SerialPortProxy;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.springframework.security.access.AccessDeniedException;

/**
 * Holds one open Modbus master per serial port. getMaster opens the port or shares the master already on it;
 * each master given out is handed back with yieldMaster, and the last yield closes the port.
 */
public class ModbusSerialMasterManager {
    public static final ModbusSerialMasterManager instance = new ModbusSerialMasterManager();

    /**
     * Keyed by comm port id; a port stays here only while its master has at least one user.
     */
    private final Map<String, Holder> masters = new HashMap<>();

    private static class Holder {
        final ModbusSerialPortConfiguration config;
        /**
         * The user who opened the port; later sharers are not recorded.
         */
        final String username;
        final SerialMaster master;
        /**
         * Counts the callers holding the master; the creator is the first.
         */
        int users = 1;

        Holder(ModbusSerialPortConfiguration config, String username, SerialMaster master) {
            this.config = config;
            this.username = username;
            this.master = master;
        }
    }

    /**
     * The port's master, initialized. A user without data source permission needs the edit permission of the
     * data source whose xid is the owner name. A port already held is shared when its line settings match and
     * the user is the holder or has the holder's access permissions; otherwise it is in conflict.
     *
     * @throws ModbusInitException when the port is in conflict or can't be opened
     * @throws AccessDeniedException when the user may not use the port
     */
    public synchronized SerialMaster getMaster(ModbusSerialPortConfiguration config, User user)
            throws ModbusInitException {
        if (!Permissions.hasDataSourcePermission(user) && !Permissions.hasDataSourcePermission(user,
                DataSourceDao.getInstance().getDataSource(config.getOwnerName())))
            throw new AccessDeniedException("No data source permission for " + config.getOwnerName());

        String port = config.getCommPortId();
        Holder h = masters.get(port);
        if (h != null && !h.master.isInitialized()) {
            // A user destroyed the master instead of yielding it: the port is closed.
            masters.remove(port);
            h = null;
        }
        if (h != null) {
            // Example: a request for a port held at 19200 baud that asks for 9600 fails whatever
            // the user. With equal line settings it succeeds for the holder or for anyone with the
            // holder's access permission. Timeout and retries are not compared, so a sharer gets
            // the first holder's values.
            if (!sameLine(h.config, config) || !(StringUtils.equals(user.getUsername(), h.username)
                    || Permissions.hasPermission(user, h.config.getAccessPermissions())))
                throw new ModbusInitException(new TranslatableMessage("event.serial.portInUse",
                        new TranslatableMessage("event.serial.portOwned"), h.config.getOwnerName())
                        .translate(Common.getTranslations()));
            // Each successful share must be matched by one yield.
            h.users++;
            return h.master;
        }

        ModbusFactory factory = new ModbusFactory();
        // A null parity in the config means none.
        int parity = parity(config).getValue();
        SerialMaster master = config.getEncoding() == ModbusSerialDataSourceVO.EncodingType.ASCII
                ? factory.createAsciiMaster(port, config.getBaudRate(), config.getFlowControlIn(),
                        config.getFlowControlOut(), config.getDataBits(), config.getStopBits(), parity)
                : factory.createRtuMaster(port, config.getBaudRate(), config.getFlowControlIn(),
                        config.getFlowControlOut(), config.getDataBits(), config.getStopBits(), parity);
        master.setTimeout(config.getTimeout());
        master.setRetries(config.getRetries());
        // If init throws, nothing is recorded for the port, so a later call tries to open it
        // again.
        master.init();
        masters.put(port, new Holder(config, user.getUsername(), master));
        return master;
    }

    /**
     * Hands back a master got from getMaster; the last user's yield closes the port.
     */
    public synchronized void yieldMaster(String commPortId) {
        Holder h = masters.get(commPortId);
        // Yielding a port that is not held does nothing; the holder is removed as soon as its
        // count reaches zero.
        if (h != null && --h.users <= 0) {
            masters.remove(commPortId);
            h.master.destroy();
        }
    }

    /**
     * Hands back a master got from getMaster, found by the master itself; does nothing for null or a master this
     * manager doesn't hold.
     */
    public synchronized void yieldMaster(ModbusMaster master) {
        // Masters are matched by identity, not by equals.
        for (Map.Entry<String, Holder> e : masters.entrySet())
            if (e.getValue().master == master) {
                yieldMaster(e.getKey());
                // Returns at once because the call above may have removed the entry, and iterating
                // on would throw ConcurrentModificationException.
                return;
            }
    }

    private static SerialPortProxy.Parity parity(ModbusSerialPortConfiguration c) {
        return c.getParityValue() == null ? SerialPortProxy.Parity.NONE : c.getParityValue();
    }

    private static boolean sameLine(ModbusSerialPortConfiguration a, ModbusSerialPortConfiguration b) {
        // Parity is compared after the null-to-none default, so a null parity and an explicit none
        // count as the same line.
        return a.getBaudRate() == b.getBaudRate() && a.getFlowControlIn() == b.getFlowControlIn()
                && a.getFlowControlOut() == b.getFlowControlOut() && a.getDataBits() == b.getDataBits()
                && a.getStopBits() == b.getStopBits() && parity(a) == parity(b) && a.getEncoding() == b.getEncoding();
    }
}
