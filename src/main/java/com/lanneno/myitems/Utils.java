package com.lanneno.myitems;

import android.content.Context;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.lanneno.Ghostbox;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * Server addresses, preference keys and small helpers shared by the screens.
 */
public class Utils {

    /**
     * Root of every request and file, from the string resource server_url (set by Ghostbox).
     */
    public static String VAR_HTTP;

    // URL templates, relative to VAR_HTTP; each takes its arguments in the order its caller
    // passes them. Login and register send the password and the push token in the POST body.
    public static final String VAR_SLG_NAME = "api/login?type=%s&username=%s";
    public static final String VAR_RG_NAME = "api/register?type=%s&f_name=%s&l_name=%s&email=%s"
            + "&puk=%s&username=%s";
    public static final String VAR_SEA_NAME = "api/search?query=%s&puk=%s&username=%s";
    public static final String VAR_FOLLOW = "api/follow?type=%s&to=%s&from=%s&username=%s";
    public static final String VAR_REMOVE_FOLLOW = "api/unfollow?type=%s&to=%s&from=%s";
    public static final String VAR_GET_CONTACTS = "api/contacts?puk=%s";
    public static final String VAR_GET_INBOX = "api/inbox?puk=%s";
    public static final String VAR_REMOVE_CONV = "api/remove_conv?from=%s&to=%s";
    public static final String VAR_CH_NAME = "api/send?type=%s&message=%s&timestamp=%s&from=%s&to=%s&username=%s";
    public static final String VAR_GET_CHAT = "api/chat?from=%s&to=%s&app=%s";
    public static final String VAR_TERMINATE_CHAT = "api/terminate?type=%s&from=%s&to=%s";
    public static final String VAR_TIMEOUT_CHAT = "api/timeout?type=%s&from=%s&to=%s";
    public static final String VAR_REVEAL_CHAT = "api/reveal?type=%s&from=%s&to=%s";
    public static final String VAR_CONFIRM_REVEAL = "api/confirm_reveal?type=%s&answer=%s&from=%s&to=%s";
    // The files travel in the POST body (files_array).
    public static final String VAR_SEND_FILE = "api/send_file?type=%s&from=%s&to=%s";

    /**
     * Action of the local broadcast that relays the server's push events to the chat.
     */
    public static final String VAR_NOTIF_CHAT = "com.lanneno.NOTIF_CHAT";

    // preference keys
    public static final String VAR_USER_PKEN = "user_puk";
    public static final String VAR_USER_NAME = "user_name";
    public static final String VAR_USER_TOKEN = "user_token";

    /**
     * Keeps what later requests read of the user the server answered with.
     */
    public static void saveUserData(Context context, JSONObject user) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString(VAR_USER_PKEN, user.optString("puk_token"))
                .putString(VAR_USER_NAME, user.optString("username"))
                .apply();
    }

    public static String getStringFromPref(String key) {
        return PreferenceManager.getDefaultSharedPreferences(Ghostbox.getContext()).getString(key, null);
    }

    public static void showToast(String text) {
        Toast.makeText(Ghostbox.getContext(), text, Toast.LENGTH_SHORT).show();
    }

    /**
     * The POST body of login and register, which Volley form-encodes: what stays out of the URL.
     */
    public static Map<String, String> credentials(String password, String token) {
        Map<String, String> params = new HashMap<>();
        params.put("password", password);
        params.put("token", token);
        return params;
    }
}
