// Stand-in for xUtils 2's RequestParams, written for this app: query parameters (URL-encoded
// UTF-8), form body parameters (application/x-www-form-urlencoded in the given charset, UTF-8 by
// default), or a body entity, plus a Content-Type header.
package com.lidroid.xutils.http;

import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

public class RequestParams {
    private final String charset;
    private final List<NameValuePair> queryParams = new ArrayList<>();
    private final List<NameValuePair> bodyParams = new ArrayList<>();
    private HttpEntity bodyEntity;
    private String contentType;

    public RequestParams() {
        this("UTF-8");
    }

    public RequestParams(String charset) {
        this.charset = charset;
    }

    public void addQueryStringParameter(String name, String value) {
        queryParams.add(new BasicNameValuePair(name, value));
    }

    public void addBodyParameter(String name, String value) {
        bodyParams.add(new BasicNameValuePair(name, value));
    }

    public void setBodyEntity(HttpEntity bodyEntity) {
        this.bodyEntity = bodyEntity;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public String getContentType() {
        return contentType;
    }

    /** The url with the query parameters appended after "?" or "&". */
    public String buildUrl(String url) {
        if (queryParams.isEmpty()) {
            return url;
        }
        return url + (url.contains("?") ? "&" : "?") + URLEncodedUtils.format(queryParams, "UTF-8");
    }

    /** The body entity if set, else the form parameters, else null. */
    public HttpEntity getEntity() {
        if (bodyEntity != null || bodyParams.isEmpty()) {
            return bodyEntity;
        }
        return new UrlEncodedFormEntity(bodyParams, Charset.forName(charset));
    }
}
