/*
 * Saves a Modbus publisher configuration edited through the web interface. It takes the publisher
 * the current user is editing, copies each submitted field onto it, sets port and encapsulation
 * only when it is an IP publisher, and passes it to trySave.
 */
package com.tallaren.modbus.publisher.dwr;

import com.tallaren.modbus.publisher.vo.ModbusIpPublisherVO;
import com.tallaren.modbus.publisher.vo.ModbusPublishedPointVO;
import com.tallaren.modbus.publisher.vo.ModbusPublisherVO;
import com.serotonin.m2m2.Common;
import com.serotonin.m2m2.i18n.ProcessResult;
import com.serotonin.m2m2.web.dwr.PublisherEditDwr;
import com.serotonin.m2m2.web.dwr.util.DwrPermission;

import java.util.List;

public class ModbusPublisherDwr extends PublisherEditDwr{

    /**
     * Only administrators may call this save.
     */
    @DwrPermission(admin=true)
    public ProcessResult savePersistentSender(
            String name,
            String xid,
            boolean enabled,
            List<ModbusPublishedPointVO> points,
            int slaveId,
            int port,
            boolean encapsulated,
            int cacheWarningSize,
            int cacheDiscardSize,
            int publishType,
            boolean sendSnapshot,
            int snapshotSendPeriods,
            int snapshotSendPeriodType,
            boolean logIO,
            float logSize,
            int logCount,
            boolean strictAddressing) {
        // Relies on the session user already holding a publisher under edit; a publisher of
        // another type makes this cast fail with ClassCastException.
        ModbusPublisherVO p = (ModbusPublisherVO) Common.getUser().getEditPublisher();
        p.setName(name);
        p.setXid(xid);
        p.setEnabled(enabled);
        p.setPoints(points);
        p.setSlaveId(slaveId);
        // The cache warning and discard sizes from the form are stored as the queue warning and
        // discard sizes.
        p.setQueueWarningSize(cacheWarningSize);
        p.setQueueDiscardSize(cacheDiscardSize);

        p.setPublishType(publishType);
        p.setSendSnapshot(sendSnapshot);
        p.setSnapshotSendPeriods(snapshotSendPeriods);
        p.setSnapshotSendPeriodType(snapshotSendPeriodType);
        p.setLogIO(logIO);
        p.setLogSize(logSize);
        p.setLogCount(logCount);
        p.setStrictAddressing(strictAddressing);

        // For publishers that are not IP publishers, the port and encapsulated arguments are
        // accepted but ignored.
        if(p instanceof ModbusIpPublisherVO) {
            ((ModbusIpPublisherVO)p).setEncapsulated(encapsulated);
            ((ModbusIpPublisherVO)p).setPort(port);
        }
        // The ProcessResult from trySave goes back to the caller unchanged.
        return trySave(p);

    }

}
