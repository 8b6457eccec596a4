/*
 * Declares the Modbus IP publisher type to the platform: its type name, description key, edit
 * page, DWR class, and the VO and REST model classes for publishers and their points. postDatabase
 * calls upgrade only when its upgrade flag is true, so a fresh install does not touch stored
 * events. The upgrade rewrites typeRef2 on stored publisher events whose message begins with one
 * of this publisher's message keys, moving 0 to 6, 1 to 7 and 2 to 8.
 */
package com.tallaren.modbus.publisher;

import com.tallaren.modbus.publisher.dwr.ModbusPublisherDwr;
import com.tallaren.modbus.publisher.vo.ModbusIpPublisherModel;
import com.tallaren.modbus.publisher.vo.ModbusIpPublisherVO;
import com.tallaren.modbus.publisher.vo.ModbusPublishedPointModel;
import com.serotonin.m2m2.Common;
import com.serotonin.m2m2.module.PublisherDefinition;
import com.serotonin.m2m2.vo.publish.PublishedPointVO;
import com.serotonin.m2m2.vo.publish.PublisherVO;
import com.serotonin.m2m2.web.mvc.rest.v1.model.publisher.AbstractPublishedPointModel;
import com.serotonin.m2m2.web.mvc.rest.v1.model.publisher.AbstractPublisherModel;

import java.io.IOException;
import java.io.OutputStream;

public class ModbusIpPublisherDefinition extends PublisherDefinition {
    /**
     * Returned by getPublisherTypeName; being public and static, other code can compare against it
     * without an instance.
     */
    public static final String typeName = "MODBUS_IP";
    
    @Override
    public String getPublisherTypeName() {
        return typeName;
    }

    @Override
    public String getDescriptionKey() {
        return "modbus.ip.publisher.description";
    }

    @Override
    protected PublisherVO<? extends PublishedPointVO> createPublisherVO() {
        // Each call returns a new VO, so callers never share one instance.
        return new ModbusIpPublisherVO();
    }

    @Override
    public String getEditPagePath() {
        return "web/editModbusIpPublisher.jsp";
    }

    @Override
    public Class<?> getDwrClass() {
        return ModbusPublisherDwr.class;
    }

    @Override
    public Class<? extends AbstractPublisherModel<?, ?>> getPublisherModelClass() {
        return ModbusIpPublisherModel.class;
    }

    @Override
    public Class<? extends AbstractPublishedPointModel<?>> getPublishedPointModelClass() {
        return ModbusPublishedPointModel.class;
    }

    @Override
    public void postDatabase(boolean install, boolean upgrade) {
        // With install true and upgrade false, the event rewrite is skipped.
        if (upgrade)
            upgrade();
    }

    public void upgrade() {
        try {
            // Each statement also filters on the old typeRef2 value, so a second run finds no
            // matching rows; for example, a row moved from 0 to 6 no longer matches typeref2=0.
            Common.databaseProxy.runScript(new String[] {
                    "UPDATE events SET typeRef2=6 WHERE typeName='PUBLISHER' AND typeref2=0 AND message LIKE 'modbus.ip.publisher.event.portInUse%';",
                    "UPDATE events SET typeRef2=7 WHERE typeName='PUBLISHER' AND typeref2=1 AND message LIKE 'modbus.ip.publisher.event.initError%';",
                    "UPDATE events SET typeRef2=8 WHERE typeName='PUBLISHER' AND typeref2=2 AND message LIKE 'modbus.ip.publisher.event.encapsulationMismatch%';"
                    }, new OutputStream() {
                        @Override
                        public void write(int b) throws IOException {
                            // Discard script output
                        }
                    });
        }
        catch (Exception e) { /* Ignore */ }
    }
}
