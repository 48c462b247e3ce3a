/*
 * Shows one conversation with a single contact and keeps it current by polling. The contact
 * arrives as JSON in the "data" argument. getChatMsgs fetches the server's whole message array,
 * appends only the entries past myData.size(), and reschedules itself 500 ms after each response
 * while canGetChat is true. Typed text goes out through insertMsg and appears in the list when a
 * poll returns it. A local broadcast receiver, held while the screen is resumed, turns server
 * pushes into a 15-second closing countdown or a slide-down banner for reveal requests and
 * answers. msg_count and rcv_count count each side's consecutive messages, so only the first of a
 * run is flagged to show the picture.
 */
package com.lanneno.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Handler;
import android.os.Vibrator;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.gson.Gson;
import com.lanneno.Ghostbox;
import com.lanneno.MainActivity;
import com.lanneno.R;
import com.lanneno.adaps.Ad_Chat;
import com.lanneno.myitems.Contact;
import com.lanneno.myitems.MyCustomBounceInterpolator;
import com.lanneno.myitems.MyMessage;
import com.lanneno.myitems.Utils;
import com.lanneno.myitems.VolleyRequestQue;

import droidninja.filepicker.FilePickerBuilder;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fragment owns its polling loop, the receiver registration and the countdown, so the
 * lifecycle methods at the end must stop each of them when the view goes away.
 */
public class Fragment_Chat extends Fragment {

    /**
     * Kept from onCreateView so the dialogs opened later can inflate their layouts without asking
     * for a new inflater.
     */
    LayoutInflater mInflater;
    EditText field_message;
    TextView sendbtn, tb_title, btn_reveal, btn_timer, ch_timeralert;
    ImageView btn_terminate, btn_call, btn_back, ch_timeralert_lock, btn_attach;
    MyMessage purpleobj, greyobj;
    /**
     * The contact's puk, copied once in onCreateView and passed as the second party to every poll.
     */
    String otherpuk;
    JSONObject ob;
    RelativeLayout notif_container, chatContainer;
    TextView notif_msg, notif_yesbtn, notif_nobtn;
    BroadcastReceiver mRegistrationReceiver;
    JSONArray sendJArray;
    JSONObject sendJinitial, sendJmain;
    Contact contact;
    /**
     * Static, so one reference is shared by every instance of this fragment. onDestroyView cancels
     * whatever timer it holds.
     */
    public static CountDownTimer mTimer;
    /**
     * Static copy of the contact's puk. The reveal banner's yes and no handlers send it as the
     * recipient of the answer.
     */
    public static String to_contact;
    /**
     * Backs the adapter, which is given this same list. Its size doubles as the number of server
     * entries already taken in, because each poll resumes reading the server array at
     * myData.size(). Anything that adds or removes items locally, such as insertImg, insertFile or
     * a clear, moves that start index. For example, a cleared list with 7 entries on the server
     * rebuilds all 7.
     */
    ArrayList<MyMessage> myData;
    ListView mList;
    Ad_Chat adapterForChat;
    RListener mListener;
    /**
     * Run lengths of consecutive outgoing (msg_count) and incoming (rcv_count) messages. Each is
     * reset to 0 when the other side adds one. For the server sequence user 1, 1, 2, msg_count
     * goes 1, 2, then rcv_count becomes 1 and msg_count drops to 0. A count of 1 marks the first
     * message of a run.
     */
    int msg_count, rcv_count;
    /**
     * Static gate for the polling loop. It is set true in onCreateView before the first poll and
     * false in onDestroyView. A response that finds it false schedules no further poll.
     */
    public static boolean canGetChat;
    /**
     * Created along with the fragment, so its callbacks run on the thread that constructed it. It
     * is the only handler the polling loop posts to, which lets removeCallbacks cancel a pending
     * poll.
     */
    final Handler getChatHandler = new Handler();
    /**
     * Static, and replaced each time a poll is scheduled, so removeCallbacks always targets the
     * most recently posted poll.
     */
    public static Runnable chatRunnable;
    /**
     * isRevealDisplayed stays true once the reveal button has slid in, so its animation plays only
     * once per fragment instance. listScrolling is true from the first scroll callback until the
     * list comes to rest.
     */
    boolean should_anim = true, isRevealDisplayed = false, listScrolling;
    int seconds = 0, frequenter_rate = 15;
    /**
     * Gate for the reveal button. It starts true and is set false when a request is sent.
     */
    boolean canClickReveal = true;
    private static final int FILE_SELECT_CODE = 0;
    /**
     * photoPaths is handed to the picker as the already-selected set. Both lists are replaced with
     * fresh copies on each picker result.
     */
    ArrayList<String> docPaths, photoPaths;
    List<String> filepaths;
    View view, header;
    Uri file_uri;
    boolean isExternalStorageDocument;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with a null root, so the layout's own root layout parameters are not applied
        // against the container.
        view = inflater.inflate(R.layout.fragment_chat_main, null);
        // An empty view added as the list header. It occupies position 0, which shifts every
        // message down by one.
        header = inflater.inflate(R.layout.empty_chat_headerhelper, null);
        mInflater = inflater;
        // Clears FLAG_LAYOUT_NO_LIMITS while the chat is shown. Each way of leaving the chat
        // (back, terminate, countdown end) adds the flag again.
        getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        // setStatusBarColor exists only from API 21 on.
        getActivity().getWindow().setStatusBarColor(getActivity().getResources().getColor(R.color.c_red));
        // Must be true before the first getChatMsgs call below. Otherwise its response would stop
        // the loop after a single fetch.
        canGetChat = true;
        final InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
        // Precondition: the fragment's arguments must hold a "data" string with the contact as
        // JSON. Without arguments getArguments() returns null and this line throws.
        String bundledata = getArguments().getString("data");
        btn_call = (ImageView) view.findViewById(R.id.ch_call);

        // Every button here follows the same touch pattern: ACTION_DOWN plays the bounce animation
        // and ACTION_UP performs the action. Returning true consumes the whole gesture so
        // ACTION_UP is delivered. The call button only shows a toast.
        btn_call.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent ev) {
                switch (ev.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        animateBtn(btn_call);
                        break;
                    case MotionEvent.ACTION_UP:
                        Utils.showToast("Call Support will be available soon");
                        break;
                }
                return true;
            }
        });
        // Gson returns null for a null string, and then the next line throws. Malformed JSON
        // throws a Gson parse exception instead.
        contact = new Gson().fromJson(bundledata, Contact.class);
        to_contact = contact.getPuk();
        //Initialize the json array and the json object
        sendJArray = new JSONArray();
        sendJmain = new JSONObject();
        sendJinitial = new JSONObject();
        // Dispatches on the intent's "type" extra. An intent without that extra makes type null,
        // and the first equals call throws.
        mRegistrationReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String type = intent.getStringExtra("type");
                if (type.equals("chat")) {
                    Utils.getStringFromPref(Utils.VAR_USER_PKEN);
                } else if (type.equals("close_conv")) {
                    // The countdown starts only while MainActivity.UI_STATE reads "CHAT". This
                    // class only ever assigns "MAIN", when the chat is left.
                    if (MainActivity.UI_STATE.equals("CHAT")) {
                        ch_timeralert.setVisibility(View.VISIBLE);
                        ch_timeralert_lock.setVisibility(View.VISIBLE);
                        animateBtn(ch_timeralert);
                        animateBtn(ch_timeralert_lock);
                        ((Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE)).vibrate(50);
                        doTimer();
                    }
                } else if (type.equals("reveal_conv")) {
                    // Unlike the other branches, the reveal request banner is shown without
                    // checking UI_STATE.
                    Animation anim = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_down);
                    anim.setDuration(350);
                    notif_container.setVisibility(View.VISIBLE);
                    notif_container.startAnimation(anim);
                    // Both answer buttons get new listeners each time a request arrives, so they
                    // always answer the latest request for this contact.
                    notif_msg.setText("Allow " + contact.getUname() + " to see older messages ?");
                    // an earlier answer's banner hid them
                    notif_nobtn.setVisibility(View.VISIBLE);
                    notif_yesbtn.setVisibility(View.VISIBLE);
                    notif_nobtn.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View view, MotionEvent ev) {
                            switch (ev.getAction()) {
                                case MotionEvent.ACTION_DOWN:
                                    animateBtn(notif_nobtn);
                                    break;
                                case MotionEvent.ACTION_UP:
                                    // The answer goes out as "no" from the stored user puk to
                                    // to_contact. The banner slides away at once, without waiting
                                    // for the server.
                                    sendNotifResponse("no", Utils.getStringFromPref(Utils.VAR_USER_PKEN), to_contact);
                                    closeNotification();
                                    break;
                            }
                            return true;
                        }
                    });
                    notif_yesbtn.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View view, MotionEvent ev) {
                            switch (ev.getAction()) {
                                case MotionEvent.ACTION_DOWN:
                                    animateBtn(notif_yesbtn);
                                    break;
                                case MotionEvent.ACTION_UP:
                                    sendNotifResponse("yes", Utils.getStringFromPref(Utils.VAR_USER_PKEN), to_contact);
                                    closeNotification();
                                    break;
                            }
                            return true;
                        }
                    });
                } else if (type.equals("decline_reveal")) {
                    if (MainActivity.UI_STATE.equals("CHAT")) {
                        btn_reveal.setText("Reveal older messages");
                        canClickReveal = true;
                        Animation anim = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_down);
                        anim.setDuration(350);
                        notif_container.setVisibility(View.VISIBLE);
                        notif_container.startAnimation(anim);
                        notif_msg.setText(contact.getUname() + " declined your request");
                        // Both buttons are hidden because this banner only informs. It closes by
                        // itself 3000 ms later.
                        notif_nobtn.setVisibility(View.GONE);
                        notif_yesbtn.setVisibility(View.GONE);
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                closeNotification();
                            }
                        }, 3000);
                    }
                } else if (type.equals("accept_reveal")) {
                    if (MainActivity.UI_STATE.equals("CHAT")) {
                        Animation anim = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_down);
                        anim.setDuration(350);
                        notif_container.setVisibility(View.VISIBLE);
                        notif_container.startAnimation(anim);
                        // Same informational banner as for a decline, but here the list is rebuilt
                        // below.
                        notif_msg.setText(contact.getUname() + " accepted your request");
                        notif_nobtn.setVisibility(View.GONE);
                        notif_yesbtn.setVisibility(View.GONE);
                        // Clearing the list makes the next poll start from index 0, so the whole
                        // server array is loaded again, older messages included, with new runs.
                        myData.clear();
                        // Both run counters restart at zero so the rebuilt list computes its
                        // picture flags from the first message.
                        msg_count = 0;
                        rcv_count = 0;
                        adapterForChat.notifyDataSetChanged();
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                closeNotification();
                            }
                        }, 3000);
                    }
                }
            }
        };
        // Registered here and again in onResume, which drops this registration first. onPause
        // is the only place it is unregistered.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mRegistrationReceiver,
                new IntentFilter(Utils.VAR_NOTIF_CHAT));
        // Same value as to_contact, kept as an instance field for the poll calls.
        otherpuk = contact.getPuk();
        myData = new ArrayList<>();
        notif_container = (RelativeLayout) view.findViewById(R.id.chat_notifcontainer);
        notif_msg = (TextView) view.findViewById(R.id.ch_notifmsg);
        notif_nobtn = (TextView) view.findViewById(R.id.ch_nobtn);
        notif_yesbtn = (TextView) view.findViewById(R.id.ch_yesbtn);
        btn_timer = (TextView) view.findViewById(R.id.ch_timer);
        chatContainer = (RelativeLayout) view.findViewById(R.id.ch_txtfieldcontainer);
        // The adapter holds myData itself. Every change to the list must be followed by
        // notifyDataSetChanged on the main thread.
        adapterForChat = new Ad_Chat(getActivity(), myData, contact.getUname(), contact.getProfilePic());
        mList = (ListView) view.findViewById(R.id.ch_mainlist);
        field_message = (EditText) view.findViewById(R.id.ch_textfield);
        sendbtn = (TextView) view.findViewById(R.id.ch_sendbtn);
        tb_title = (TextView) view.findViewById(R.id.ch_tbtitle);
        btn_reveal = (TextView) view.findViewById(R.id.ch_revealbtn);
        btn_terminate = (ImageView) view.findViewById(R.id.ch_terminatebtn);
        btn_back = (ImageView) view.findViewById(R.id.ch_tbleft);
        btn_attach = (ImageView) view.findViewById(R.id.ch_attach);
        tb_title.setText(contact.getUname());
        mList.setAdapter(adapterForChat);
        // From API 19 on, a header may be added after setAdapter, and ListView then wraps the
        // adapter. That is why positions in the list run one ahead of myData indexes.
        mList.addHeaderView(header);
        ch_timeralert = (TextView) view.findViewById(R.id.ch_timeralert);
        ch_timeralert_lock = (ImageView) view.findViewById(R.id.ch_timeralert_lock);
        mList.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Any scroll callback marks the list as scrolling, including those fired by layout
                // changes. Only the idle state clears it again.
                listScrolling = true;
            }

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                if (scrollState == SCROLL_STATE_IDLE) {
                    listScrolling = false;
                }
            }
        });
        btn_terminate.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View view, MotionEvent ev) {
                switch (ev.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        animateBtn(btn_terminate);
                        break;
                    case MotionEvent.ACTION_UP:
                        //Open terminate dialog box
                        openTerminateDialog();
                        break;
                }
                return true;
            }
        });
        // canClickReveal blocks repeat requests while one is pending.
        btn_reveal.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View view, MotionEvent ev) {
                switch (ev.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        animateBtn(btn_reveal);
                        break;
                    case MotionEvent.ACTION_UP:
                        // Set before the request goes out; while it is false a tap sends nothing.
                        // It is reset when the other user declines or the response cannot be parsed.
                        if (!canClickReveal) {
                            break;
                        }
                        canClickReveal = false;
                        // The text stays until a decline broadcast resets it.
                        btn_reveal.setText("Request sent!\n Waiting for confirmation");
                        // The request goes from the stored user puk to the contact's puk.
                        sendReveal(Utils.getStringFromPref(Utils.VAR_USER_PKEN), contact.getPuk());
                        break;
                }
                return true;
            }
        });
        btn_back.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View view, MotionEvent ev) {
                switch (ev.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        animateBtn(btn_back);
                        break;
                    case MotionEvent.ACTION_UP:
                        // The shown messages are dropped at once, before the fragment is removed.
                        // UI_STATE becomes "MAIN", so close, decline and accept broadcasts no
                        // longer change this screen.
                        myData.clear();
                        adapterForChat.notifyDataSetChanged();
                        MainActivity.UI_STATE = "MAIN";
                        //hide the keyoboard
                        View viewer = getActivity().getCurrentFocus();
                        if (viewer != null) {
                            InputMethodManager imm = (InputMethodManager) getActivity()
                                    .getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(viewer.getWindowToken(), 0);
                        }
                        //Remove the fragment from activity
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                getFragmentManager().beginTransaction().remove(Fragment_Chat.this).commit();
                                //restore the window layout flag cleared when the chat opened
                                getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
                            }
                        }, 1000);
                        break;
                }
                return true;
            }
        });
        // ALWAYS_SCROLL plus stackFromBottom keeps the newest messages pinned to the bottom, as a
        // chat transcript expects.
        mList.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
        mList.setStackFromBottom(true);
        // Fades the list in over 1000 ms when the screen opens.
        Animation anim = new AlphaAnimation(0.0f, 1.0f);
        anim.setDuration(1000);
        mList.startAnimation(anim);
        // The scroll is posted to the list, so it runs after the current layout pass instead of
        // against an unmeasured list.
        scrollMyListViewToBottom(mList, adapterForChat);
        // Jumps to the newest message after every notifyDataSetChanged, including the one at the
        // end of each poll. The header sits at position 0, so the last message is at getCount().
        adapterForChat.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                super.onChanged();
                // notifyDataSetChanged fires after each poll, so this selection also pulls the
                // view to the bottom if the user had scrolled up.
                mList.setSelection(adapterForChat.getCount());
            }
        });
        // Attachments only show a toast here. showFileDialog is never reached from this button.
        btn_attach.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View view, MotionEvent ev) {
                switch (ev.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        animateBtn(btn_attach);
                        break;
                    case MotionEvent.ACTION_UP:
                        Utils.showToast("Attachments will be available soon");
                        break;
                }
                return true;
            }
        });
        field_message.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // The alpha only dims the send button when the field is empty. The send handler
                // makes its own emptiness check.
                if (charSequence.toString().length() == 0) {
                    sendbtn.setAlpha(.5f);
                } else {
                    sendbtn.setAlpha(1);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });
        sendbtn.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View view, MotionEvent ev) {
                switch (ev.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        animateBtn(sendbtn);
                        break;
                    case MotionEvent.ACTION_UP:
                        // Rejects only the exact strings "" and " ". Two spaces, for example, pass
                        // and are sent.
                        if (!field_message.getText().toString().equals("") && !field_message.getText()
                                .toString().equals(" ")) {
                            // This local object shadows the field of the same name. It is not
                            // added to myData, so the message shows up only when a poll returns
                            // it.
                            MyMessage purpleobj = new MyMessage();
                            purpleobj.setMessage(field_message.getText().toString());
                            purpleobj.setTimestamp(getTstamp());
                            purpleobj.setFileType("msg");
                            purpleobj.setMsgIsPurple(true);
                            // The outgoing run is counted here and again when the poll returns the
                            // message, because getChatMsgs increments msg_count for every user "1"
                            // entry.
                            rcv_count = 0;
                            msg_count += 1;
                            if (msg_count > 1) {
                                purpleobj.setShouldShowPic(false);
                            } else {
                                purpleobj.setShouldShowPic(true);
                            }
                            String messg = field_message.getText().toString();
                            // insertMsg declares UnsupportedEncodingException. It and any other
                            // failure are only printed, and the field is still cleared below.
                            try {
                                String from = Utils.getStringFromPref(Utils.VAR_USER_PKEN);
                                String to = contact.getPuk();
                                String uname = Utils.getStringFromPref(Utils.VAR_USER_NAME);
                                // A fresh timestamp is taken here, a moment after the one set on
                                // the local object above.
                                insertMsg(messg, getTstamp(), from, to, uname);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            scrollMyListViewToBottom(mList, adapterForChat);
                            // The field is cleared right after the request is queued, without
                            // waiting for the server's reply.
                            field_message.setText("");
                            // Fetches at once so the sent text appears without waiting for the
                            // scheduled poll. This response also schedules a follow-up, as every
                            // poll response does.
                            getChatMsgs(Utils.getStringFromPref(Utils.VAR_USER_PKEN), otherpuk);
                        }
                        break;
                }
                return true;
            }
        });
        // Starts the polling loop. Each response schedules the next request.
        getChatMsgs(Utils.getStringFromPref(Utils.VAR_USER_PKEN), otherpuk);
        scrollMyListViewToBottom(mList, adapterForChat);
        return view;
    }

    /**
     * Dialog box for terminating the conversation.
     * open when the terminate button is pressed
     */
    private void openTerminateDialog() {
        // A Dialog with a custom layout. The title bar is removed and the window background made
        // transparent, so only the inflated view shows.
        final Dialog builder = new Dialog(getActivity());
        View dialog = mInflater.inflate(R.layout.util_alertdialog_removechat, null);
        builder.requestWindowFeature(Window.FEATURE_NO_TITLE);
        builder.setContentView(dialog);
        TextView title = (TextView) dialog.findViewById(R.id.rc_title);
        TextView msg = (TextView) dialog.findViewById(R.id.rc_message);
        TextView hint = (TextView) dialog.findViewById(R.id.rc_hint);
        final TextView cancelbtn = (TextView) dialog.findViewById(R.id.rc_cancel);
        final TextView donebtn = (TextView) dialog.findViewById(R.id.rc_done);
        title.setText("Hide Messages");
        msg.setText("Do you want to hide all the messages? ");
        // This text only describes the server side. Locally, confirming clears the list and sends
        // terminateChat.
        hint.setText("Note: This does not delete the messages, but only hides and closes your " +
                "friend's chat after 15 seconds");
        cancelbtn.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View view, MotionEvent ev) {
                switch (ev.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        animateBtn(cancelbtn);
                        break;
                    case MotionEvent.ACTION_UP:
                        builder.dismiss();
                        break;
                }
                return true;
            }
        });
        donebtn.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View view, MotionEvent ev) {
                switch (ev.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        animateBtn(donebtn);
                        break;
                    case MotionEvent.ACTION_UP:
                        // Read before the list is cleared. The terminate request goes from the
                        // stored user puk to the contact.
                        String from = Utils.getStringFromPref(Utils.VAR_USER_PKEN);
                        String to = contact.getPuk();
                        // Clearing and switching UI_STATE to "MAIN" happen before the request is
                        // sent, so the screen empties even if the server call fails.
                        myData.clear();
                        adapterForChat.notifyDataSetChanged();
                        MainActivity.UI_STATE = "MAIN";
                        terminateChat(from, to);
                        //hide the keyoboard
                        View viewer = getActivity().getCurrentFocus();
                        if (viewer != null) {
                            InputMethodManager imm = (InputMethodManager) getActivity()
                                    .getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(viewer.getWindowToken(), 0);
                        }
                        //Remove the fragment from activity
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                getFragmentManager().beginTransaction().remove(Fragment_Chat.this).commit();
                                //restore the window layout flag cleared when the chat opened
                                getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
                            }
                        }, 1000);
                        builder.dismiss();
                        break;
                }
                return true;
            }
        });
        // Without a transparent window background, the dialog frame would show around the custom
        // layout.
        builder.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        builder.show();
    }

    /**
     * Slides the notification away after the user has answered
     * or after the answer has been shown
     */
    private void closeNotification() {
        // Slides the banner up over 350 ms, the reverse of the slide_down used to show it.
        Animation anim = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_up);
        anim.setDuration(350);
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Visibility changes only when the animation ends. Setting GONE first would stop
                // the view from drawing the slide.
                notif_container.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        notif_container.startAnimation(anim);
    }

    /**
     * Runs a 15s countdown after the other user has closed the conversation
     */
    private void doTimer() {
        // Counts 15000 ms in 1000 ms steps. onTick receives the time left, and onFinish runs once
        // when it reaches zero.
        mTimer = new CountDownTimer(15000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Integer division truncates, so 2900 ms left shows as "2". Timer drift can
                // therefore skip a number now and then.
                btn_timer.setText("" + (int) (millisUntilFinished / 1000));
                // The check compares the displayed text, so the device buzzes on each of the last
                // three whole seconds shown.
                if (btn_timer.getText().toString().equals("3") || btn_timer.getText().toString().equals("2")
                        || btn_timer.getText().toString().equals("1")) {
                    ((Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE)).vibrate(50);
                }
            }

            @Override
            public void onFinish() {
                // The timer has already finished, so this cancel changes no count.
                mTimer.cancel();
                String from = Utils.getStringFromPref(Utils.VAR_USER_PKEN);
                String uid = contact.getPuk();
                // Tells the server the countdown ran out, with the same user and contact puks as
                // the other requests.
                confirmTerminate(from, uid);
                //clear the shown messages
                if (myData != null) {
                    myData.clear();
                    adapterForChat.notifyDataSetChanged();
                }
                // Leaves the counter at "0" and hides the lock banner before the fragment goes
                // away.
                btn_timer.setText("0");
                ch_timeralert.setVisibility(View.GONE);
                ch_timeralert_lock.setVisibility(View.GONE);
                //buzz the device so the user knows the chat was closed
                ((Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE)).vibrate(150);
                //Remove the fragment from activity
                getFragmentManager().beginTransaction().remove(Fragment_Chat.this).commit();
                //restore the window layout flag cleared when the chat opened
                getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
            }
        };
        mTimer.start();
    }

    /**
     * Get the timeStamp
     *
     * @return the timeStamp
     */
    private String getTstamp() {
        // 12-hour clock with an AM/PM marker in the default locale, for example 14:05 becomes
        // "02:05 PM". It holds no date, so the value is for display only.
        DateFormat dateFormat = new SimpleDateFormat("hh:mm a");
        Date date = new Date();
        return dateFormat.format(date);
    }

    /**
     * Show the custom dialog with two options: image or document.
     *
     * @param context Context given by caller
     */
    private void showFileDialog(Context context) {
        // Two-choice picker dialog built the same way as the terminate dialog.
        final Dialog builder = new Dialog(context);
        View dialog = mInflater.inflate(R.layout.util_chosedialog, null);
        builder.requestWindowFeature(Window.FEATURE_NO_TITLE);
        builder.setContentView(dialog);
        final LinearLayout media = (LinearLayout) dialog.findViewById(R.id.cd_galbtn);
        final LinearLayout doc = (LinearLayout) dialog.findViewById(R.id.cd_docbtn);
        TextView title = (TextView) dialog.findViewById(R.id.cd_title);
        title.setText("Select file type");
        final TextView cancelbtn = (TextView) dialog.findViewById(R.id.cd_cancel);
        cancelbtn.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View view, MotionEvent ev) {
                switch (ev.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        animateBtn(cancelbtn);
                        break;
                    case MotionEvent.ACTION_UP:
                        builder.dismiss();
                        break;
                }
                return true;
            }
        });
        // The pressed row turns light gray on ACTION_DOWN. ACTION_CANCEL or ACTION_UP restores
        // white, so a drag that leaves the row does not stay highlighted.
        media.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View view, MotionEvent ev) {
                switch (ev.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        media.setBackgroundResource(R.color.c_light_gray);
                        animateBtn(media);
                        break;
                    case MotionEvent.ACTION_CANCEL:
                        media.setBackgroundResource(R.color.purewhite);
                        break;
                    case MotionEvent.ACTION_UP:
                        media.setBackgroundResource(R.color.purewhite);
                        // Opens the photo picker for at most 5 photos, preselecting the current
                        // photoPaths. The picker is started from this fragment, so its result
                        // comes back to onActivityResult here.
                        FilePickerBuilder.getInstance().setMaxCount(5).setSelectedFiles(photoPaths)
                                .setActivityTheme(R.style.PickerTheme).pickPhoto(Fragment_Chat.this);
                        builder.dismiss();
                        break;
                }
                return true;
            }
        });
        // The document row only shows a toast and closes the dialog.
        doc.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View view, MotionEvent ev) {
                switch (ev.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        animateBtn(doc);
                        doc.setBackgroundResource(R.color.c_light_gray);
                        break;
                    case MotionEvent.ACTION_UP:
                        doc.setBackgroundResource(R.color.purewhite);
                        Utils.showToast("Dic support is coming soon");
                        builder.dismiss();
                        break;
                    case MotionEvent.ACTION_CANCEL:
                        doc.setBackgroundResource(R.color.purewhite);
                        break;
                }
                return true;
            }
        });
        builder.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        builder.show();
    }

    /**
     * Reads a file and encodes its bytes as base64
     *
     * @param file Full path of file(Image or Document) as String
     * @return Encoded string of file as base64
     */
    public String getStringFile(String file) {
        // File.length() is 0 for a file that does not exist, so the array is then empty.
        File f = new File(file);
        // The whole file is held in memory, first as bytes and then as the base64 string, so large
        // files cost about twice their size plus a third.
        byte[] b = new byte[(int) f.length()];
        try {
            BufferedInputStream buf = new BufferedInputStream(new FileInputStream(f));
            buf.read(b, 0, b.length);
            buf.close();

        } catch (FileNotFoundException fe) {
            fe.printStackTrace();
        } catch (IOException ie) {
            ie.printStackTrace();
        }
        // Base64.DEFAULT wraps the output with line breaks every 76 characters. The server
        // receives it that way inside the JSON.
        return Base64.encodeToString(b, Base64.DEFAULT);
    }


    /**
     * Inserts a Document to Message
     *
     * @param filename Name of the file inserted
     * @param fpath    Filepath of the file inserted
     * @param type     File type(doc,img or msg)
     */
    private void insertFile(String fpath, String filename, String type) {
        // Adds an outgoing document bubble locally. It empties the message text and keeps name,
        // path and type for the adapter.
        MyMessage purpleobj = new MyMessage();
        purpleobj.setMessage("");
        purpleobj.setTimestamp(getTstamp());
        purpleobj.setFileName(filename);
        purpleobj.setFilePath(fpath);
        purpleobj.setFileType(type);
        purpleobj.setMsgIsPurple(true);
        // The same run rule as for sent text: only the first outgoing item of a run has the
        // picture flag set.
        msg_count += 1;
        if (msg_count > 1) {
            //this means that this message is not the first
            //of the cluster, so dont show profile pic or username
            purpleobj.setShouldShowPic(false);
        } else {
            purpleobj.setShouldShowPic(true);
        }
        // Adding here raises myData.size(), which is also the index where the next poll starts
        // reading the server array.
        myData.add(purpleobj);
        adapterForChat.notifyDataSetChanged();
    }

    /**
     * Inserts an Image to Message
     *
     * @param msg  Path of the image inserted
     * @param type File type(doc,img or msg)
     */
    private void insertImg(String msg, String type) {
        // Image bubble for a local photo. The same path goes in as both image URL and file path,
        // since there is no remote URL yet.
        MyMessage purpleobj = new MyMessage();
        purpleobj.setMessage("");
        purpleobj.setTimestamp(getTstamp());
        purpleobj.setImageUrl(msg);
        purpleobj.setFileName("");
        purpleobj.setFilePath(msg);
        purpleobj.setFileType(type);
        purpleobj.setMsgIsPurple(true);
        msg_count += 1;
        if (msg_count > 1) {
            purpleobj.setShouldShowPic(false);
        } else {
            purpleobj.setShouldShowPic(true);
        }
        myData.add(purpleobj);
        adapterForChat.notifyDataSetChanged();
    }

    /**
     * Uploads files(doc or img) to the server to be downloaded by the other user
     *
     * @param ob All info of the file
     */
    private void uploadFile(JSONObject ob) {
        // The toast appears when the request is queued. "Sent" follows only if the server answers
        // with response "1".
        Utils.showToast("Sending...");
        // Extra arguments with no placeholder in the format string are ignored by String.format.
        // The files themselves travel in the POST body.
        String url = String.format(Utils.VAR_HTTP + Utils.VAR_SEND_FILE, "1", Utils
                .getStringFromPref(Utils.VAR_USER_PKEN), contact.getPuk(), ob);
        // A POST StringRequest. Volley form-encodes the map from getParams into the request body.
        StringRequest jsonRequest = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        System.out.println(response);
                        try {
                            // A reply that is not JSON only prints the exception, and no toast
                            // appears.
                            JSONObject obj = new JSONObject(response);
                            if (obj.optString("response").equals("1")) {
                                Utils.showToast("Sent");
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                // The whole JSON object, with every selected file base64-encoded, goes in one form
                // field named "files_array".
                params.put("files_array", ob.toString());
                return params;
            }
        };
        // Queued through the application-wide context from Ghostbox instead of the activity.
        VolleyRequestQue.getInstance(Ghostbox.getContext()).addToRequestQueue(jsonRequest);
    }

    /**
     * Public Callback class for interfacing with Activity
     * and passing data
     */
    public interface RListener {
        void onRListenerInteraction(JSONObject ob);
    }

    /**
     * Tells the server that the countdown for the closed chat has finished
     *
     * @param from Current user
     * @param uid  Other user of the chat
     */
    private void confirmTerminate(final String from, String uid) {
        // GET request. The first argument is always "1", followed by the user and the contact.
        String url = String.format(Utils.VAR_HTTP + Utils.VAR_TIMEOUT_CHAT, "1", from, uid);
        StringRequest stringRequest = new StringRequest(Request.Method.GET, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONObject obj = new JSONObject(response);
                            // The reply is parsed, but no branch acts on it. Malformed JSON is
                            // only printed.
                            if (obj.optString("response").equals("1")) {
                                //terminated
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                System.out.println("Something went wrong!");
                error.printStackTrace();
            }
        });
        VolleyRequestQue.getInstance(getActivity()).addToRequestQueue(stringRequest);
    }

    /**
     * Sends a request to the other user to reveal older messages
     * and awaits confirmation
     *
     * @param from User from whom request should be sent
     * @param to   User who receives the request
     */
    private void sendReveal(final String from, String to) {
        // Same URL pattern as the terminate calls, with the requester first.
        String url = String.format(Utils.VAR_HTTP + Utils.VAR_REVEAL_CHAT, "1", from, to);
        StringRequest stringRequest = new StringRequest(Request.Method.GET, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONObject obj = new JSONObject(response);
                            if (obj.optString("response").equals("1")) {
                            }
                        } catch (JSONException e) {
                            // Only a reply that is not JSON restores the reveal gate. A Volley
                            // error leaves it false until a decline broadcast arrives.
                            canClickReveal = true;
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                System.out.println("Something went wrong!");
                error.printStackTrace();
            }
        });
        VolleyRequestQue.getInstance(getActivity()).addToRequestQueue(stringRequest);
    }

    /**
     * Sends the user's answer ("yes" or "no") to a reveal request. The answer goes between the
     * constant "1" and the two puks, and the reply is parsed but not acted on.
     */
    private void sendNotifResponse(String resp, final String from, String to) {
        String url = String.format(Utils.VAR_HTTP + Utils.VAR_CONFIRM_REVEAL, "1", resp, from, to);
        StringRequest stringRequest = new StringRequest(Request.Method.GET, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONObject obj = new JSONObject(response);
                            if (obj.optString("response").equals("1")) {
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                System.out.println("Something went wrong!");
                error.printStackTrace();
            }
        });
        VolleyRequestQue.getInstance(getActivity()).addToRequestQueue(stringRequest);
    }

    /**
     * Tells the server that the current user has closed the chat
     *
     * @param from User who wants to terminate the chat
     * @param to   Other user of the chat
     */
    private void terminateChat(final String from, String to) {
        // Reports that this user closed the chat. The other side receives it as a close_conv
        // broadcast and starts its countdown.
        String url = String.format(Utils.VAR_HTTP + Utils.VAR_TERMINATE_CHAT, "1", from, to);
        StringRequest stringRequest = new StringRequest(Request.Method.GET, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONObject obj = new JSONObject(response);
                            if (obj.optString("response").equals("1")) {
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                System.out.println("Something went wrong!");
                error.printStackTrace();
            }
        });
        VolleyRequestQue.getInstance(getActivity()).addToRequestQueue(stringRequest);
    }

    /**
     * Main Network request to get latest messages in conversation
     * between user1 and user2. This is run recursively with time
     * limiter to make it formulate pseudo-real time conversation.
     *
     * @param from Sender of the Message
     * @param to   Receiver of the message
     */
    private void getChatMsgs(final String from, final String to) {
        // An app id read from string resources is sent with each poll, after the two puks.
        String appId = Ghostbox.getContext().getResources().getString(R.string.gogle_app_id);
        String url = String.format(Utils.VAR_HTTP + Utils.VAR_GET_CHAT, from, to, appId);
        StringRequest stringRequest = new StringRequest(Request.Method.GET, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        System.out.println(response);
                        try {
                            // Records whether this response fills an empty list, which is the case
                            // on the first load or after an accepted reveal.
                            if (myData.size() == 0) {
                                should_anim = true;
                            } else {
                                should_anim = false;
                            }
                            JSONObject obj = new JSONObject(response);
                            // Any value other than "0" shows the reveal button, including a
                            // missing totalMsg, since optString then returns an empty string.
                            if (!obj.optString("totalMsg").equals("0")) {
                                if (!isRevealDisplayed) { //this means the UI is not already shown
                                    isRevealDisplayed = true;
                                    Animation anim = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_down);
                                    anim.setDuration(350);
                                    btn_reveal.setVisibility(View.VISIBLE);
                                    btn_reveal.startAnimation(anim);
                                }
                            } else { //no messages in chat so reveal needs to be hidden
                                // Hidden again whenever the server reports zero messages.
                                // isRevealDisplayed stays true, so a later slide-in does not
                                // replay.
                                btn_reveal.setVisibility(View.GONE);
                            }
                            int startFrom = 0;
                            // optJSONArray returns null for a missing or non-array "data". The
                            // loop then throws, the catch below prints it, and the next poll is
                            // still scheduled.
                            JSONArray array = obj.optJSONArray("data");
                            if (myData.size() > 0) {
                                // Resume point. With 5 items shown and 7 in the array, only
                                // indexes 5 and 6 are read. The server is expected to return the
                                // full history in a stable order.
                                startFrom = myData.size();
                            }
                            for (int i = startFrom; i < array.length(); i++) {
                                JSONObject ob = array.optJSONObject(i);
                                // "1" marks entries sent by this user and "2" entries from the
                                // contact. Entries with any other value add nothing.
                                if (ob.optString("user").equals("1")) {
                                    rcv_count = 0;
                                    msg_count += 1;
                                    // The first entry of an outgoing run gets true for its final
                                    // flag. Later entries in the same run get false.
                                    if (msg_count <= 1) {
                                        if (ob.optString("type").equals("doc")) {
                                            // Documents map to a path under the CyberChat folder
                                            // of external storage, named after the server's
                                            // file_name.
                                            MyMessage purpleobj = new MyMessage("", ob.optString("timestamp"),
                                                    ob.optString("file_name"), "doc", "", Environment.getExternalStorageDirectory()
                                                    + "/CyberChat/" + ob.optString("file_name"), true, true);
                                            myData.add(purpleobj);
                                            //create the local file for the document
                                            String extStorageDirectory = Environment
                                                    .getExternalStorageDirectory().toString();
                                            // mkdir creates only this one folder level under
                                            // external storage.
                                            File folder = new File(extStorageDirectory, "CyberChat");
                                            if (!folder.exists()) {
                                                folder.mkdir();
                                            }
                                            File file = new File(folder, ob.optString("file_name"));
                                            try {
                                                // The file is created only if its canonical path
                                                // stays inside the folder. A file_name such as
                                                // "../x" resolves outside and is skipped.
                                                if (isInFolder(folder, file)) {
                                                    // createNewFile makes an empty file, or does nothing
                                                    // if it already exists. No content is fetched here.
                                                    file.createNewFile();
                                                }
                                            } catch (IOException e) {
                                                e.printStackTrace();
                                            }
                                        } else if (ob.optString("type").equals("img")) {
                                            MyMessage purpleobj = new MyMessage("", ob.optString("timestamp"),
                                                    "", "img", ob.optString("file_url"), "", true, true);
                                            myData.add(purpleobj);
                                        } else {
                                            MyMessage purpleobj = new MyMessage(ob.optString("message"), ob
                                                    .optString("timestamp"), "", "msg", "", "", true, true);
                                            myData.add(purpleobj);
                                        }
                                    } else if (msg_count > 1) {
                                        if (ob.optString("type").equals("doc")) {
                                            MyMessage purpleobj = new MyMessage("", ob.optString("timestamp"),
                                                    ob.optString("file_name"), "doc", "", Environment.getExternalStorageDirectory()
                                                    + "/CyberChat/" + ob.optString("file_name"), true, false);
                                            myData.add(purpleobj);
                                        } else if (ob.optString("type").equals("img")) {
                                            MyMessage purpleobj = new MyMessage("", ob.optString("timestamp"),
                                                    "", "img", "", ob.optString("file_url"), true, false);
                                            myData.add(purpleobj);
                                        } else {
                                            MyMessage purpleobj = new MyMessage(ob.optString("message"), ob
                                                    .optString("timestamp"), "", "msg", "", "", true, false);
                                            myData.add(purpleobj);
                                        }
                                    }
                                } else if (ob.optString("user").equals("2")) {
                                    // An incoming entry ends the outgoing run, so the next
                                    // outgoing one is first of its run again.
                                    msg_count = 0;
                                    rcv_count += 1;
                                    // The first entry of an incoming run gets true for its final
                                    // flag, and later entries get false.
                                    if (rcv_count <= 1) {
                                        if (ob.optString("type").equals("doc")) {
                                            //create the local file for the document
                                            String extStorageDirectory = Environment
                                                    .getExternalStorageDirectory().toString();
                                            File folder = new File(extStorageDirectory, "CyberChat");
                                            // Called whether or not the folder exists. mkdir just
                                            // returns false when it is already there.
                                            folder.mkdir();
                                            File file = new File(folder, ob.optString("file_name"));
                                            try {
                                                if (isInFolder(folder, file)) {
                                                    file.createNewFile();
                                                }
                                            } catch (IOException e) {
                                                e.printStackTrace();
                                            }
                                            // The path stored for an incoming document is the
                                            // canonical-checked file's absolute path, together
                                            // with the server's file_url.
                                            MyMessage greyobj = new MyMessage("", ob.optString("timestamp"),
                                                    ob.optString("file_name"), "doc", ob.optString
                                                    ("file_url"), file.getAbsolutePath(), false, true);
                                            myData.add(greyobj);
                                        } else if (ob.optString("type").equals("img")) {
                                            MyMessage greyobj = new MyMessage("", ob.optString("timestamp"),
                                                    "", "img", ob.optString("file_url"), "", false, true);
                                            myData.add(greyobj);
                                        } else {
                                            MyMessage greyobj = new MyMessage(ob.optString("message"), ob
                                                    .optString("timestamp"), "", "msg", "", "", false, true);
                                            myData.add(greyobj);
                                        }
                                    } else if (rcv_count > 1) {
                                        if (ob.optString("type").equals("doc")) {
                                            //create the local file for the document
                                            String extStorageDirectory = Environment
                                                    .getExternalStorageDirectory().toString();
                                            File folder = new File(extStorageDirectory, "CyberChat");
                                            folder.mkdir();
                                            File file = new File(folder, ob.optString("file_name"));
                                            // Unlike the first incoming document, this bubble is
                                            // added before the placeholder file is created.
                                            MyMessage greyobj = new MyMessage("", "", ob.optString
                                                    ("file_name"), "doc", "", file.getAbsolutePath(), false, false);
                                            myData.add(greyobj);
                                            try {
                                                if (isInFolder(folder, file)) {
                                                    file.createNewFile();
                                                }
                                            } catch (IOException e) {
                                                e.printStackTrace();
                                            }

                                        } else if (ob.optString("type").equals("img")) {
                                            MyMessage greyobj = new MyMessage("", ob.optString("timestamp"),
                                                    "", "img", ob.optString("file_url"), "", false, false);
                                            myData.add(greyobj);
                                        } else {
                                            MyMessage greyobj = new MyMessage(ob.optString("message"), ob
                                                    .optString("timestamp"), "", "msg", "", "", false, false);
                                            myData.add(greyobj);
                                        }
                                    }
                                }
                            }
                            //Notify adapter that data has been changed
                            adapterForChat.notifyDataSetChanged();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // The next poll is scheduled 500 ms after this response, so requests in
                        // one chain never overlap. A failed request schedules it the same way.
                        if (canGetChat) { //dont run if user is not on chat page
                            chatRunnable = new Runnable() {
                                @Override
                                public void run() {
                                    getChatMsgs(from, to);
                                }
                            };
                            // Reschedules with the same from and to, so the loop keeps polling the
                            // same pair until canGetChat turns false.
                            getChatHandler.postDelayed(chatRunnable, 500);
                        } else {
                            //remove any callbacks if user is not on chat page, in order
                            //to force a call, make canGetChat = true
                            getChatHandler.removeCallbacks(chatRunnable);
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                System.out.println("Something went wrong!");
                error.printStackTrace();
                // Network errors keep the loop alive too, retrying every 500 ms while canGetChat
                // holds.
                if (canGetChat) {
                    chatRunnable = new Runnable() {
                        @Override
                        public void run() {
                            getChatMsgs(from, to);
                        }
                    };
                    getChatHandler.postDelayed(chatRunnable, 500);
                }
            }
        });
        VolleyRequestQue.getInstance(getActivity()).addToRequestQueue(stringRequest);
    }

    /**
     * Handles the photos or documents chosen in the file picker
     * and uploads them
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // The picker's result code for photos. The selected paths arrive in the
            // "SELECTED_PHOTOS" extra, and without that extra addAll throws.
            case 233: //for photos
                if (resultCode == Activity.RESULT_OK && data != null) {
                    photoPaths = new ArrayList<>();
                    photoPaths.addAll(data.getStringArrayListExtra("SELECTED_PHOTOS"));
                    //upload image
                    JSONObject mainSend = new JSONObject();
                    JSONArray ar = new JSONArray();
                    // Each photo gets a local bubble and a JSON entry with the base64 data, type,
                    // time and file name. For example, 2 photos make a "data" array of 2 objects
                    // sent in a single POST.
                    for (int i = 0; i < photoPaths.size(); i++) {
                        JSONObject sendJinitial = new JSONObject();
                        String path = photoPaths.get(i);
                        String encodedfile = getStringFile(path);
                        String name = new File(photoPaths.get(i)).getName();
                        // Each local insert raises myData.size(), which moves the index where the
                        // next poll starts reading.
                        insertImg(path, "img");
                        try {
                            sendJinitial.put("selected_file", encodedfile);
                            sendJinitial.put("type", "img");
                            sendJinitial.put("timestamp", getTstamp());
                            sendJinitial.put("file_name", name);
                            ar.put(sendJinitial);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    try {
                        mainSend.put("data", ar);
                        uploadFile(mainSend);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;
            // Same flow for documents, read from the "SELECTED_DOCS" extra, with the entry type
            // "doc".
            case 234: //for docs
                if (resultCode == Activity.RESULT_OK && data != null) {
                    docPaths = new ArrayList<>();
                    docPaths.addAll(data.getStringArrayListExtra("SELECTED_DOCS"));
                    // Replaces the field, while the loop below fills a local variable of the same
                    // name.
                    this.sendJinitial = new JSONObject();
                    //upload documents
                    JSONObject mainSend = new JSONObject();
                    JSONArray ar = new JSONArray();
                    for (int i = 0; i < docPaths.size(); i++) {
                        JSONObject sendJinitial = new JSONObject();
                        String path = docPaths.get(i);
                        String encodedfile = getStringFile(path);
                        String name = new File(docPaths.get(i)).getName();
                        insertFile(path, name, "doc");
                        try {
                            sendJinitial.put("selected_file", encodedfile);
                            sendJinitial.put("type", "doc");
                            sendJinitial.put("timestamp", getTstamp());
                            sendJinitial.put("file_name", name);
                            ar.put(sendJinitial);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    try {
                        mainSend.put("data", ar);
                        uploadFile(mainSend);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;
        }
    }

    /**
     * Background download: reads from the URL in argument 0 and writes to the path in argument 1.
     * Arguments 2 to 5 (JSON text, two booleans, a path) are parsed into fields, and a missing one
     * throws inside the try.
     */
    class DownloadDoc extends AsyncTask<String, String, String> {
        boolean value1, value2;
        String filepath, filename;
        JSONObject obj;
        String timestamp, directory;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... f_url) {
            try {
                URL url = new URL(f_url[0]);
                filename = f_url[1];
                obj = new JSONObject(f_url[2]);
                value1 = Boolean.parseBoolean(f_url[3]);
                value2 = Boolean.parseBoolean(f_url[4]);
                filepath = f_url[5];
                // FileOutputStream creates or truncates the target before any network data
                // arrives.
                FileOutputStream f = new FileOutputStream(filename);
                HttpURLConnection c = (HttpURLConnection) url.openConnection();
                c.connect();
                InputStream in = c.getInputStream();
                byte[] buffer = new byte[1024];
                int len1 = 0;
                // Copies in 1 KB chunks until read returns -1 at end of stream.
                while ((len1 = in.read(buffer)) > 0) {
                    f.write(buffer, 0, len1);
                }
                f.close();
            } catch (Exception e) {
                Log.e("Error: ", " " + e.getMessage());
            }
            return null;
        }

        @Override
        protected void onPostExecute(String file_url) {
        }
    }

    /**
     * Shortcut for animating the button
     *
     * @param btn Button to animate
     */
    private void animateBtn(View btn) {
        // The animation is loaded fresh on each call, so several buttons can bounce at once
        // without sharing one Animation object.
        Animation anim = AnimationUtils.loadAnimation(getActivity(), R.anim.button_bounce);
        MyCustomBounceInterpolator interpolator = new MyCustomBounceInterpolator();
        anim.setInterpolator(interpolator);
        btn.startAnimation(anim);
    }

    /**
     * Checks that a file lies inside the given folder
     *
     * @param folder Base folder
     * @param file   File to check
     * @return true if the file resolves to a location inside the folder
     */
    private static boolean isInFolder(File folder, File file) throws IOException {
        // Canonical paths resolve ".." and symbolic links. The separator is appended so a sibling
        // such as "CyberChatOld" does not pass as lying inside "CyberChat".
        String base = folder.getCanonicalPath() + File.separator;
        return file.getCanonicalPath().startsWith(base);
    }

    /**
     * Sends a message to the server to exchange with the receiver
     *
     * @param userName Name of the sending user
     */
    private void insertMsg(String message, String tstamp, String from, String to, String userName) throws UnsupportedEncodingException {
        // The message, timestamp and user name are URL-encoded with UTF-8, so "hi there" becomes
        // "hi+there". The puks go into the URL as given.
        String url = String.format(Utils.VAR_HTTP + Utils.VAR_CH_NAME, "1", URLEncoder
                .encode(message, "UTF-8"), URLEncoder.encode(tstamp, "UTF-8"), from, to, URLEncoder
                .encode(userName, "UTF-8"));
        StringRequest stringRequest = new StringRequest(Request.Method.GET, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        System.out.println("Data received" + response);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // The reply can arrive after the user has left the chat. The toast needs an
                // attached activity, and only a NoConnectionError shows one.
                Activity activity = getActivity();
                if (activity != null && isAdded() && error instanceof NoConnectionError) {
                    String errormsg = "No Internet conection!";
                    Toast.makeText(activity, errormsg, Toast.LENGTH_LONG).show();
                }
            }
        });
        VolleyRequestQue.getInstance(getActivity()).addToRequestQueue(stringRequest);
    }

    /**
     * Pairs with onPause so broadcasts reach this screen only while it is in the foreground, and
     * each of them once.
     */
    @Override
    public void onResume() {
        super.onResume();
        //start listening for changes again
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mRegistrationReceiver);
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mRegistrationReceiver,
                new IntentFilter(Utils.VAR_NOTIF_CHAT));
    }

    @Override
    public void onPause() {
        //stop listening for changes while paused
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mRegistrationReceiver);
        super.onPause();
    }

    /**
     * The chat is closed: the polling loop and a running close countdown stop.
     */
    @Override
    public void onDestroyView() {
        // Cleared first, so a poll response still in flight sees false and schedules nothing.
        canGetChat = false;
        // Drops a poll already posted. The flag and this removal together end the loop.
        getChatHandler.removeCallbacks(chatRunnable);
        if (mTimer != null) {
            // mTimer may still hold a timer that has already finished, and cancelling it again has
            // no effect.
            mTimer.cancel();
        }
        super.onDestroyView();
    }

    /**
     * Scrolls the list to the bottom
     *
     * @param listView Listview to scroll
     * @param adapter  Adapter for giving number of items it has
     */
    private static void scrollMyListViewToBottom(final ListView listView, final Ad_Chat adapter) {
        // Posted so it runs after the list has laid out its current items.
        listView.post(new Runnable() {
            @Override
            public void run() {
                // Because of the header, getCount() is the position of the last message.
                listView.setSelection(adapter.getCount());
            }
        });
    }
}
