package com.lanneno.myitems;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A user as the server describes one (contacts, inbox) and as the chat receives it.
 */
public class Contact {

    @SerializedName("f_name")
    private String fname;
    @SerializedName("l_name")
    private String lname;
    @SerializedName("username")
    private String uname;
    @SerializedName("profile_pic")
    private String profilePic;
    @SerializedName("puk_token")
    private String puk;
    /**
     * Unread messages from this user; only the inbox fills it.
     */
    @SerializedName("msgcounter")
    private String msgcounter;

    /**
     * The users listed in a server answer's "data".
     */
    public static ArrayList<Contact> listFrom(String response) throws JSONException {
        JSONArray dataArr = new JSONObject(response).getJSONArray("data");
        ArrayList<Contact> contacts = new ArrayList<>();
        Gson gson = new Gson();
        for (int i = 0; i < dataArr.length(); i++) {
            contacts.add(gson.fromJson(dataArr.getJSONObject(i).toString(), Contact.class));
        }
        return contacts;
    }

    public String getFname() {
        return fname;
    }

    public String getLname() {
        return lname;
    }

    public String getUname() {
        return uname;
    }

    public String getProfilePic() {
        return profilePic;
    }

    public String getPuk() {
        return puk;
    }

    public String getMsgcounter() {
        return msgcounter;
    }
}
