/*
 * GET request whose final URI is built from a base URI and a parameter map, both supplied by the
 * subclass, with the parameters encoded as a UTF-8 query string.
 */
package com.dorbetor.megafleet.mfhttp;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;

public abstract class MFHttpGet extends MFHttpBaseRequest {

    @Override
    public final HttpMethod getHttpMethod() {
        return HttpMethod.Get;
    }

    @Override
    public final String getUri() {
        return getUriWithQueryString(getUriWithoutParameters(), getParameters());
    }


    private String getUriWithQueryString(String uri, Map<String, String> parameters) {
        if (parameters != null && parameters.size() > 0) {

            //encode query parameters to String
            List<BasicNameValuePair> parametersList = new LinkedList<BasicNameValuePair>();

            for (Map.Entry<String, String> entry : parameters.entrySet()) {
                parametersList.add(new BasicNameValuePair(entry.getKey(), entry.getValue()));
            }

            String paramString = URLEncodedUtils.format(parametersList, "utf-8");

            //add query parameters to uri
            uri += ("?" + paramString);

        }

        return uri;
    }

    public abstract String getUriWithoutParameters();

    public abstract Map<String, String> getParameters();
}
