/* Stand-in for the maker's com.serotonin.provider.InputStreamEPollProvider: hands out the shared poller of
   input streams that modbus4j's masters read through. The masters here are j2mod's, which read their own
   streams, so the poller is any object (ModbusMaster.setePoll ignores it). */
package com.serotonin.provider;

public interface InputStreamEPollProvider extends Provider {
    Object getInputStreamEPoll();
}
