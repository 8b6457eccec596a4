/*
 * Holds the configuration of a logic block: its script, its named inputs (references), enable and
 * schedule settings, execution delay, log level and user tags. As a taggable hierarchy element of
 * type logicBlock it builds system tags partly from the live runtime block that
 * Common.runtimeManager holds under the same id. validate records every problem in a ProcessResult
 * instead of throwing, and setProperties overwrites fields from a map, rebuilding the reference
 * list. JSON export and import are handed to writeContainer and readContainer.
 */
package com.serotonin.m2m2.vo.logic;

import com.serotonin.json.JsonException;
import com.serotonin.json.JsonReader;
import com.serotonin.json.ObjectWriter;
import com.serotonin.json.spi.JsonProperty;
import com.serotonin.json.spi.JsonSerializable;
import com.serotonin.json.type.JsonObject;
import com.serotonin.m2m2.Common;
import com.serotonin.m2m2.db.dao.BaseDao;
import com.serotonin.m2m2.i18n.ProcessResult;
import com.serotonin.m2m2.i18n.TranslatableMessage;
import com.serotonin.m2m2.rt.logic.LogicBlockRT;
import com.serotonin.m2m2.rt.script.ScriptError;
import com.serotonin.m2m2.rt.script.ScriptUtils;
import com.serotonin.m2m2.util.MapWrap;
import com.serotonin.m2m2.util.VarNames;
import com.serotonin.m2m2.vo.User;
import com.serotonin.m2m2.vo.dataSource.EntityVO;
import com.serotonin.m2m2.vo.hierarchy.HierarchyElement;
import com.serotonin.m2m2.vo.hierarchy.PathRenderer;
import com.serotonin.m2m2.vo.tag.EntityType;
import com.serotonin.m2m2.vo.tag.TagUtils;
import com.serotonin.m2m2.vo.tag.Taggable;
import com.serotonin.timer.CronTimerTrigger;
import com.serotonin.validation.StringValidation;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.haystack.HDict;
import org.haystack.HDictBuilder;

public class LogicBlockVO extends EntityVO implements Taggable, HierarchyElement, JsonSerializable {
    private static final long serialVersionUID = 1L;

    /**
     * -1 marks a block that has no stored id yet; isNew relies on this value.
     */
    private int id = -1;

    /**
     * Written on export but not read back from JSON properties, so an import does not set xid
     * through this annotation.
     */
    @JsonProperty(read = false)
    private String xid;

    @JsonProperty
    private String name;

    @JsonProperty
    private String script = "";

    @JsonProperty
    private boolean enabled;

    @JsonProperty
    private boolean scheduled;

    @JsonProperty
    private String cronPattern;

    @JsonProperty
    private int executionDelaySeconds;

    @JsonProperty
    private LogLevel logLevel = LogLevel.none;

    @JsonProperty
    private String userTagsZinc;

    @JsonProperty
    private List<LogicBlockReference> references = new ArrayList<>();

    public LogicBlockVO() {
    }

    public boolean isNew() {
        return id == -1;
    }

    @Override
    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    @Override
    public String getXid() {
        return xid;
    }

    public void setXid(String xid) {
        this.xid = xid;
    }

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getScript() {
        return script;
    }

    public void setScript(String script) {
        this.script = script;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isScheduled() {
        return scheduled;
    }

    public void setScheduled(boolean scheduled) {
        this.scheduled = scheduled;
    }

    public String getCronPattern() {
        return cronPattern;
    }

    public void setCronPattern(String cronPattern) {
        this.cronPattern = cronPattern;
    }

    public int getExecutionDelaySeconds() {
        return executionDelaySeconds;
    }

    public void setExecutionDelaySeconds(int executionDelaySeconds) {
        this.executionDelaySeconds = executionDelaySeconds;
    }

    public LogLevel getLogLevel() {
        return logLevel;
    }

    public void setLogLevel(LogLevel logLevel) {
        this.logLevel = logLevel;
    }

    public String getUserTagsZinc() {
        return userTagsZinc;
    }

    public void setUserTagsZinc(String userTagsZinc) {
        this.userTagsZinc = userTagsZinc;
    }

    public List<LogicBlockReference> getReferences() {
        return references;
    }

    public void setReferences(List<LogicBlockReference> references) {
        this.references = references;
    }

    public String getLogPath() {
        // The path comes from both the name and the id, so renaming the block changes the log path
        // returned.
        return LogicBlockRT.getLogFile(getName(), getId()).getPath();
    }

    @Override
    public HierarchyElement.ElementType getElementType() {
        return HierarchyElement.ElementType.logicBlock;
    }

    @Override
    public EntityType entityType() {
        return EntityType.logicBlock;
    }

    @Override
    public void saveUserTags(HDict set) {
        BaseDao.logicBlockDao.saveUserTags(this, set);
    }

    @Override
    public void addSystemTags(HDictBuilder builder) {
        builder.add("dis", name);
        builder.add("cur");
        // The path tag is the block's hierarchy path rendered with slash separators.
        builder.add("path", PathRenderer.SLASH.render(pathTo()));
        TagUtils.addParentRef(this, builder);
        // A block with no runtime instance is tagged as disabled, the same as STOPPED and
        // STOPPING; FAULT gives "fault" and every other run status gives "ok".
        LogicBlockRT rt = Common.runtimeManager.getLogicBlock(id);
        if (rt == null) {
            builder.add("curStatus", "disabled");
        } else {
            switch (rt.getRunStatus()) {
                case FAULT:
                    builder.add("curStatus", "fault");
                    break;
                case STOPPED:
                case STOPPING:
                    builder.add("curStatus", "disabled");
                    break;
                default:
                    builder.add("curStatus", "ok");
            }
            // add tag outputs
            rt.addTagOuputs(builder);
            // The fault marker is added apart from curStatus, so a running block can carry
            // curStatus "ok" together with the fault tag.
            if (rt.hasFaults()) {
                builder.add("fault");
            }
        }
    }

    @Override
    public void addUserTags(HDictBuilder builder) {
        TagUtils.addZincTags(builder, userTagsZinc);
    }

    @Override
    public boolean permission(User user) {
        // Grants every user permission.
        return true;
    }

    /**
     * Each check adds its own messages and carries on, so one call reports problems in name,
     * script, references, cron pattern, delay and log level together.
     */
    public void validate(ProcessResult result) {
        if (StringUtils.isBlank(name))
            result.addContextualMessage("name", "validate.required");
        else if (StringValidation.isLengthGreaterThan(name, 255))
            result.addContextualMessage("name", "validate.nameTooLong");

        // Compile the script.
        try {
            ScriptUtils.compile(script);
        }
        catch (ScriptError e) {
            // A column number of -1 means the error has no column, so the message form without a
            // column is used.
            if (e.getColumnNumber() == -1)
                result.addContextualMessage("script", "logic.rhinoException", e.getMessage(), e.getLineNumber());
            else
                result.addContextualMessage("script", "logic.rhinoExceptionCol", e.getMessage(), e.getLineNumber(),
                        e.getColumnNumber());
        }
        catch (RuntimeException e) {
            // Any other runtime exception from compiling is reported under the script field with
            // its own message.
            result.addContextualMessage("script", "common.default", e.getMessage());
        }

        // Check that var names are acceptable and unique.
        Set<String> varNameSpace = new HashSet<String>();
        for (LogicBlockReference ref : references) {
            String varName = ref.getVarName();
            if (StringUtils.isBlank(varName)) {
                result.addContextualMessage("references", "validate.allVarNames");
                break;
            } else if (!VarNames.validateVarName(varName)) {
                result.addContextualMessage("references", "validate.invalidVarName", varName);
                break;
            } else if (varNameSpace.contains(varName)) {
                result.addContextualMessage("references", "validate.duplicateVarName", varName);
                break;
            } else
                varNameSpace.add(varName);
        }

        // The cron pattern is checked only for scheduled blocks; an unscheduled block may keep any
        // pattern.
        if (scheduled) {
            if (StringUtils.isBlank(cronPattern))
                result.addContextualMessage("cronPattern", "validate.required");
            else {
                try {
                    // The trigger is built only to see whether the pattern parses; any exception
                    // it throws is reported as an invalid cron pattern.
                    new CronTimerTrigger(cronPattern);
                }
                catch (Exception e) {
                    result.addContextualMessage("cronPattern", "validate.invalidCron", cronPattern);
                }
            }
        }

        // Zero is accepted, so only negative delays are rejected.
        if (executionDelaySeconds < 0)
            result.addContextualMessage("executionDelaySeconds", "validate.cannotBeNegative");

        if (logLevel == null)
            result.addContextualMessage("logLevel", "validate.invalidValue");
    }

    /**
     * Sets name, schedule, cron pattern, script, delay, log level and references; enabled, xid and
     * userTagsZinc keep their current values.
     */
    public void setProperties(MapWrap attrs) {
        name = attrs.getString("name");
        scheduled = attrs.getBoolean("scheduled");
        cronPattern = attrs.getString("cronPattern");
        script = attrs.getString("script");
        executionDelaySeconds = attrs.getInt("executionDelaySeconds");
        // Enum valueOf throws when the map's text names no LogLevel constant, so an unknown log
        // level fails here instead of reaching validate.
        logLevel = LogLevel.valueOf(attrs.getString("logLevel"));

        // The reference list is replaced, not appended to, so references missing from the map are
        // dropped.
        references = new ArrayList<LogicBlockReference>();
        for (MapWrap refAttrs : attrs.getListOfMaps("references")) {
            LogicBlockReference ref = new LogicBlockReference();
            ref.setProperties(refAttrs);
            references.add(ref);
        }
    }

    @Override
    public TranslatableMessage getConfigurationDescription() {
        // Returns no configuration description.
        return null;
    }

    @Override
    public void jsonWrite(ObjectWriter writer) throws IOException, JsonException {
        writeContainer(writer);
    }

    @Override
    public void jsonRead(JsonReader reader, JsonObject jsonObject) throws JsonException {
        readContainer(jsonObject);
    }

}
