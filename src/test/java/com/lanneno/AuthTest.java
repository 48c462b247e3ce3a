/*
 * Robolectric tests that drive the login and registration pages against a backend reached through
 * Support, checking toasts, button labels, the stored user data and whether MainActivity is
 * started. Each test waits for asynchronous responses by polling with waitFor rather than sleeping
 * a fixed time.
 */
package com.lanneno;

import static com.lanneno.Support.tap;
import static com.lanneno.Support.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.firebase.iid.FirebaseInstanceId;
import com.lanneno.myitems.Utils;

import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AuthTest {

    AuthenticationActivity activity;

    @Before
    public void start() throws Exception {
        // Prepared before the activity is built, so the backend is in place before any page can
        // send a request.
        Support.backend();
        activity = Robolectric.buildActivity(AuthenticationActivity.class).setup().get();
    }

    private void type(int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private void waitForMainActivity() throws InterruptedException {
        waitFor(() -> {
            // peekNextStartedActivity reads the started intent without consuming it, so later
            // checks see it too.
            Intent next = shadowOf(activity).peekNextStartedActivity();
            return next != null && next.getComponent().getClassName().equals(MainActivity.class.getName());
        });
    }

    @Test
    public void startShowsLoginAndSignUpSwitchesToRegister() {
        // Reads the static pager, which holds the activity built in start.
        assertEquals(0, AuthenticationActivity.mPager.getCurrentItem());
        tap(activity.findViewById(R.id.login_signup));
        assertEquals(1, AuthenticationActivity.mPager.getCurrentItem());
    }

    @Test
    public void loginWithGoodCredentialsOpensMain() throws Exception {
        JSONObject user = Support.register("Ann", "ann", "t");
        type(R.id.login_unamefield, user.getString("username"));
        // The login succeeds only if "pw" is the password Support.register gave this user.
        type(R.id.login_pwfield, "pw");
        tap(activity.findViewById(R.id.login_loginbtn));
        waitForMainActivity();
        assertEquals(user.getString("puk_token"), Utils.getStringFromPref(Utils.VAR_USER_PKEN));
        assertEquals(user.getString("username"), Utils.getStringFromPref(Utils.VAR_USER_NAME));
    }

    private String label(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void loginRefusesWrongPasswordEmptyFieldsAndANetworkError() throws Exception {
        // The password field is still empty here, which is what triggers the empty-fields toast.
        type(R.id.login_unamefield, Support.register("Ann", "ann", "t").getString("username"));
        tap(activity.findViewById(R.id.login_loginbtn));
        waitFor(() -> "Please do not let empty fields".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("Log in", label(R.id.login_loginbtn));
        type(R.id.login_pwfield, "nope");
        tap(activity.findViewById(R.id.login_loginbtn));
        waitFor(() -> "Wrong password".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("Log in", label(R.id.login_loginbtn));
        // Port 1 on the loopback address normally has no listener, so the request fails as a
        // network error.
        Utils.VAR_HTTP = "http://127.0.0.1:1/";
        tap(activity.findViewById(R.id.login_loginbtn));
        waitFor(() -> "Something went wrong!".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("Log in", label(R.id.login_loginbtn));
        // None of the three failures may have started MainActivity.
        assertNull(shadowOf(activity).peekNextStartedActivity());
    }

    private void fillRegister(String email, String uname, String pw, String confirm) {
        type(R.id.rg_fnamefield, "Ann");
        type(R.id.rg_lnamefield, "Lee");
        type(R.id.rg_emailfield, email);
        tap(activity.findViewById(R.id.rg_continuebtn));
        type(R.id.rgn_unamefield, uname);
        type(R.id.rgn_pwfield, pw);
        type(R.id.rgn_cpwfield, confirm);
        tap(activity.findViewById(R.id.rgn_signupbtn));
    }

    @Test
    public void registerCreatesTheUserAndOpensMain() throws Exception {
        // nanoTime makes the username unique, so repeated runs against the same server do not hit
        // "User already exists!".
        String uname = "new" + System.nanoTime();
        fillRegister("ann@lee.io", uname, "pw", "pw");
        waitForMainActivity();
        String puk = Utils.getStringFromPref(Utils.VAR_USER_PKEN);
        assertEquals(uname, Utils.getStringFromPref(Utils.VAR_USER_NAME));
        // the server knows this device's push token: a reveal request reaches it
        Support.call("api/reveal?type=1&to=" + puk + "&from=" + Support.register("Bo", "bo", "t").getString("puk_token"));
        assertEquals("reveal_conv", Support.call("api/pushes?token=" + FirebaseInstanceId.getInstance().getToken())
                .getJSONArray("data").getJSONObject(0).getString("type"));
        // the password reached the server
        assertEquals("1", new JSONObject(new String(Support.fetch("api/login?type=1&username=" + uname, "password=pw&token=t"),
                StandardCharsets.UTF_8)).getString("response"));
    }

    @Test
    public void registerRefusesEmptyFieldBadEmailMismatchTakenNameAndANetworkError() throws Exception {
        fillRegister("ann@lee.io", "", "pw", "pw");
        View spinner = activity.findViewById(R.id.rgn_loadingbtn);
        // This toast is checked without waiting, so it must be shown on the tap itself, before any
        // request.
        assertEquals("Do not let empty fields!", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, spinner.getVisibility());
        type(R.id.rgn_unamefield, "x" + System.nanoTime());
        // An invalid email must be refused immediately, with the spinner left hidden.
        type(R.id.rg_emailfield, "ann-at-lee");
        tap(activity.findViewById(R.id.rgn_signupbtn));
        assertEquals("Please provide a valid email", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, spinner.getVisibility());
        type(R.id.rg_emailfield, "ann@lee.io");
        type(R.id.rgn_cpwfield, "other");
        tap(activity.findViewById(R.id.rgn_signupbtn));
        waitFor(() -> "Passwords doesn't match".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("Sign up", label(R.id.rgn_signupbtn));
        type(R.id.rgn_cpwfield, "pw");
        // The real server address is kept and put back after the network failure, because the
        // taken-name case needs the backend.
        String server = Utils.VAR_HTTP;
        Utils.VAR_HTTP = "http://127.0.0.1:1/";
        tap(activity.findViewById(R.id.rgn_signupbtn));
        waitFor(() -> "Something went wrong!".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("Sign up", label(R.id.rgn_signupbtn));
        assertEquals(View.GONE, spinner.getVisibility());
        Utils.VAR_HTTP = server;
        // Reuses a username Support.register has just created, so the server reports it as taken.
        type(R.id.rgn_unamefield, Support.register("Bo", "bo", "t").getString("username"));
        tap(activity.findViewById(R.id.rgn_signupbtn));
        waitFor(() -> "User already exists!".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(activity).peekNextStartedActivity());
    }
}
