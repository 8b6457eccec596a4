/* Stand-in for the maker's com.serotonin.callback.VoidCallback: told when an asynchronous job is done. */
package com.serotonin.callback;

public interface VoidCallback {
    void done();
}
