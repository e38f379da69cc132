/*
 * Holds one process-wide Volley request queue tied to the application context. Other classes in
 * this package enqueue requests through it and can add headers to a request before enqueueing it.
 */
package ch.glue.fagime.fcm;

import android.content.Context;

import androidx.annotation.NonNull;

import ch.glue.fagime.util.HttpHelper;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.Volley;

class RequestManager {

    private static final String TAG = RequestManager.class.getSimpleName();

    private static RequestManager instance;

    private RequestQueue requestQueue;
    private Context applicationContext;

    /**
     * The lock makes creation happen once. Only the context from the first call is used, and only
     * its application context is kept.
     */
    static synchronized RequestManager getInstance(@NonNull Context context) {
        if (instance == null) {
            instance = new RequestManager(context);
        }
        return instance;
    }

    private RequestManager(@NonNull Context context) {
        this.applicationContext = context.getApplicationContext();
        // Each request URL goes through HttpHelper.resolveUrl before the connection is opened.
        this.requestQueue = Volley.newRequestQueue(this.applicationContext, new HurlStack(HttpHelper::resolveUrl));
    }

    <T> void enqueueRequest(@NonNull Request<T> request) {
        requestQueue.add(request);
    }

    <T> void setRequestHeader(@NonNull Request<T> request, @NonNull String headerName, @NonNull String headerValue) {
        try {
            // If getHeaders throws AuthFailureError, the error is swallowed and the header is
            // simply not set.
            request.getHeaders().put(headerName, headerValue);
        } catch (AuthFailureError ignore) {
        }
    }
}
