/*
 * Calls dbUpgrade on each registered module with version 29, the string "mid" and ejt, so modules
 * can change their own tables.
 */
package com.serotonin.m2m2.db.upgrade;

import com.serotonin.m2m2.module.Module;
import com.serotonin.m2m2.module.ModuleRegistry;

public class Upgrade29 extends DBUpgrade {

    @Override
    public void upgrade() throws Exception {
        for (Module module : ModuleRegistry.getModules()) {
            module.dbUpgrade(29, "mid", ejt);
        }
    }
}
