/*
 * Runs a two-step sign-up form. The first layout takes first name, last name and email. Pressing
 * continue adds a second layout, holding username, password and confirm-password fields, into the
 * first layout's container. Both layouts are inflated once in onCreateView and their fields are
 * kept in instance fields, so the sign-up handler can read all of them together. Releasing the
 * sign-up button checks for empty fields and email format, copies the text, and calls doRegister
 * 1.5 seconds later. doRegister checks that the two passwords match, then posts to a URL built
 * from the encoded names, email, a stored key and the username, sending the password and a stored
 * token as form parameters. A "1" response with a "data" array saves the first entry, and a second
 * later MainActivity opens and the host activity finishes.
 */
package com.lanneno.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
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

public class Fragment_Register extends Fragment {

    /**
     * view is the first-step layout that onCreateView returns. view_next is held detached until
     * addNextView puts it inside mContainer.
     */
    View view,view_next;
    EditText field_uname,field_pw,field_cpw,field_fname,field_lname,field_email;
    TextView continuebtn,registerbtn;
    ProgressBar mLoading;

    ImageView bghelper;
    RelativeLayout mContainer;

    public Fragment_Register() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        view = inflater.inflate(R.layout.fragment_register, null);
        // Inflated with no parent, so the second step exists but is not shown until it is added to
        // mContainer.
        view_next = inflater.inflate(R.layout.fragment_register_next,null);

        mContainer = (RelativeLayout) view.findViewById(R.id.rg_container);
        field_fname = (EditText) view.findViewById(R.id.rg_fnamefield);
        field_lname = (EditText) view.findViewById(R.id.rg_lnamefield);
        field_email = (EditText) view.findViewById(R.id.rg_emailfield);

        continuebtn = (TextView) view.findViewById(R.id.rg_continuebtn);

        // next_layout
        bghelper = (ImageView) view_next.findViewById(R.id.rgn_bghelper);
        field_uname = (EditText) view_next.findViewById(R.id.rgn_unamefield);
        field_pw = (EditText) view_next.findViewById(R.id.rgn_pwfield);
        field_cpw = (EditText) view_next.findViewById(R.id.rgn_cpwfield);
        registerbtn = (TextView) view_next.findViewById(R.id.rgn_signupbtn);
        mLoading = (ProgressBar) view_next.findViewById(R.id.rgn_loadingbtn);

        // Returns true for every event, so touches landing on this background image are consumed
        // here and not passed to views beneath it.
        bghelper.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                return true;
            }
        });

        // DOWN plays the bounce and UP shows the second step. Returning true consumes the whole
        // gesture.
        continuebtn.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent ev) {
                switch (ev.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        animateBtn(continuebtn);
                        break;
                    case MotionEvent.ACTION_UP:
                        addNextView();
                        break;
                }
                return true;
            }
        });

        registerbtn.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent ev) {
                switch (ev.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        animateBtn(registerbtn);
                        break;
                    case MotionEvent.ACTION_UP:
                        // The progress bar is shown before validation, so each failing branch
                        // below hides it again.
                        mLoading.setVisibility(View.VISIBLE);
                        if (field_fname.getText().toString().equals("") || field_lname.getText().toString().equals("") ||
                                field_fname.getText().toString().equals("") || field_email.getText().toString().equals("") ||
                                field_uname.getText().toString().equals("") || field_pw.getText().toString().equals("")) {
                            Utils.showToast("Do not let empty fields!");
                            mLoading.setVisibility(View.GONE);
                            // break leaves only the switch. onTouch still returns true and no
                            // request is scheduled.
                            break;
                        } else if (!isValidEmail(field_email.getText())) {
                            Utils.showToast("Please provide a valid email");
                            mLoading.setVisibility(View.GONE);
                            break;
                        }
                        // Clears the button label while the request is pending. The success, error
                        // and validation paths in doRegister set it again.
                        registerbtn.setText("");
                        // The text is copied into final locals so the delayed Runnable sends what
                        // was typed at release. doRegister still re-checks the live username,
                        // password and confirm fields.
                        final String fname = field_fname.getText().toString();
                        final String lname = field_lname.getText().toString();
                        final String email = field_email.getText().toString();
                        final String uname = field_uname.getText().toString();
                        final String pw = field_pw.getText().toString();

                        // Created on the UI thread, so doRegister runs there 1500 ms after
                        // release.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                doRegister(fname,lname,email,uname,pw);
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
     * Loads the bounce animation fresh on each call. The fragment must be attached for
     * getActivity() to be non-null.
     */
    private void animateBtn(final TextView btn) {
        final Animation myAnim = AnimationUtils.loadAnimation(getActivity(), R.anim.button_bounce);
        // Use custom animation interpolator to achieve the bounce effect
        MyCustomBounceInterpolator interpolator = new MyCustomBounceInterpolator();
        myAnim.setInterpolator(interpolator);
       btn.startAnimation(myAnim);
    }

    /**
     * Null is rejected first because the matcher cannot take it. matches() needs the whole text to
     * fit Patterns.EMAIL_ADDRESS, so a domain with no dot after the @, or a trailing space, fails.
     */
    public static boolean isValidEmail(CharSequence target) {
        if (target == null)
            return false;

        return Patterns.EMAIL_ADDRESS.matcher(target).matches();
    }

    /**
     * Null becomes the text "null" through String.valueOf rather than an exception. UTF-8 is
     * always available in Java, so the catch only rethrows unchecked.
     */
    private static String encodeParam(String value) {
        try {
            return URLEncoder.encode(String.valueOf(value), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Appending as the last child of the RelativeLayout draws the second step above the children
     * added earlier.
     */
    private void addNextView() {
            mContainer.addView(view_next);
    }

    private void doRegister(String fname,String lname,String email,String uname, String pw) {

        // Checks the live fields again at the time the delayed call runs. On failure it hides the
        // progress bar and restores the label, so the form can be sent again.
        if (TextUtils.isEmpty(field_uname.getText().toString()) || TextUtils.isEmpty(field_pw.getText().toString())) {
            Toast.makeText(getActivity(),"Please do not let empty fields",Toast.LENGTH_SHORT).show();
            mLoading.setVisibility(View.GONE);
            registerbtn.setText("Sign up");
            return;
        } else if (!field_pw.getText().toString().equals(field_cpw.getText().toString())){
            Toast.makeText(getActivity(),"Passwords doesn't match",Toast.LENGTH_SHORT).show();
            mLoading.setVisibility(View.GONE);
            registerbtn.setText("Sign up");
            return;
        }

        // Whatever the preference lookup returns, null included, is turned into text by
        // encodeParam further down.
        String pkn = Utils.getStringFromPref(Utils.VAR_USER_PKEN);
        final String tkn = String.valueOf(Utils.getStringFromPref(Utils.VAR_USER_TOKEN));
        // The format string takes six arguments in this order: "1", first name, last name, email,
        // stored key and username. The password goes only in the POST body.
        String url = String.format(Utils.VAR_HTTP+Utils.VAR_RG_NAME,"1",encodeParam(fname),encodeParam(lname),encodeParam(email),
                encodeParam(pkn),encodeParam(uname));

        StringRequest stringRequest = new StringRequest(Request.Method.POST,
                url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                System.out.println(response);



                try {
                    JSONObject _response = new JSONObject(response);
                    // "data" is read and logged before the status is checked, so the log also
                    // shows failed replies.
                    JSONArray dataArr = _response.optJSONArray("data");
                    Log.e("register", String.valueOf(dataArr));
                    // Any reply other than "1", including one with no "response" key, is reported
                    // as an existing user.
                    if (_response.optString("response").equals("1")) {

                        if (dataArr!= null) {
                            JSONObject user = dataArr.optJSONObject(0);
                            Utils.saveUserData(Fragment_Register.this.getActivity(),user);
                            registerbtn.setText("Welcome");
                            mLoading.setVisibility(View.GONE);
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    // The fragment may be detached during the one-second delay.
                                    // Returning keeps getActivity() from being null in the lines
                                    // below.
                                    if (!isAdded()) {
                                        return;
                                    }
                                    Intent i = new Intent(Fragment_Register.this.getActivity(), MainActivity.class);
                                    startActivity(i);
                                    // Finishing the host activity keeps Back from MainActivity
                                    // from returning to sign-up.
                                    Fragment_Register.this.getActivity().finish();
                                }
                            }, 1000);
                        }
                    } else {
                        registerbtn.setText("user already exists");
                        mLoading.setVisibility(View.GONE);
                        Toast.makeText(getActivity(),"User already exists!",Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    // A parse failure shows and logs the exception text. The progress bar and
                    // button label are not changed here.
                    Toast.makeText(getActivity(),e.toString(), Toast.LENGTH_SHORT).show();
                    Log.e("JSONERROR: ", e.toString());
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            // On a network or HTTP error, the progress bar is hidden and the "Sign up" label is
            // restored before the toast.
            @Override
            public void onErrorResponse(VolleyError error) {
                System.out.println("Something went wrong!");
                error.printStackTrace();
                mLoading.setVisibility(View.GONE);
                registerbtn.setText("Sign up");
                Utils.showToast("Something went wrong!");
            }
        }) {
            // Volley calls this to build the form body, using pw and tkn captured from this
            // doRegister call.
            @Override
            protected Map<String, String> getParams() {
                return Utils.credentials(pw, tkn);
            }
        };
        VolleyRequestQue.getInstance(getActivity()).addToRequestQueue(stringRequest);
    }

}
