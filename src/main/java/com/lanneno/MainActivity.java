package com.lanneno;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.WindowManager;
import android.widget.EditText;

import com.google.gson.Gson;
import com.lanneno.fragments.Fragment_Chat;
import com.lanneno.fragments.Fragment_Contacts;
import com.lanneno.fragments.Fragment_Inbox;
import com.lanneno.fragments.Fragment_Search;
import com.lanneno.myitems.Contact;

/**
 * The main screen: inbox, contacts and search pages under a search field; a chat opens over
 * them.
 */
public class MainActivity extends FragmentActivity {

    /**
     * "CHAT" while a chat is open, "MAIN" otherwise.
     */
    public static String UI_STATE = "MAIN";

    ViewPager mPager;
    EditText field_search;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Fragment_Chat clears this flag while it is shown.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        setContentView(R.layout.activity_main);
        UI_STATE = "MAIN";
        mPager = (ViewPager) findViewById(R.id.main_pager);
        // all three pages stay alive: the search field and the follow buttons reach them
        mPager.setOffscreenPageLimit(2);
        mPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                if (position == 0) {
                    return new Fragment_Inbox();
                }
                return position == 1 ? new Fragment_Contacts() : new Fragment_Search();
            }

            @Override
            public int getCount() {
                return 3;
            }
        });
        field_search = (EditText) findViewById(R.id.main_searchfield);
        field_search.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                if (editable.length() > 0) {
                    mPager.setCurrentItem(2);
                    Fragment_Search.doSearch(editable.toString());
                }
            }
        });
    }

    /**
     * Opens the chat with this contact over the pages.
     */
    public void openChat(Contact contact) {
        Bundle args = new Bundle();
        args.putString("data", new Gson().toJson(contact));
        Fragment_Chat chat = new Fragment_Chat();
        chat.setArguments(args);
        UI_STATE = "CHAT";
        getSupportFragmentManager().beginTransaction().add(R.id.main_chatcontainer, chat).commit();
    }
}
