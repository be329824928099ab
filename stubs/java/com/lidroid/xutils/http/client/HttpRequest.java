// Stand-in for xUtils 2's HttpRequest, written for this app: only holds the HttpMethod enum.
package com.lidroid.xutils.http.client;

public final class HttpRequest {
    private HttpRequest() {
    }

    public enum HttpMethod { GET, POST, PUT, DELETE, HEAD, OPTIONS }
}
