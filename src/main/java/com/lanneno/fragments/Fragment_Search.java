/*
 * Lists search results in a RecyclerView backed by a static list and adapter, with an empty-state
 * container shown when there are no results. Because the list, adapter, empty view and URL are all
 * static, doSearch can be called without a fragment reference, but only after onCreateView has
 * created them. doSearch sends a GET to a URL built from the encoded query, a stored key and the
 * encoded stored username. On a "1" reply it replaces the list contents with the "data" entries,
 * then shows the empty view or hides it to match the list.
 */
package com.lanneno.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.lanneno.Ghostbox;
import com.lanneno.R;
import com.lanneno.adaps.Ad_Search;
import com.lanneno.myitems.Utils;
import com.lanneno.myitems.VolleyRequestQue;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Fragment_Search extends Fragment {

    View view;
    RListener mListener;
    RecyclerView mList;
    /**
     * Static and shared with doSearch. Each onCreateView replaces both the list and the adapter.
     */
    public static ArrayList<JSONObject> data;
    public static Ad_Search adapter;
    static RelativeLayout sea_empty;

    public Fragment_Search() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_search, null);

        sea_empty = (RelativeLayout) view.findViewById(R.id.search_empty_container);

        mList = (RecyclerView) view.findViewById(R.id.search_mainlist);
        mList.setLayoutManager(new LinearLayoutManager(getActivity()));
        data = new ArrayList<>();
        // onAttach runs before onCreateView, so mListener is already set when it is handed to the
        // adapter.
        adapter = new Ad_Search(data,mListener);
        mList.setAdapter(adapter);
        // The list was created just above, so the empty-state view shows until a search fills it.
        if (data.size()==0) {
            sea_empty.setVisibility(View.VISIBLE);
        }else
        {
            sea_empty.setVisibility(View.GONE);
        }
        return view;
    }

    /**
     * A callback that receives one result's JSON object. The adapter is given an instance of it.
     */
    public interface RListener {
        void onRListenerInteraction(JSONObject item);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Every interaction is ignored by this listener, whose method body is empty.
        mListener = new RListener() {

            @Override
            public void onRListenerInteraction(JSONObject item) {
            }
        };
    }
    /**
     * Kept static because the static doSearch writes it, and each call overwrites it before
     * building its request.
     */
    private static String url;
    public static void doSearch(String query) {
        try {
            // The format arguments are the encoded query, the stored key and the encoded stored
            // username, in that order.
            url = String.format(Utils.VAR_HTTP+Utils.VAR_SEA_NAME, URLEncoder.encode(query, "UTF-8"),
                    Utils.getStringFromPref(Utils.VAR_USER_PKEN),URLEncoder.encode(Utils.getStringFromPref(Utils.VAR_USER_NAME), "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // A GET with no body, so everything the server needs travels in the URL.
        StringRequest stringRequest = new StringRequest(Request.Method.GET,url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                System.out.println(response);
                try {
                    JSONObject result = new JSONObject(response);
                    if (result != null) {
                        if (result.optString("response").equals("1")) {
                            JSONArray dataArr = result.optJSONArray("data");
                            // Empties both the shared list and the adapter's own list before
                            // refilling, so results from the previous search do not stay on
                            // screen.
                            if (data.size() != 0) {
                                data.clear();
                                adapter.clearList();
                                adapter.notifyDataSetChanged();
                            }
                            // Each element of "data" is added in server order, and the adapter is
                            // notified once after the loop.
                            for (int i = 0; i < dataArr.length();i++) {
                                data.add(dataArr.optJSONObject(i));
                            }
                            adapter.notifyDataSetChanged();
                        }
                        // This also runs for replies other than "1". Those leave the previous
                        // results in place, and the empty view still matches the list.
                        if (data.size()>0) {
                            sea_empty.setVisibility(View.GONE);
                        }else {
                            sea_empty.setVisibility(View.VISIBLE);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                System.out.println("Something went wrong!");
                // A static method has no fragment, so the toast uses Ghostbox.getContext().
                Toast.makeText(Ghostbox.getContext(),"Oops, there's a network connection problem ",Toast.LENGTH_SHORT).show();
                error.printStackTrace();
            }
        });
        // Queued with the same application-level context used for the toast.
        VolleyRequestQue.getInstance(Ghostbox.getContext()).addToRequestQueue(stringRequest);
    }
}
