/*
 * Tests the main screen's search, contacts and inbox lists against the local backend. @Before logs
 * in a fresh user. start() builds MainActivity only after a test has set up its data on the
 * backend, so the first loads see that data. Tags built from nanoTime keep search matches to users
 * registered by the current test.
 */
package com.lanneno;

import static com.lanneno.Support.call;
import static com.lanneno.Support.tap;
import static com.lanneno.Support.text;
import static com.lanneno.Support.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.lanneno.fragments.Fragment_Chat;
import com.lanneno.myitems.Utils;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainTest {

    /**
     * The logged-in user's JSON and its puk token, used to read this user's contacts and inbox
     * back from the backend.
     */
    JSONObject me;
    String myPuk;
    ActivityController<MainActivity> controller;

    @Before
    public void login() throws Exception {
        Support.backend();
        me = Support.loggedIn("Me");
        myPuk = me.getString("puk_token");
    }

    private MainActivity start() {
        // Built inside each test rather than in @Before, so users and messages exist before the
        // first load.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        return controller.get();
    }

    /** A chat left open would go on taking the next test's broadcasts. */
    @After
    public void leave() {
        controller.pause();
    }

    private static void waitForRows(RecyclerView list, int count) throws InterruptedException {
        // Both counts are awaited, so the rows exist as child views before getChildAt reads them.
        waitFor(() -> list.getAdapter().getItemCount() == count && list.getChildCount() == count);
    }

    @Test
    public void searchListsMatchesAndShowsEmptyViewWhenNothingFound() throws Exception {
        String tag = "z" + System.nanoTime();
        JSONObject other = Support.register("Zed", tag, "t");
        MainActivity activity = start();
        RecyclerView list = activity.findViewById(R.id.search_mainlist);
        View empty = activity.findViewById(R.id.search_empty_container);
        // Before anything is typed, the empty view shows.
        assertEquals(View.VISIBLE, empty.getVisibility());
        ((EditText) activity.findViewById(R.id.main_searchfield)).setText(tag);
        waitForRows(list, 1);
        View row = list.getChildAt(0);
        // The full name joins the first name with the last name Doe that register always sends.
        assertEquals("Zed Doe", text(row, R.id.itsearch_fullname));
        assertEquals(other.getString("username"), text(row, R.id.itsearch_username));
        // The user is not followed yet, so the button offers "add".
        assertEquals("add", text(row, R.id.itsearch_addbtn));
        assertEquals(View.GONE, empty.getVisibility());
        ((EditText) activity.findViewById(R.id.main_searchfield)).setText(tag + "-nobody");
        waitFor(() -> empty.getVisibility() == View.VISIBLE && list.getAdapter().getItemCount() == 0);
        // Nothing listens on port 1, so the search below fails and must show the network toast.
        Utils.VAR_HTTP = "http://127.0.0.1:1/";
        ((EditText) activity.findViewById(R.id.main_searchfield)).setText(tag);
        waitFor(() -> "Oops, there's a network connection problem ".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void followAndUnfollowFlipTheButtonAndRefreshContacts() throws Exception {
        String tag = "f" + System.nanoTime();
        Support.register("Fay", tag, "t");
        MainActivity activity = start();
        RecyclerView results = activity.findViewById(R.id.search_mainlist);
        RecyclerView contacts = activity.findViewById(R.id.contacts_mainlist);
        ((EditText) activity.findViewById(R.id.main_searchfield)).setText(tag);
        waitForRows(results, 1);
        TextView button = results.getChildAt(0).findViewById(R.id.itsearch_addbtn);
        tap(button);
        // The button flips at once; the contacts list refresh follows.
        assertEquals("remove", button.getText().toString());
        waitForRows(contacts, 1);
        assertEquals(1, call("api/contacts?puk=" + myPuk).getJSONArray("data").length());
        // a row bound again shows the state after the tap
        results.getAdapter().notifyItemChanged(0);
        Support.idle(1000);
        button = results.getChildAt(0).findViewById(R.id.itsearch_addbtn);
        assertEquals("remove", button.getText().toString());
        tap(button);
        assertEquals("add", button.getText().toString());
        waitForRows(contacts, 0);
        assertEquals(0, call("api/contacts?puk=" + myPuk).getJSONArray("data").length());
    }

    @Test
    public void contactsAreSortedWithOneHeaderPerLetterAndATapOpensTheChat() throws Exception {
        String bob = null;
        // Registered as B, anna, Alex; bob keeps the first username, B's.
        for (String name : new String[]{"B", "anna", "Alex"}) {
            JSONObject contact = Support.register(name, "c", "t");
            call("api/follow?type=1&from=" + myPuk + "&to=" + contact.getString("puk_token"));
            bob = bob == null ? contact.getString("username") : bob;
        }
        MainActivity activity = start();
        RecyclerView contacts = activity.findViewById(R.id.contacts_mainlist);
        waitForRows(contacts, 3);
        // The expected order ignores case, so "anna" comes between "Alex" and "B". Only the first
        // row of each letter shows a header, and "anna" shares Alex's "A".
        String[] names = {"Alex Doe", "anna Doe", "B Doe"};
        String[] headers = {"A", null, "B"};
        for (int i = 0; i < 3; i++) {
            View row = contacts.getChildAt(i);
            assertEquals(names[i], text(row, R.id.itinb_username));
            assertEquals(headers[i] == null ? View.GONE : View.VISIBLE, row.findViewById(R.id.section_title).getVisibility());
            if (headers[i] != null) {
                assertEquals(headers[i], text(row, R.id.section_title));
            }
        }
        // The third row is B, so the chat that opens must be titled with bob.
        tap(contacts.getChildAt(2).findViewById(R.id.itinb_container));
        Support.idle(100);
        assertEquals("CHAT", MainActivity.UI_STATE);
        Fragment_Chat chat = (Fragment_Chat) activity.getSupportFragmentManager().findFragmentById(R.id.main_chatcontainer);
        assertEquals(bob, text(chat.getView(), R.id.ch_tbtitle));
    }

    @Test
    public void inboxShowsUnreadCounterOpensChatAndRemovesOnLongPress() throws Exception {
        JSONObject other = Support.register("Ivy", "i", "t");
        String puk = other.getString("puk_token");
        // Two messages from one sender give a single inbox row with a counter of 2.
        call("api/send?type=1&message=one&timestamp=1&from=" + puk + "&to=" + myPuk + "&username=x");
        call("api/send?type=1&message=two&timestamp=2&from=" + puk + "&to=" + myPuk + "&username=x");
        MainActivity activity = start();
        RecyclerView inbox = activity.findViewById(R.id.inbox_mainlist);
        waitForRows(inbox, 1);
        View row = inbox.getChildAt(0);
        assertEquals("Ivy Doe", text(row, R.id.inb_username));
        assertEquals("2", text(row, R.id.inb_msgcounter));
        assertEquals(View.VISIBLE, row.findViewById(R.id.inb_msgcounter).getVisibility());
        tap(row.findViewById(R.id.inb_container));
        Support.idle(100);
        assertEquals("CHAT", MainActivity.UI_STATE);
        // performLongClick returns true when a listener handled it. The row must then leave both
        // the list and the backend's inbox.
        assertTrue(row.findViewById(R.id.inb_container).performLongClick());
        waitForRows(inbox, 0);
        Support.waitForServer(() -> call("api/inbox?puk=" + myPuk).getJSONArray("data").length() == 0);
    }
}
