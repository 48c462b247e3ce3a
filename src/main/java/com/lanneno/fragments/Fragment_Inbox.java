/*
 * Shows the conversations the server lists for this user, each with its unread counter, and lets
 * them be opened or removed. onAttach creates two listeners before onCreateView passes them to
 * Ad_Inbox: a tap opens the chat in MainActivity, and a long press removes the row.
 * getConversations runs once per view, loading the list with a GET and refilling the list the
 * adapter holds.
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

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.lanneno.MainActivity;
import com.lanneno.R;
import com.lanneno.adaps.Ad_Inbox;
import com.lanneno.myitems.Contact;
import com.lanneno.myitems.Utils;
import com.lanneno.myitems.VolleyRequestQue;

import java.util.ArrayList;

import org.json.JSONException;

/**
 * The conversations with their unread counters; a tap opens the chat, a long press removes the
 * conversation.
 */
public class Fragment_Inbox extends Fragment {

    View view;
    RListener mListener;
    RemoveListener mRemoveListener;
    RecyclerView mList;
    ArrayList<Contact> data;
    Ad_Inbox adapter;

    public Fragment_Inbox() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_inbox, null);
        mList = (RecyclerView) view.findViewById(R.id.inbox_mainlist);
        mList.setLayoutManager(new LinearLayoutManager(getActivity()));
        data = new ArrayList<>();
        // Both listeners are non-null here since onAttach precedes onCreateView in the fragment
        // lifecycle.
        adapter = new Ad_Inbox(data, mListener, mRemoveListener);
        mList.setAdapter(adapter);
        getConversations();
        return view;
    }

    public interface RListener {
        void onRListenerInteraction(Contact item);
    }

    public interface RemoveListener {
        /**
         * position is the row's index in data, which the remover deletes by index.
         */
        void onRemoveInteraction(Contact item, int position);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mListener = new RListener() {

            @Override
            public void onRListenerInteraction(Contact item) {
                ((MainActivity) getActivity()).openChat(item);
            }
        };
        mRemoveListener = new RemoveListener() {

            @Override
            public void onRemoveInteraction(Contact item, int position) {
                // The row disappears at once, before the server request is sent; the server's
                // answer is only printed and an error only logged, so the list is not put back
                // either way.
                data.remove(position);
                adapter.notifyDataSetChanged();
                // Own puk goes in "from" and the removed contact's in "to": with own puk "a" and
                // contact "b" the URL ends "api/remove_conv?from=a&to=b".
                String url = String.format(Utils.VAR_HTTP + Utils.VAR_REMOVE_CONV,
                        Utils.getStringFromPref(Utils.VAR_USER_PKEN), item.getPuk());
                // The context matters only to the first getInstance call, since the queue keeps
                // that context's application context.
                VolleyRequestQue.getInstance(getActivity()).addToRequestQueue(new StringRequest(Request.Method.GET,
                        url, new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        System.out.println(response);
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        error.printStackTrace();
                    }
                }));
            }
        };
    }

    private void getConversations() {
        // Same pattern as the contacts page with VAR_GET_INBOX: one %s filled with the stored puk.
        String url = String.format(Utils.VAR_HTTP + Utils.VAR_GET_INBOX, Utils.getStringFromPref(Utils.VAR_USER_PKEN));
        StringRequest stringRequest = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    ArrayList<Contact> contacts = Contact.listFrom(response);
                    // Replaces the contents of the list the adapter references; the server's order
                    // is kept, with no sorting.
                    data.clear();
                    data.addAll(contacts);
                    adapter.notifyDataSetChanged();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
            }
        });
        VolleyRequestQue.getInstance(getActivity()).addToRequestQueue(stringRequest);
    }
}
