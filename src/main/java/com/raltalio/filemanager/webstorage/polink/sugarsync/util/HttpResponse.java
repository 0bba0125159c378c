/*
 * Holds the outcome of one HTTP call: the status code, the body text, the commons-httpclient
 * headers and, only when built with the four-argument constructor, an input stream. It also looks
 * up a single header by name, ignoring case.
 */
package com.raltalio.filemanager.webstorage.polink.sugarsync.util;

import java.io.InputStream;

import org.apache.commons.httpclient.Header;

public class HttpResponse {

    private Integer httpStatusCode;

    private String responseBody;

    private Header[] headers;

    private InputStream in;

    /**
     * Leaves the stream unset, so getInputStream returns null for responses built this way.
     */
    public HttpResponse(Integer httpStatusCode, String responseBody, Header[] headers){
        this.httpStatusCode = httpStatusCode;
        this.responseBody = responseBody;
        this.headers = headers;
    }

    public HttpResponse(Integer httpStatusCode, String responseBody, Header[] headers, InputStream in){
        this.httpStatusCode = httpStatusCode;
        this.responseBody = responseBody;
        this.headers = headers;
        this.in = in;
    }

    /**
     * @return the httpStatusCode
     */
    public Integer getHttpStatusCode() {
        return httpStatusCode;
    }

    /**
     * @return the responseBody
     */
    public String getResponseBody() {
        return responseBody;
    }

    /**
     * @return the headers
     */
    public Header[] getHeaders() {
        return headers;
    }

    /**
     * @param key the header key
     * @return the header
     */
    public Header getHeader(String key) {
        // Scans the headers in array order and returns the first whose name matches, ignoring
        // case, so a later duplicate is never returned. The headers array must not be null here.
        for (Header h : headers) {
            if (h.getName().equalsIgnoreCase(key)) {
                return h;
            }
        }
        return null;
    }

    public InputStream getInputStream(){
        return this.in;
    }

}
