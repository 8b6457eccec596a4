/*
 * Lets every registered module run its own step-35 changes, passing "mid" and the shared JDBC
 * template.
 */
package com.serotonin.m2m2.db.upgrade;

import com.serotonin.m2m2.module.Module;
import com.serotonin.m2m2.module.ModuleRegistry;

public class Upgrade35 extends DBUpgrade {
    @Override
    public void upgrade() throws Exception {
        for(Module module : ModuleRegistry.getModules()) {
            module.dbUpgrade(35, "mid", ejt);
        }
    }
}
