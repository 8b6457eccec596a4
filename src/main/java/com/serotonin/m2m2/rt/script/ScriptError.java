/*
 * Wraps a ScriptException as a translatable exception that carries its line and column.
 */
package com.serotonin.m2m2.rt.script;

import javax.script.ScriptException;

import com.serotonin.m2m2.i18n.TranslatableException;
import com.serotonin.m2m2.i18n.TranslatableMessage;

/**
 * A script that doesn't compile or fails when it runs, with where it failed.
 */
public class ScriptError extends TranslatableException {
    private static final long serialVersionUID = 1L;

    private final int lineNumber;
    private final int columnNumber;

    public ScriptError(ScriptException e) {
        // The column key is used only when the engine gave a column; -1 means none, as for
        // exceptions built from a message alone.
        super(e.getColumnNumber() == -1
                ? new TranslatableMessage("logic.rhinoException", e.getMessage(), e.getLineNumber())
                : new TranslatableMessage("logic.rhinoExceptionCol", e.getMessage(), e.getLineNumber(),
                        e.getColumnNumber()), e);
        lineNumber = e.getLineNumber();
        columnNumber = e.getColumnNumber();
    }

    @Override
    public String getMessage() {
        // Returns the cause's own text.
        return getCause().getMessage();
    }

    public int getLineNumber() {
        return lineNumber;
    }

    public int getColumnNumber() {
        return columnNumber;
    }
}
