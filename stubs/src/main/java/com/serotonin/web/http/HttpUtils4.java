/* Stand-in for the maker's com.serotonin.web.http.HttpUtils4: reads an Apache HttpClient 4 response body as text. */
package com.serotonin.web.http;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;

public class HttpUtils4 {
    /**
     * @param timeoutSeconds kept for the callers; the client's own timeouts apply
     */
    public static String readResponseBody(HttpResponse response, int timeoutSeconds) throws IOException {
        return response.getEntity() == null ? "" : EntityUtils.toString(response.getEntity());
    }
}
