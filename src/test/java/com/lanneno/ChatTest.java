/*
 * Tests the chat screen of MainActivity against the local backend. Each test logs in a fresh user
 * on this device and registers a contact whose requests the tests send straight to the backend.
 * open() follows the contact if needed and shows Fragment_Chat. Pushes the backend keeps for this
 * device reach the app only when Support.deliverPushes hands them to PushRelayService. Results are
 * checked through the Ad_Chat rows and through the backend's chat, inbox and pushes endpoints.
 */
package com.lanneno;

import static com.lanneno.Support.call;
import static com.lanneno.Support.tap;
import static com.lanneno.Support.text;
import static com.lanneno.Support.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.DataSetObserver;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Base64;
import android.view.View;
import android.view.WindowManager;
import android.webkit.MimeTypeMap;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.Gson;
import com.lanneno.adaps.Ad_Chat;
import com.lanneno.fragments.Fragment_Chat;
import com.lanneno.myitems.Contact;
import com.lanneno.myitems.Utils;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ChatTest {

    /**
     * The contact is registered with this push token, so pushesOf(OTHER_TOKEN) reads back the
     * pushes the app caused for the contact.
     */
    static final String OTHER_TOKEN = "other-device";
    /**
     * Puk tokens of the logged-in user and the contact, and the contact's generated username,
     * which the banner texts embed.
     */
    String me, other, otherName;
    ActivityController<MainActivity> controller;
    MainActivity activity;
    Fragment_Chat chat;

    @Before
    public void login() throws Exception {
        Support.backend();
        // loggedIn registers with this device's FirebaseInstanceId token and saves the user data,
        // so the activity built next starts as this user.
        me = Support.loggedIn("Me").getString("puk_token");
        JSONObject contact = Support.register("Olga", "o", OTHER_TOKEN);
        other = contact.getString("puk_token");
        otherName = contact.getString("username");
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    /** A chat left open would go on taking the next test's broadcasts. */
    @After
    public void leave() {
        controller.pause();
    }

    private void open() throws Exception {
        // optJSONObject(0) gives null while the user follows nobody, and only then is the follow
        // sent. The second read uses getJSONObject, which throws if the follow did not land.
        JSONObject contact = Support.call("api/contacts?puk=" + me).getJSONArray("data").optJSONObject(0);
        if (contact == null) {
            call("api/follow?type=1&from=" + me + "&to=" + other);
            contact = Support.call("api/contacts?puk=" + me).getJSONArray("data").getJSONObject(0);
        }
        // Gson maps the backend's contact JSON onto Contact by key name, so the keys must match
        // Contact's fields.
        activity.openChat(new Gson().fromJson(contact.toString(), Contact.class));
        // Idling lets the fragment transaction commit; without it the lookup below finds no
        // fragment and chat stays null.
        Support.idle(10);
        chat = (Fragment_Chat) activity.getSupportFragmentManager().findFragmentById(R.id.main_chatcontainer);
    }

    private View view(int id) {
        return chat.getView().findViewById(id);
    }

    private Ad_Chat adapter() {
        // The ListView wraps Ad_Chat in a HeaderViewListAdapter, so the cast must go through
        // getWrappedAdapter.
        return (Ad_Chat) ((HeaderViewListAdapter) ((ListView) view(R.id.ch_mainlist)).getAdapter()).getWrappedAdapter();
    }

    private View row(int position) {
        // Binds a fresh row without a recycled view, so the row shows the adapter's current data
        // even when the list has not laid it out.
        return adapter().getView(position, null, (ListView) view(R.id.ch_mainlist));
    }

    private void otherSays(String message) throws Exception {
        // The message goes into the query unencoded, so callers pass only plain words.
        call("api/send?type=1&message=" + message + "&timestamp=1&from=" + other + "&to=" + me + "&username=o");
    }

    private static List<String> pushesOf(String token) throws Exception {
        // Types are returned in the backend's order, with duplicates kept, so callers test with
        // contains.
        JSONArray kept = call("api/pushes?token=" + token).getJSONArray("data");
        List<String> types = new ArrayList<>();
        for (int i = 0; i < kept.length(); i++) {
            types.add(kept.getJSONObject(i).getString("type"));
        }
        return types;
    }

    private void waitForClosed() throws InterruptedException {
        waitFor(() -> activity.getSupportFragmentManager().findFragmentById(R.id.main_chatcontainer) == null);
        // A closed chat must also leave FLAG_LAYOUT_NO_LIMITS set on the activity window.
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS) != 0);
    }

    @Test
    public void chatShowsBubblesAndSendsAMessage() throws Exception {
        // Both messages are sent before open, so the first load of the chat returns them.
        otherSays("hello");
        otherSays("again");
        open();
        waitFor(() -> adapter().getCount() == 2);
        assertEquals("hello", text(row(0), R.id.msg_grey));
        // Only the first bubble of a run from the contact shows the picture; the second keeps its
        // space as INVISIBLE rather than GONE.
        assertEquals(View.VISIBLE, row(0).findViewById(R.id.msgleft_profilepic).getVisibility());
        assertEquals(View.INVISIBLE, row(1).findViewById(R.id.msgleft_profilepic).getVisibility());
        EditText field = (EditText) view(R.id.ch_textfield);
        // The empty and blank texts are tapped first; the count of 3 below proves neither was
        // added.
        for (String refused : new String[]{"", " "}) {
            field.setText(refused);
            tap(view(R.id.ch_sendbtn));
        }
        field.setText("hi you");
        tap(view(R.id.ch_sendbtn));
        waitFor(() -> adapter().getCount() == 3);
        assertEquals("hi you", text(row(2), R.id.msg_purple));
        assertEquals(View.VISIBLE, row(2).findViewById(R.id.purple_section).getVisibility());
        // Read from the contact's side, the conversation holds the two received messages and the
        // sent one, last.
        JSONArray seen = call("api/chat?from=" + other + "&to=" + me + "&app=x").getJSONArray("data");
        assertEquals(3, seen.length());
        assertEquals("hi you", seen.getJSONObject(2).getString("message"));
        // polling goes on after a failed poll
        String server = Utils.VAR_HTTP;
        // Nothing listens on port 1 of loopback, so every poll in the next second fails. Seeing
        // "back" arrive after the address is restored proves polling survived the failures.
        Utils.VAR_HTTP = "http://127.0.0.1:1/";
        // runFor moves real time and the looper clock together, since the polls make real HTTP
        // requests.
        Support.runFor(1000);
        Utils.VAR_HTTP = server;
        otherSays("back");
        waitFor(() -> adapter().getCount() == 4);
        tap(view(R.id.ch_call));
        assertEquals("Call Support will be available soon", ShadowToast.getTextOfLatestToast());
        tap(view(R.id.ch_attach));
        assertEquals("Attachments will be available soon", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void backClosesTheChatAndStopsPolling() throws Exception {
        open();
        assertEquals("CHAT", MainActivity.UI_STATE);
        tap(view(R.id.ch_tbleft));
        waitForClosed();
        assertEquals("MAIN", MainActivity.UI_STATE);
        otherSays("later");
        Support.runFor(2000);
        // The counter stays at 1, so no poll after closing fetched and read "later".
        assertEquals("1", call("api/inbox?puk=" + me).getJSONArray("data").getJSONObject(0).getString("msgcounter"));
    }

    @Test
    public void hideDialogCancelsOrHidesAndClosesTheChat() throws Exception {
        otherSays("secret");
        open();
        tap(view(R.id.ch_terminatebtn));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Hide Messages", text(dialog.getWindow().getDecorView(), R.id.rc_title));
        // Cancel only dismisses the dialog; the chat stays open for the second attempt.
        tap(dialog.findViewById(R.id.rc_cancel));
        assertFalse(dialog.isShowing());
        tap(view(R.id.ch_terminatebtn));
        dialog = ShadowDialog.getLatestDialog();
        // Done dismisses the dialog, closes the chat and makes the app send close_conv to the
        // contact.
        tap(dialog.findViewById(R.id.rc_done));
        assertFalse(dialog.isShowing());
        waitForClosed();
        Support.waitForServer(() -> pushesOf(OTHER_TOKEN).contains("close_conv"));
        assertEquals("1", call("api/chat?from=" + other + "&to=" + me + "&app=x").getString("totalMsg"));
    }

    @Test
    public void closeConvPushCountsDownAndClosesTheChat() throws Exception {
        otherSays("bye");
        open();
        // The adapter is kept because adapter() needs the fragment's view, which is gone once the
        // chat closes.
        Ad_Chat shown = adapter();
        waitFor(() -> shown.getCount() == 1);
        // a poll already on its way may refill the list before the chat is removed, so the
        // clearing is caught as it happens
        boolean[] cleared = {false};
        // The flag is OR-ed, so a later refill by a poll already under way cannot reset it.
        shown.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                cleared[0] |= shown.getCount() == 0;
            }
        });
        // The contact terminates the conversation, which leaves a push for this device that
        // deliverPushes then relays.
        call("api/terminate?type=1&from=" + other + "&to=" + me);
        Support.deliverPushes();
        assertEquals(View.VISIBLE, view(R.id.ch_timeralert).getVisibility());
        otherSays("meanwhile");
        TextView timer = (TextView) view(R.id.ch_timer);
        // One idle of 5000 ms moves the countdown clock in a single step.
        Support.idle(5000);
        assertEquals("9", timer.getText().toString());
        waitForClosed();
        // The countdown ends at 0 and the list was emptied on the way, even though "meanwhile" may
        // have been polled in.
        assertEquals("0", timer.getText().toString());
        assertTrue(cleared[0]);
        // the countdown's end told the server, which hid what came in meanwhile too
        Support.waitForServer(() -> call("api/chat?from=" + me + "&to=" + other + "&app=x").getString("totalMsg").equals("2"));
    }

    @Test
    public void backDuringTheCloseCountdownStopsIt() throws Exception {
        open();
        call("api/terminate?type=1&from=" + other + "&to=" + me);
        Support.deliverPushes();
        tap(view(R.id.ch_tbleft));
        // No assertion follows: the test fails only if the stopped countdown still fires and
        // throws during the 16 seconds idled below.
        waitForClosed();
        // the countdown would have ended here, on the removed chat
        Support.idle(16000);
    }

    @Test
    public void revealRequestIsDeclinedThenAcceptedAndOlderMessagesReload() throws Exception {
        otherSays("old");
        // The contact's terminate hides "old" from this user's view of the conversation.
        call("api/terminate?type=1&from=" + other + "&to=" + me);
        // Reads this device's kept pushes and drops them, so the terminate push is not relayed
        // into the chat opened below.
        call("api/pushes?token=" + FirebaseInstanceId.getInstance().getToken());
        otherSays("new");
        open();
        TextView reveal = (TextView) view(R.id.ch_revealbtn);
        // Only "new" loads, and the reveal button shows because older messages are hidden.
        waitFor(() -> reveal.getVisibility() == View.VISIBLE && adapter().getCount() == 1);
        tap(reveal);
        // The tap replaces the button text and sends reveal_conv to the contact.
        assertEquals("Request sent!\n Waiting for confirmation", reveal.getText().toString());
        Support.waitForServer(() -> pushesOf(OTHER_TOKEN).contains("reveal_conv"));
        // A no answer sets the banner and restores the button text so the request can be made
        // again.
        call("api/confirm_reveal?type=1&answer=no&from=" + other + "&to=" + me);
        Support.deliverPushes();
        assertEquals(otherName + " declined your request", text(chat.getView(), R.id.ch_notifmsg));
        assertEquals("Reveal older messages", reveal.getText().toString());
        call("api/confirm_reveal?type=1&answer=yes&from=" + other + "&to=" + me);
        Support.deliverPushes();
        assertEquals(otherName + " accepted your request", text(chat.getView(), R.id.ch_notifmsg));
        // A yes answer reloads, putting "old" first, and then the reveal button goes.
        waitFor(() -> adapter().getCount() == 2);
        assertEquals("old", text(row(0), R.id.msg_grey));
        waitFor(() -> reveal.getVisibility() == View.GONE);
    }

    @Test
    public void revealConvPushAsksAndTheAnswerReachesTheRequester() throws Exception {
        otherSays("x");
        // This time this user is the one who terminates, so the contact asks to reveal.
        call("api/terminate?type=1&from=" + me + "&to=" + other);
        open();
        // an earlier answer's banner hid the yes and no buttons
        call("api/confirm_reveal?type=1&answer=no&from=" + other + "&to=" + me);
        // The reveal request leaves a push for this device, which must show the question with yes
        // and no buttons.
        call("api/reveal?type=1&from=" + other + "&to=" + me);
        Support.deliverPushes();
        assertEquals(View.VISIBLE, view(R.id.chat_notifcontainer).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.ch_yesbtn).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.ch_nobtn).getVisibility());
        assertEquals("Allow " + otherName + " to see older messages ?", text(chat.getView(), R.id.ch_notifmsg));
        tap(view(R.id.ch_yesbtn));
        // Tapping yes sends accept_reveal to the contact.
        Support.waitForServer(() -> pushesOf(OTHER_TOKEN).contains("accept_reveal"));
        assertEquals("0", call("api/chat?from=" + other + "&to=" + me + "&app=x").getString("totalMsg"));
    }

    /**
     * typeNameText is read in triples of type, file name and content. Each content is
     * Base64-encoded, and the array goes as a form-encoded JSON body under files_array. A length
     * that is not a multiple of 3 throws ArrayIndexOutOfBoundsException.
     */
    private void upload(String from, String to, String... typeNameText) throws Exception {
        JSONArray files = new JSONArray();
        for (int i = 0; i < typeNameText.length; i += 3) {
            files.put(new JSONObject().put("type", typeNameText[i]).put("file_name", typeNameText[i + 1])
                    .put("timestamp", "1").put("selected_file", Base64.encodeToString(typeNameText[i + 2].getBytes(), Base64.DEFAULT)));
        }
        Support.fetch("api/send_file?type=1&from=" + from + "&to=" + to,
                "files_array=" + Support.enc(new JSONObject().put("data", files).toString()));
    }

    @Test
    public void pickedPhotosAndDocumentsAreEchoedAndUploaded() throws Exception {
        open();
        File photo = File.createTempFile("pic", ".png");
        Files.write(photo.toPath(), "png-bytes".getBytes());
        File doc = File.createTempFile("notes", ".txt");
        Files.write(doc.toPath(), "my notes".getBytes());
        // The picker results are fed straight to onActivityResult, each intent carrying a list of
        // file paths.
        chat.onActivityResult(233, Activity.RESULT_OK, new Intent().putStringArrayListExtra("SELECTED_PHOTOS",
                new ArrayList<>(Collections.singletonList(photo.getPath()))));
        chat.onActivityResult(234, Activity.RESULT_OK, new Intent().putStringArrayListExtra("SELECTED_DOCS",
                new ArrayList<>(Collections.singletonList(doc.getPath()))));
        // Both files are echoed at once, before any upload finishes, so the count is checked
        // without waiting.
        assertEquals(2, adapter().getCount());
        assertEquals(View.VISIBLE, row(0).findViewById(R.id.purple_sentpic).getVisibility());
        assertEquals(doc.getName(), text(row(1), R.id.purple_docname));
        // The "Sent" toast appears once the upload has answered.
        waitFor(() -> "Sent".equals(ShadowToast.getTextOfLatestToast()));
        JSONArray seen = call("api/chat?from=" + other + "&to=" + me + "&app=x").getJSONArray("data");
        assertEquals(2, seen.length());
        assertEquals("img", seen.getJSONObject(0).getString("type"));
        assertEquals(doc.getName(), seen.getJSONObject(1).getString("file_name"));
        // The stored document is fetched back from its file_url under ghostbox/ and must hold the
        // original bytes.
        assertEquals("my notes", new String(Support.fetch("ghostbox/" + seen.getJSONObject(1).getString("file_url"), null)));
    }

    @Test
    public void receivedFilesShowAndDocumentsDownloadOrOpen() throws Exception {
        // The contact uploads two documents and an image, read back as grey rows in the same
        // order.
        upload(other, me, "doc", "a.txt", "alpha", "doc", "b.txt", "beta", "img", "c.png", "gamma");
        open();
        waitFor(() -> adapter().getCount() == 3);
        assertEquals("a.txt", text(row(0), R.id.grey_docname));
        assertEquals(View.VISIBLE, row(2).findViewById(R.id.grey_sentpic).getVisibility());
        File local = new File(Environment.getExternalStorageDirectory(), "CyberChat/a.txt");
        tap(row(0).findViewById(R.id.grey_docname));
        // The first tap downloads a.txt into CyberChat on external storage; 5 is the length of
        // "alpha".
        waitFor(() -> local.length() == 5);
        assertEquals("alpha", new String(Files.readAllBytes(local.toPath())));
        // The mapping lets the ACTION_VIEW intent for b.txt carry the text/plain type.
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("txt", "text/plain");
        tap(row(1).findViewById(R.id.grey_docname));
        // The second tap starts a view intent on b.txt through the app's content provider.
        Intent view = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("content://com.lanneno.provider/external/CyberChat/b.txt", view.getData().toString());
        assertEquals("text/plain", view.getType());
    }

    @Test
    public void reopenedChatShowsOwnFilesAndTheMessagesAfterThem() throws Exception {
        // Files and a message sent by this user must reload as purple rows, in the order sent.
        upload(me, other, "img", "mine.png", "png", "doc", "mine.txt", "text");
        call("api/send?type=1&message=after&timestamp=1&from=" + me + "&to=" + other + "&username=me");
        open();
        waitFor(() -> adapter().getCount() == 3);
        assertEquals(View.VISIBLE, row(0).findViewById(R.id.purple_sentpic).getVisibility());
        assertEquals("mine.txt", text(row(1), R.id.purple_docname));
        assertEquals("after", text(row(2), R.id.msg_purple));
    }

    @Test
    public void pushRelayBroadcastsThePushTypeAndIgnoresPushesWithoutOne() {
        List<String> received = new ArrayList<>();
        LocalBroadcastManager.getInstance(activity).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent.getStringExtra("type"));
            }
        }, new IntentFilter(Utils.VAR_NOTIF_CHAT));
        // One push carries a type and one does not; only the typed one may reach the receiver on
        // Utils.VAR_NOTIF_CHAT.
        PushRelayService relay = Robolectric.setupService(PushRelayService.class);
        relay.onMessageReceived(new RemoteMessage(Collections.singletonMap("type", "reveal_conv")));
        relay.onMessageReceived(new RemoteMessage(Collections.singletonMap("other", "x")));
        // idle(0) runs the broadcasts already queued on the main looper without moving the clock.
        Support.idle(0);
        assertEquals(Collections.singletonList("reveal_conv"), received);
    }
}
