/*
 * Shows the sign-in flow as two swipeable pages in a ViewPager, the login form first and the
 * registration form second.
 */
package com.lanneno;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;

import com.lanneno.fragments.Fragment_Login;
import com.lanneno.fragments.Fragment_Register;

/**
 * The launcher: login on page 0, register on page 1.
 */
public class AuthenticationActivity extends FragmentActivity {

    /**
     * Static so that code outside the activity, such as the login page's sign-up control, can
     * switch pages; it points at the pager of the most recently created instance.
     */
    public static ViewPager mPager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_authentication);
        mPager = (ViewPager) findViewById(R.id.auth_pager);
        mPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                return position == 0 ? new Fragment_Login() : new Fragment_Register();
            }

            @Override
            public int getCount() {
                return 2;
            }
        });
    }
}
