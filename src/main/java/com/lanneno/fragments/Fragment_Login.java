/*
 * Shows a login form with username and password fields, a sign-up link and a login button, and
 * sends the credentials to a server through Volley. Touching a button plays a bounce animation,
 * and releasing it acts. Releasing the login button sets its text to "Loading" and, 1.5 seconds
 * later, runs doLogin with the current field text. doLogin posts to a URL carrying the encoded
 * username, with the password and Firebase token as form parameters. A "1" response with a "data"
 * array stores the first entry through Utils.saveUserData, and a second later MainActivity
 * replaces the host activity.
 */
package com.lanneno.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.firebase.iid.FirebaseInstanceId;
import com.lanneno.AuthenticationActivity;
import com.lanneno.MainActivity;
import com.lanneno.R;
import com.lanneno.myitems.MyCustomBounceInterpolator;
import com.lanneno.myitems.Utils;
import com.lanneno.myitems.VolleyRequestQue;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

public class Fragment_Login extends Fragment {

    View view;
    EditText field_uname,field_pw;
    TextView login_signup,loginbtn;
    ProgressBar mLoginProg;

    public Fragment_Login() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflated without a parent, so the view is not attached here; the framework attaches
        // whatever this method returns.
        view = inflater.inflate(R.layout.fragment_login, null);

        field_uname = (EditText) view.findViewById(R.id.login_unamefield);
        field_pw = (EditText) view.findViewById(R.id.login_pwfield);
        login_signup = (TextView) view.findViewById(R.id.login_signup);
        loginbtn = (TextView) view.findViewById(R.id.login_loginbtn);
        mLoginProg = (ProgressBar) view.findViewById(R.id.lg_loadingbtn);

        // A touch listener rather than a click listener: it returns true for every event, so DOWN
        // plays the animation and UP acts.
        login_signup.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent ev) {
                switch (ev.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        AnimateBtn(login_signup);
                        break;
                    case MotionEvent.ACTION_UP:
                        // Moves the static pager held by AuthenticationActivity to page index 1,
                        // so that pager must exist before this touch arrives.
                        AuthenticationActivity.mPager.setCurrentItem(1);
                        break;
                }
                return true;
            }
        });

        loginbtn.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent ev) {
                switch (ev.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        AnimateBtn(loginbtn);
                        break;
                    case MotionEvent.ACTION_UP:
                        loginbtn.setText("Loading");
                        // onTouch runs on the UI thread, so this Handler runs doLogin there 1500
                        // ms later, and the field text is read when the delay ends, not at
                        // release.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                doLogin(field_uname.getText().toString(),field_pw.getText().toString());
                            }
                        }, 1500);
                        break;
                }
                return true;
            }
        });
       return view;
    }

    /**
     * String.valueOf turns null into the text "null" before encoding. For example, "a b&c" becomes
     * "a+b%26c". UTF-8 is always supported by Java, so the catch only rethrows as an unchecked
     * exception.
     */
    private static String encodeParam(String value) {
        try {
            return URLEncoder.encode(String.valueOf(value), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Loads the button_bounce animation fresh on each call and replaces its interpolator.
     * getActivity() must be non-null, so the fragment has to be attached.
     */
    private void AnimateBtn(View view) {
        final Animation myAnim = AnimationUtils.loadAnimation(getActivity(), R.anim.button_bounce);
        // Use custom animation interpolator to achieve the bounce effect
        MyCustomBounceInterpolator interpolator = new MyCustomBounceInterpolator();
        myAnim.setInterpolator(interpolator);
        view.startAnimation(myAnim);
    }

    protected void doLogin(String username, String pw) {

        // Reads the fields again as they are when the delayed call runs. If either is empty, it
        // restores the button label and sends no request.
        if (TextUtils.isEmpty(field_uname.getText().toString()) || TextUtils.isEmpty(field_pw.getText().toString())) {
            Toast.makeText(getActivity(),"Please do not let empty fields",Toast.LENGTH_SHORT).show();
            loginbtn.setText("Log in");
            return;
        }
        // VAR_HTTP and VAR_SLG_NAME are joined into one format string that takes "1" and the
        // encoded username. The password goes only in the POST body.
        String url = String.format(Utils.VAR_HTTP+Utils.VAR_SLG_NAME,"1",encodeParam(username));
        // getToken can return null before a token is issued, and String.valueOf then sends the
        // text "null".
        final String token = String.valueOf(FirebaseInstanceId.getInstance().getToken());

        // Volley calls both listeners on the main thread, which lets them update views directly.
        StringRequest stringRequest = new StringRequest(Request.Method.POST,
                url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                System.out.println(response);
                loginbtn.setText("Log in");
                try {
                    JSONObject _response = new JSONObject(response);
                    // optString gives "" when the key is missing, so a reply without "response"
                    // also lands in the "Wrong password" branch.
                    if (_response.optString("response").equals("1")) {
                        JSONArray dataArr = _response.optJSONArray("data");

                        // When the reply is "1" but has no "data" array, only the button label
                        // changes.
                        if (dataArr != null) {
                            // Only the first array entry is stored as the user.
                            JSONObject user = dataArr.optJSONObject(0);
                            Utils.saveUserData(Fragment_Login.this.getActivity(),user);
                            loginbtn.setText("Welcome");
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    // The one-second delay can outlast the fragment. Returning
                                    // when it is detached keeps getActivity() from being null
                                    // below.
                                    if (!isAdded()) {
                                        return;
                                    }
                                    Intent i = new Intent(Fragment_Login.this.getActivity(), MainActivity.class);
                                    startActivity(i);
                                    // Finishing the host activity removes the login screen from
                                    // the back stack, so Back from MainActivity does not return
                                    // here.
                                    Fragment_Login.this.getActivity().finish();
                                }
                            }, 1000);
                        }
                    } else {
                        Utils.showToast("Wrong password");
                    }
                } catch (JSONException e) {
                    // On unparseable output, the exception text is shown to the user and logged.
                    Toast.makeText(getActivity(),e.toString(), Toast.LENGTH_SHORT).show();
                    Log.e("JSONERROR: ", e.toString());
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                System.out.println("Something went wrong!");
                error.printStackTrace();
                loginbtn.setText("Log in");
                Utils.showToast("Something went wrong!");
            }
        }) {
            // Volley calls this when it builds the form-encoded POST body. pw and token are
            // captured from the enclosing doLogin call.
            @Override
            protected Map<String, String> getParams() {
                return Utils.credentials(pw, token);
            }
        };
        // The request goes onto the app-wide queue returned by VolleyRequestQue.getInstance.
        VolleyRequestQue.getInstance(getActivity()).addToRequestQueue(stringRequest);
    }
}
