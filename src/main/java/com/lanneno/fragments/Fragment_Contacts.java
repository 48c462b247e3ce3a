/*
 * Lists the users this user follows. onAttach builds a tap listener that opens the chat through
 * MainActivity, and onCreateView hands it with an empty list to Ad_Contacts. getUsers then fetches
 * the list from the server, replaces the list's contents and sorts them by first name. The list
 * and adapter are static so that getUsers, itself static, can be called from other screens to
 * refresh this page; a call only works once onCreateView has created them.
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
import com.lanneno.Ghostbox;
import com.lanneno.MainActivity;
import com.lanneno.R;
import com.lanneno.adaps.Ad_Contacts;
import com.lanneno.myitems.Contact;
import com.lanneno.myitems.Utils;
import com.lanneno.myitems.VolleyRequestQue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONException;

/**
 * The users this user follows, sorted by first name; a tap opens the chat.
 */
public class Fragment_Contacts extends Fragment {

    View view;
    RListener mListener;
    RecyclerView mList;
    /**
     * Shared by every instance; each onCreateView replaces it with a fresh list and adapter, so a
     * refresh lands in the newest view.
     */
    static ArrayList<Contact> data;
    static Ad_Contacts adapter;

    public Fragment_Contacts() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_contacts, null);
        mList = (RecyclerView) view.findViewById(R.id.contacts_mainlist);
        mList.setLayoutManager(new LinearLayoutManager(getActivity()));
        data = new ArrayList<>();
        // mListener is already set here because onAttach runs before onCreateView.
        adapter = new Ad_Contacts(data, mListener);
        mList.setAdapter(adapter);
        getUsers();
        return view;
    }

    public interface RListener {
        void onRListenerInteraction(Contact item);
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
    }

    /**
     * Loads the contacts again, e.g. after a follow or unfollow.
     */
    public static void getUsers() {
        // Fills the single %s of VAR_GET_CONTACTS with this user's puk, e.g. puk "a1" gives
        // VAR_HTTP + "api/contacts?puk=a1".
        String url = String.format(Utils.VAR_HTTP + Utils.VAR_GET_CONTACTS, Utils.getStringFromPref(Utils.VAR_USER_PKEN));
        StringRequest stringRequest = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    ArrayList<Contact> contacts = Contact.listFrom(response);
                    // Clears and refills the same list object instead of assigning a new one,
                    // because the adapter holds a reference to this list.
                    data.clear();
                    data.addAll(contacts);
                    // Ad_Contacts heads each letter once, so equal letters must be neighbours
                    Collections.sort(data, new Comparator<Contact>() {
                        @Override
                        public int compare(Contact c1, Contact c2) {
                            return c1.getFname().compareToIgnoreCase(c2.getFname());
                        }
                    });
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
        // Uses the application context because this static method has no fragment to ask.
        VolleyRequestQue.getInstance(Ghostbox.getContext()).addToRequestQueue(stringRequest);
    }
}
