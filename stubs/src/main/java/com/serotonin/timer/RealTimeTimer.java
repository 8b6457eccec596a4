/* Stand-in for the maker's real-time timer: an AbstractTimer on the system clock. */
package com.serotonin.timer;

public class RealTimeTimer extends AbstractTimer {
}
