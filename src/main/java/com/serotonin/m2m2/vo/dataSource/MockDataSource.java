/*
 * DataSourceVO subclass whose overrides return null or do nothing. It gives a concrete data source
 * type that needs no runtime, devices, configuration description or property-change messages.
 */
package com.serotonin.m2m2.vo.dataSource;

import com.serotonin.m2m2.i18n.TranslatableMessage;
import com.serotonin.m2m2.rt.dataSource.DataSourceRT;

import java.util.List;

public class MockDataSource extends DataSourceVO<MockDataSource> {

    private static final long serialVersionUID = 1;

    @Override
    public TranslatableMessage getConfigurationDescription() {
        return null;
    }

    @Override
    protected DeviceVO createDeviceImpl() {
        return null;
    }

    @Override
    public DataSourceRT createDataSourceRT() {
        return null;
    }

    @Override
    protected void addPropertiesImpl(List<TranslatableMessage> list) {
    }

    @Override
    protected void addPropertyChangesImpl(List<TranslatableMessage> list, MockDataSource from) {
    }

}
