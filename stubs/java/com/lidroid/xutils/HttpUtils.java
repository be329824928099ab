// Stand-in for xUtils 2's HttpUtils: a small working replacement on Apache HttpClient 4.5,
// written for this app. Requests run on a shared thread pool; callbacks arrive on the main looper.
// There is no response cache: configCurrentHttpCacheExpiry is accepted and ignored.
package com.lidroid.xutils;

import android.os.Handler;
import android.os.Looper;

import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest.HttpMethod;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.CookieStore;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.params.ClientPNames;
import org.apache.http.client.params.CookiePolicy;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.PoolingClientConnectionManager;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.util.EntityUtils;

import java.io.File;
import java.net.URI;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

@SuppressWarnings("deprecation")
public class HttpUtils {
    private static final ThreadPoolExecutor POOL = new ThreadPoolExecutor(3, 3, 10, TimeUnit.SECONDS,
            new LinkedBlockingQueue<Runnable>(), r -> {
                Thread t = new Thread(r, "HttpUtils");
                t.setDaemon(true);
                return t;
            });

    static {
        POOL.allowCoreThreadTimeOut(true);
    }

    private final DefaultHttpClient client = new DefaultHttpClient(new PoolingClientConnectionManager());
    private String charset = "UTF-8";

    public HttpUtils() {
        client.getParams().setParameter(ClientPNames.COOKIE_POLICY, CookiePolicy.BROWSER_COMPATIBILITY);
        configTimeout(15000);
    }

    public HttpUtils configTimeout(int timeoutMs) {
        client.getParams().setIntParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, timeoutMs);
        client.getParams().setIntParameter(CoreConnectionPNames.SO_TIMEOUT, timeoutMs);
        return this;
    }

    public HttpUtils configRequestThreadPoolSize(int size) {
        synchronized (POOL) {
            if (size > POOL.getMaximumPoolSize()) {
                POOL.setMaximumPoolSize(size);
                POOL.setCorePoolSize(size);
            } else {
                POOL.setCorePoolSize(size);
                POOL.setMaximumPoolSize(size);
            }
        }
        return this;
    }

    public HttpUtils configResponseTextCharset(String charset) {
        this.charset = charset;
        return this;
    }

    public HttpUtils configCurrentHttpCacheExpiry(long expiryMs) {
        return this;
    }

    /** A null store keeps the client's own store. */
    public HttpUtils configCookieStore(CookieStore cookieStore) {
        if (cookieStore != null) {
            client.setCookieStore(cookieStore);
        }
        return this;
    }

    public HttpClient getHttpClient() {
        return client;
    }

    public <T> void send(HttpMethod method, String url, RequestCallBack<T> callBack) {
        send(method, url, null, callBack);
    }

    /**
     * Unlike xUtils 2, where send returns an HttpHandler that can cancel the request, this stub
     * returns nothing, and the callback only ever gets onSuccess or onFailure, never onStart or
     * onLoading.
     */
    @SuppressWarnings("unchecked")
    public <T> void send(HttpMethod method, String url, RequestParams params, RequestCallBack<T> callBack) {
        POOL.execute(() -> {
            try {
                String text = new String(execute(method, url, params), Charset.forName(charset));
                deliver(callBack, (T) text, null);
            } catch (HttpException e) {
                deliver(callBack, null, e);
            }
        });
    }

    /** GETs url and writes the body to the file target; the callback gets that File. */
    public void download(String url, String target, RequestCallBack<File> callBack) {
        POOL.execute(() -> {
            try {
                File file = new File(target);
                Files.write(file.toPath(), execute(HttpMethod.GET, url, null));
                deliver(callBack, file, null);
            } catch (HttpException e) {
                deliver(callBack, null, e);
            } catch (Exception e) {
                deliver(callBack, null, new HttpException(e));
            }
        });
    }

    /** Blocking request; returns the body of a response with status below 300. */
    byte[] execute(HttpMethod method, String url, RequestParams params) throws HttpException {
        try {
            HttpEntityEnclosingRequestBase request = new HttpEntityEnclosingRequestBase() {
                @Override
                public String getMethod() {
                    return method.name();
                }
            };
            request.setURI(URI.create(params == null ? url : params.buildUrl(url)));
            if (params != null) {
                request.setEntity(params.getEntity());
                if (params.getContentType() != null) {
                    request.setHeader("Content-Type", params.getContentType());
                }
            }
            HttpResponse response = client.execute(request);
            HttpEntity entity = response.getEntity();
            byte[] body = entity == null ? new byte[0] : EntityUtils.toByteArray(entity);
            int status = response.getStatusLine().getStatusCode();
            if (status >= 300) {
                throw new HttpException(status + " " + response.getStatusLine().getReasonPhrase());
            }
            return body;
        } catch (HttpException e) {
            throw e;
        } catch (Exception e) {
            throw new HttpException(e);
        }
    }

    private static <T> void deliver(RequestCallBack<T> callBack, T result, HttpException error) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (error == null) {
                callBack.onSuccess(new ResponseInfo<T>(result));
            } else {
                callBack.onFailure(error, error.getMessage());
            }
        });
    }
}
