/* Stand-in for the Project Haystack Java toolkit (org.haystack): one problem found by HVal.validate(), named by the
   value's field (e.g. "unit", "lat", "tz") and a translation key with its parameters. */
package org.haystack;

public class ValidationMessage {
    private final String contextKey;
    private final String messageKey;
    private final Object[] messageParams;

    public ValidationMessage(String contextKey, String messageKey, Object... messageParams) {
        this.contextKey = contextKey;
        this.messageKey = messageKey;
        this.messageParams = messageParams;
    }

    public String getContextKey() {
        return contextKey;
    }

    public String getMessageKey() {
        return messageKey;
    }

    public Object[] getMessageParams() {
        return messageParams;
    }

    @Override
    public String toString() {
        return contextKey + ": " + messageKey;
    }
}
