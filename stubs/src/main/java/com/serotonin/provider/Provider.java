/* Stand-in for the maker's com.serotonin.provider.Provider: marker for services registered with Providers. */
package com.serotonin.provider;

public interface Provider {
    // marker
}
