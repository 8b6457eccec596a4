package com.serotonin.m2m2.vo.dataSource;

import com.serotonin.NotImplementedException;
import com.serotonin.json.JsonException;
import com.serotonin.json.ObjectWriter;
import com.serotonin.json.spi.JsonEntity;
import com.serotonin.json.type.JsonObject;
import com.serotonin.m2m2.DataTypes;
import com.serotonin.m2m2.i18n.ProcessResult;
import com.serotonin.m2m2.i18n.TranslatableMessage;
import com.serotonin.m2m2.i18n.Translations;
import com.serotonin.m2m2.rt.dataSource.LocatorRT;
import com.serotonin.m2m2.util.ChangeComparableObject;
import com.serotonin.m2m2.util.MapWrap;
import com.serotonin.m2m2.vo.DataPointVO;
import com.serotonin.m2m2.vo.EmportUtils;
import com.serotonin.m2m2.vo.User;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.haystack.HDictBuilder;

@JsonEntity
public abstract class PointLocatorVO extends EntityVO implements ChangeComparableObject {
    private static final long serialVersionUID = -1;
    /**
     * Version 2 streams carry deleted properties after the version int.
     */
    private static final int version = 2;

    public TranslatableMessage getDataTypeMessage() {
        return DataTypes.getDataTypeMessage(getDataTypeId());
    }

    /**
     * @param translations
     * @param key
     * @param params
     * @return the translated message
     */
    protected String getMessage(Translations translations, String key, Object... params) {
        // The message is built and translated at once with the given translations. No
        // TranslatableMessage is kept.
        return new TranslatableMessage(key, params).translate(translations);
    }

    //
    // /
    // / Serialization
    // /
    //
    private void writeObject(ObjectOutputStream out) throws IOException {
        // The version is written first, because readObject decides from it what follows.
        out.writeInt(version);
        writeDeletedProperties(out);
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        // Only version 2 reads deleted properties. Any other version leaves them unset.
        int ver = in.readInt();

        //Switch on the version of the class so we can support different versions as we change it
        if (ver == 2)
            readDeletedProperties(in);
    }

    //
    // /
    // / JSON serialization support
    // /
    //
    protected void writeDataType(ObjectWriter writer) throws IOException, JsonException {
        EmportUtils.writeDataType(writer, getDataTypeId());
    }
    
    protected Integer readDataType(JsonObject json, int... excludeIds) throws JsonException {
        return EmportUtils.readDataType(json, excludeIds);
    }

    //
    // /
    // / API
    // /
    //
    public DataPointSaveHandler getDataPointSaveHandler() {
        // Null means the locator has no save handler unless a subclass overrides this.
        return null;
    }
    


    /**
     * By default the data point is ignored and only the locator's own configuration is validated.
     */
    public void validate(ProcessResult response, DataPointVO dpvo) {
        validate(response);
    }

    public void addEditContext(ProcessResult result, DataPointVO vo, User user) {
        //Override to add custom edit context to the result before displaying to the page
    }

    /**
     * Validate the configuration of the locator
     * @param response
     */
    abstract public void validate(ProcessResult response);

    /**
     * @return data type, one of {@link DataTypes} constants.
     */
    abstract public int getDataTypeId();

    /**
     * @return true if local read/write is supported
     */
    abstract public boolean isSettable();

    /**
     * @return true if remote schedule is supported
     */
    public boolean isRemoteSchedule() {
        return false;
    }

    /**
     * Throws unless overridden. This fits the default isRemoteSchedule, which reports no remote
     * schedule support.
     */
    public void setMasterScheduleId(int scheduleId) {
        throw new NotImplementedException();
    }

    public int getMasterScheduleId() {
        return 0;
    }

    /**
     * @return a new locator runtime
     */
    abstract public LocatorRT createRuntime();

    /**
     * Adds no system tags by default.
     */
    public void addSystemTags(HDictBuilder builder, LocatorRT rt) {
    }

    /**
     * Set the VO properties from the named values.
     * @param values
     */
    abstract public void setProperties(MapWrap values);

}
