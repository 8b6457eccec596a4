package com.serotonin.m2m2.vo.dataSource;

import com.serotonin.m2m2.i18n.ProcessResult;
import com.serotonin.m2m2.rt.dataSource.AutoDiscoveryRT;
import com.serotonin.m2m2.util.MapWrap;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * @see AutoDiscoveryRT
 */
abstract public class AutoDiscoveryVO implements Serializable {

	private boolean enabled;

    private static final long serialVersionUID = -1;
    private static final int version = 1;

    public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	/**
	 * Creates VO specific RT.
	 * 
	 * @param dataSourceId
	 */
	abstract public AutoDiscoveryRT createRT(int dataSourceId);
	
	public void validate(ProcessResult response) {
	}

	public void setProperties(MapWrap m) {
        enabled = m.getBoolean("enabled");
    }

    /**
     * The stream holds a version int and then the enabled flag. readObject must read them back in
     * the same order.
     */
    private void writeObject(ObjectOutputStream out) throws IOException {
        out.writeInt(version);
        out.writeBoolean(enabled);
    }

    private void readObject(ObjectInputStream in) throws IOException {
        int ver = in.readInt();

        //Switch on the version of the class so we can support different versions as we change it
        if (ver == 1) {
            // Any version other than 1 reads nothing further and leaves enabled false.
            enabled = in.readBoolean();
        }
       
    }

}
