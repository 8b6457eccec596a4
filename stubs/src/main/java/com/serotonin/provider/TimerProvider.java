/* Stand-in for the maker's com.serotonin.provider.TimerProvider: hands out the program's timer. */
package com.serotonin.provider;

import com.serotonin.timer.AbstractTimer;

public interface TimerProvider extends Provider {
    AbstractTimer getTimer();
}
