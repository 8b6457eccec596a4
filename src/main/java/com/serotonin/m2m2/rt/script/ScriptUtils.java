/*
 * Static helpers around Nashorn script engines. newEngine makes an engine, and prepareEngine and
 * executeGlobalScripts fill its global scope. wrapperContext and addToContext bind the run context
 * and the point or schedule wrappers under script names. compile and execute run code and turn
 * every failure into a ScriptError. The run context must be bound before execution so that
 * wrappers read values and set points at the script's run time. coerce then turns whatever the
 * script returned into a DataValue of a point's data type.
 */
package com.serotonin.m2m2.rt.script;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import javax.script.Compilable;
import javax.script.CompiledScript;
import javax.script.ScriptContext;
import javax.script.ScriptEngine;
import javax.script.ScriptException;

import org.openjdk.nashorn.api.scripting.NashornScriptEngineFactory;

import com.serotonin.m2m2.Common;
import com.serotonin.m2m2.DataTypes;
import com.serotonin.m2m2.rt.dataImage.DataPointRT;
import com.serotonin.m2m2.rt.dataImage.types.AlphanumericValue;
import com.serotonin.m2m2.rt.dataImage.types.BinaryValue;
import com.serotonin.m2m2.rt.dataImage.types.DataValue;
import com.serotonin.m2m2.rt.dataImage.types.MultistateValue;
import com.serotonin.m2m2.rt.dataImage.types.NumericValue;
import com.serotonin.m2m2.rt.schedule.ScheduleRT;

/**
 * Runs the scripts of logic blocks and bindings on Nashorn (JavaScript).
 */
public class ScriptUtils {
    /**
     * The engine binding under which wrappers look up the WrapperContext.
     */
    static final String CONTEXT_KEY = "CONTEXT";

    public static ScriptEngine newEngine() {
        return new NashornScriptEngineFactory().getScriptEngine();
    }

    /**
     * Gives scripts the time period constants that set() takes for hold and repeat periods.
     */
    public static void prepareEngine(ScriptEngine engine) {
        engine.put("SECONDS", Common.TimePeriods.SECONDS);
        engine.put("MINUTES", Common.TimePeriods.MINUTES);
        engine.put("HOURS", Common.TimePeriods.HOURS);
        engine.put("DAYS", Common.TimePeriods.DAYS);
        engine.put("WEEKS", Common.TimePeriods.WEEKS);
        engine.put("MONTHS", Common.TimePeriods.MONTHS);
        engine.put("YEARS", Common.TimePeriods.YEARS);
    }

    /**
     * Runs the global scripts, MA_HOME/scripts/*.js in name order, so every script can use what they define.
     */
    public static void executeGlobalScripts(ScriptEngine engine) throws ScriptError {
        // listFiles returns null when the directory is missing or cannot be read, and then no
        // global script runs.
        File[] files = new File(Common.MA_HOME, "scripts").listFiles((dir, name) -> name.endsWith(".js"));
        if (files == null)
            return;
        // Files are ordered by path name, so a.js runs before b.js.
        Arrays.sort(files);
        // The first failing file stops the loop, and the files after it do not run.
        for (File file : files) {
            try {
                engine.eval(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
            } catch (ScriptException e) {
                throw new ScriptError(e);
            } catch (IOException e) {
                // The file name goes into the message because a read error has no script position.
                throw new ScriptError(new ScriptException(file + ": " + e.getMessage()));
            }
        }
    }

    /**
     * Compiles a script on an engine of its own, to check it.
     */
    public static CompiledScript compile(String script) throws ScriptError {
        return compile(newEngine(), script);
    }

    public static CompiledScript compile(ScriptEngine engine, String script) throws ScriptError {
        try {
            return ((Compilable) engine).compile(script);
        } catch (ScriptException e) {
            throw new ScriptError(e);
        }
    }

    /**
     * Compiles a script as the body of a function (it may return), to check it.
     */
    public static CompiledScript compileFunction(String script) throws ScriptError {
        // Wrapping the script in a function lets a bare return compile; the newlines stop a
        // trailing line comment from swallowing the closing brace.
        return compile("function __f() {\n" + script + "\n}");
    }

    public static Object execute(CompiledScript script) throws ScriptError {
        try {
            return script.eval();
        } catch (ScriptException e) {
            throw new ScriptError(e);
        } catch (RuntimeException e) {
            // Runtime failures from inside the script also become a ScriptError, without line or
            // column.
            throw new ScriptError(new ScriptException(e.getMessage()));
        }
    }

    public static void wrapperContext(ScriptEngine engine, WrapperContext context) {
        engine.put(CONTEXT_KEY, context);
    }

    public static void addToContext(ScriptEngine engine, String varName, DataPointRT point, PointValueSetter setter) {
        engine.put(varName, new DataPointWrapper(engine, point, setter));
    }

    public static void addToContext(ScriptEngine engine, String varName, ScheduleRT schedule) {
        engine.put(varName, new ScheduleWrapper(engine, schedule));
    }

    public static void removeFromContext(ScriptEngine engine, String varName) {
        // Removes the name only from the engine scope, which is where put stored it.
        engine.getBindings(ScriptContext.ENGINE_SCOPE).remove(varName);
    }

    /**
     * Turns a script value (a number, boolean, string or wrapper) into a value of the given data type.
     */
    public static DataValue coerce(Object value, int dataTypeId) throws ResultTypeException {
        // A wrapper returned by the script is first unwrapped to its current value.
        if (value instanceof AbstractWrapper)
            value = ((AbstractWrapper) value).getValue();
        // A null result always fails, with null as the value in the message.
        if (value == null)
            throw new ResultTypeException("event.script.convertError", null, DataTypes.getDataTypeMessage(dataTypeId));
        switch (dataTypeId) {
            case DataTypes.BINARY:
                if (value instanceof Boolean)
                    return new BinaryValue((Boolean) value);
                // Any non-zero number is true, so 0.5 gives true and 0 gives false.
                if (value instanceof Number)
                    return new BinaryValue(((Number) value).doubleValue() != 0);
                break;
            case DataTypes.MULTISTATE:
                // intValue truncates, so 2.7 becomes state 2.
                if (value instanceof Number)
                    return new MultistateValue(((Number) value).intValue());
                break;
            case DataTypes.NUMERIC:
                if (value instanceof Number)
                    return new NumericValue(((Number) value).doubleValue());
                if (value instanceof Boolean)
                    return new NumericValue((Boolean) value ? 1 : 0);
                break;
            case DataTypes.ALPHANUMERIC:
                // Any non-null value is accepted here, through its toString.
                return new AlphanumericValue(value.toString());
            default:
        }
        // Reached by any combination without a case, such as a string for a binary or numeric
        // point.
        throw new ResultTypeException("event.script.convertError", value, DataTypes.getDataTypeMessage(dataTypeId));
    }
}
