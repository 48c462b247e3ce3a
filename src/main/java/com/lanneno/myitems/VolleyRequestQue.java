/*
 * Keeps one lazily created Volley queue for the whole process, created on the first getInstance
 * call.
 */
package com.lanneno.myitems;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

/**
 * The app's one request queue.
 */
public class VolleyRequestQue {

    private static VolleyRequestQue instance;
    private final RequestQueue mRequestQueue;

    private VolleyRequestQue(Context context) {
        // The application context keeps the queue from holding an activity; later getInstance
        // calls ignore their context.
        mRequestQueue = Volley.newRequestQueue(context.getApplicationContext());
    }

    public static synchronized VolleyRequestQue getInstance(Context context) {
        if (instance == null) {
            instance = new VolleyRequestQue(context);
        }
        return instance;
    }

    public <T> void addToRequestQueue(Request<T> request) {
        mRequestQueue.add(request);
    }
}
