/*
 * Wraps one shared OkHttp client with fixed timeouts, stamps each request built by buildRequest
 * with session and device headers, and sends it either asynchronously or on the caller's thread.
 * Async results are delivered to DataManager keyed by the request tag's string and the URL, or
 * turned into an unauthorized broadcast. The sync path returns a BaseResponse, or null on failure.
 * Both paths first check ConnectionManager.isOnline and, when offline, answer with HTTP 408
 * without touching the network.
 */
package com.galdano.sdk.managers;

import android.content.Context;

import com.squareup.okhttp.Callback;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;
import com.galdano.sdk.R;
import com.galdano.sdk.helpers.Helpers;
import com.galdano.sdk.helpers.ScreenHelpers;
import com.galdano.sdk.models.responses.BaseResponse;
import com.galdano.sdk.utils.CLog;
import com.galdano.sdk.utils.Connectivity;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class HttpManager {
    public static final MediaType MEDIA_TYPE_FORM = MediaType.parse("application/x-www-form-urlencoded; charset=utf-8");
    public static final MediaType MEDIA_TYPE_JSON = MediaType.parse("application/json; charset=utf-8");

    public static final String REQUEST_METHOD_GET = "GET";
    public static final String REQUEST_METHOD_POST = "POST";
    public static final String REQUEST_METHOD_PUT = "PUT";
    public static final String REQUEST_METHOD_DELETE = "DELETE";


    /**
     * Single client reused for every call, so its timeouts and connection pool are shared by all
     * requests.
     */
    private OkHttpClient okHttpClient;
    /**
     * Instance fields read once by the constructor and applied in seconds.
     */
    public final int REQUEST_CONNECT_TIME_OUT = 10; // seconds
    public final int REQUEST_WRITE_TIME_OUT = 15; // seconds
    public final int REQUEST_READ_TIME_OUT = 15; // seconds

    private static HttpManager mInstance;
    private Context mContext;

    private HttpManager(Context context) {
        mContext = context;
        okHttpClient = new OkHttpClient();
        okHttpClient.setConnectTimeout(REQUEST_CONNECT_TIME_OUT, TimeUnit.SECONDS);
        okHttpClient.setWriteTimeout(REQUEST_WRITE_TIME_OUT, TimeUnit.SECONDS);
        okHttpClient.setReadTimeout(REQUEST_READ_TIME_OUT, TimeUnit.SECONDS);
    }

    /**
     * Lazily creates the one instance; the Context from the first call is kept, and contexts
     * passed later are ignored.
     */
    public static HttpManager getInstance(Context context) {
        if (mInstance == null)
            mInstance = new HttpManager(context);
        return mInstance;
    }

    private Request.Builder addHeaders(Request.Builder builder) {
        // Authorization is added only while a session is valid, and the token is sent as the whole
        // header value.
        if (SessionManager.getInstance().isSessionValid()) {
            builder.header("Authorization", SessionManager.getInstance().getSession().getToken());
        }
        builder.header("UDID", Helpers.getUid(mContext));
        builder.header("GAMEID", GaldanoManager.getGameId(mContext));
        builder.header("DPI", ScreenHelpers.getDeviceDpi(mContext));
        // Any state other than Wi-Fi, including no connection at all, is reported as MOBILE.
        builder.header("CONNECTION_TYPE", Connectivity.isConnectedWifi(mContext) ? "WIFI" : "MOBILE");
        builder.header("X-API-VERSION", "4");
        builder.header("Accept-Language",Helpers.getDeviceLocale());
        return builder;
    }

    /**
     * method must be non-null because equals is called on it. POST, PUT and DELETE carry a JSON
     * body, with null params becoming an empty body. Any other method leaves the builder's default
     * GET, so a request is always produced.
     */
    public Request buildRequest(String url, String method, String params, Object tag) {
        Request.Builder builder = new Request.Builder();
        builder = addHeaders(builder);
        // The async paths call tag().toString(), so callers of the async methods must pass a
        // non-null tag.
        builder.tag(tag);
        if ((method.equals(REQUEST_METHOD_POST)) || (method.equals(REQUEST_METHOD_PUT)) || (method.equals(REQUEST_METHOD_DELETE))) {
            builder.method(method, RequestBody.create(MEDIA_TYPE_JSON, params == null ? "" : params));

        } else if (method.equals(REQUEST_METHOD_GET)) {
            builder.get();
        }
        return builder.url(url).build();
    }


    public OkHttpClient doAsyncRequest(String url, Object tag) {
        Request request = buildRequest(url, REQUEST_METHOD_GET, null, tag);
        return doAsyncRequest(request);
    }

    public OkHttpClient doAsyncRequest(String url, String method, String params, Object tag) {
        Request request = buildRequest(url, method, params, tag);
        return doAsyncRequest(request);
    }

    public BaseResponse doSyncRequest(String url, Object tag) {
        Request request = buildRequest(url, REQUEST_METHOD_GET, null, tag);
        return doSyncRequest(request);
    }


    /**
     * Returns the client immediately rather than the call; the outcome arrives later through
     * DataManager or a broadcast.
     */
    private OkHttpClient doAsyncRequest(final Request request) {
        if (!ConnectionManager.isOnline) {
            // The offline answer is delivered at once on the caller's thread, with a null message.
            DataManager.sendAsyncResponse(request.tag().toString(), request.urlString(), new BaseResponse(mContext, HttpURLConnection.HTTP_CLIENT_TIMEOUT, null));
            return okHttpClient;
        }

        okHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
                /** The request could not be executed due to cancellation, a connectivity problem or timeout. */
                CLog.e("Axeso5", "Request failure");
                /** If the request was cancelled, no response is sent to the client */
                if ((e != null) && (e.getMessage() != null) && (e.getMessage().toLowerCase().contains("cancel"))) {
                    CLog.w("Axeso5", "Request was cancelled by developer");
                } else {
                    CLog.e("Axeso5", e.getMessage());
                    // Unknown host and interrupted or timed-out IO map to 408 with the exception
                    // message, ConnectException maps to 500, and every other IOException maps to
                    // 400.
                    if ((e instanceof UnknownHostException) || (e instanceof SocketTimeoutException) || (e instanceof InterruptedIOException)) {
                        DataManager.sendAsyncResponse(request.tag().toString(), request.urlString(), new BaseResponse(mContext, HttpURLConnection.HTTP_CLIENT_TIMEOUT, e.getMessage()));
                    } else if (e instanceof ConnectException) {
                        DataManager.sendAsyncResponse(request.tag().toString(), request.urlString(), new BaseResponse(mContext, HttpURLConnection.HTTP_INTERNAL_ERROR, null));
                    }
                    /** Send default request fail message */
                    else DataManager.sendAsyncResponse(request.tag().toString(), request.urlString(), new BaseResponse(mContext, HttpURLConnection.HTTP_BAD_REQUEST, null));
                }
            }

            @Override
            public void onResponse(Response response) throws IOException {
                try {
                    // The body can be read only once, so the string is kept for both logging and
                    // parsing.
                    String resString = response.body().string();
                    CLog.i("Axeso5", "Request: " + response.request().uri().toString());
                    CLog.i("Axeso5", "Request (code:" + response.networkResponse().code() + ") response: " + resString);

                    // The body must be a JSON object; an empty or non-JSON body throws into the
                    // catch below and is reported as 400.
                    JSONObject jbody = new JSONObject(resString);
                    /** RESPONSE HANDLING */
                    if (response.networkResponse().code() == HttpURLConnection.HTTP_UNAUTHORIZED) {
                        if(!jbody.optString("message").isEmpty()){
                            String errMsg = jbody.optString("message");
                            DataManager.onResponseErrorBroadcast(mContext, "com.galdano.sdk.BROADCAST_UNAUTHORIZED", errMsg);
                        }else {
                            String errMsg = mContext.getString(R.string.error_invalid_user_credentials);
                            DataManager.onResponseErrorBroadcast(mContext, "com.galdano.sdk.BROADCAST_UNAUTHORIZED", errMsg);
                        }
                    }
                    else {
                        /** Unauthorized status reported inside the response body */
                        if (jbody.optInt("status") == RequestManager.RESPONSE_UNAUTHORIZED_USER) {
                            String errMsg = !jbody.optString("message").isEmpty() ? jbody.optString("message") : mContext.getString(R.string.error_invalid_user_credentials);
                            DataManager.onResponseErrorBroadcast(mContext, "com.galdano.sdk.BROADCAST_UNAUTHORIZED", errMsg);
                        } else {
                            // The result code comes from the body's "status" field, not the HTTP
                            // code, and is 0 when absent. For example,
                            // {"status":201,"message":null} becomes BaseResponse(201, null),
                            // because isNull is true for both a missing and a JSON-null message.
                            BaseResponse baseResponse = new BaseResponse(jbody.optInt("status"), jbody.isNull("message") ? null : jbody.optString("message"));
                            DataManager.sendAsyncResponse(request.tag().toString(), request.urlString(), baseResponse);
                        }
                    }
                } catch (Exception e) {
                    CLog.e("Axeso5", "Request response parsing error: " + e.toString());
                    /** If the response json can't be parsed return the default HTTP_BAD_REQUEST state to the client */
                    DataManager.sendAsyncResponse(request.tag().toString(), request.urlString(), new BaseResponse(mContext, HttpURLConnection.HTTP_BAD_REQUEST, null));

                }
            }
        });
        return okHttpClient;
    }

    /**
     * Blocks the calling thread until the call completes or times out.
     */
    private BaseResponse doSyncRequest(Request request) {
        BaseResponse res = null;
        if (!ConnectionManager.isOnline) {
            // Unlike the async path, the offline answer here carries the localized no-internet
            // message.
            return new BaseResponse(HttpURLConnection.HTTP_CLIENT_TIMEOUT, mContext.getString(R.string.error_no_internet_signal));
        }
        try {
            Response response = okHttpClient.newCall(request).execute();
            // A 2xx response takes its code from the body's status. Any other HTTP code is
            // returned as is, with a generic failure message.
            if (response.isSuccessful()) {
                String resString = response.body().string();
                CLog.i("Axeso5", "Request (code:" + response.networkResponse().code() + ") response: " + resString);
                JSONObject jbody = new JSONObject(resString);
                res = new BaseResponse(jbody.optInt("status"), jbody.isNull("message") ? null : jbody.optString("message"));
            } else {
                res = new BaseResponse(response.networkResponse().code(), mContext.getString(R.string.error_request_failed));
            }
        } catch (Exception e) {
            /** Any failure yields a null response */
            CLog.e("Axeso5", e.getMessage());
            // Network and parsing failures return null, so callers must check for it.
            return null;
        }
        return res;
    }

    /**
     * Exposes the shared client; any setting changed on it affects every later request.
     */
    public OkHttpClient getOkHttp() {
        return okHttpClient;
    }
}
