/*
 * Lists search results held as JSON objects and gives each a name, username, rounded picture and
 * an add/remove button. The follow state is stored in each object under "c_status", so it survives
 * rebinding and scrolling. A tap on the button flips that state and the label at once, then sends
 * a Volley GET to the follow or unfollow URL. When the response arrives, the state is written
 * again and Fragment_Contacts.getUsers() runs. The button label therefore changes before the
 * server has replied.
 */
package com.lanneno.adaps;

import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.lanneno.Ghostbox;
import com.lanneno.R;
import com.lanneno.fragments.Fragment_Contacts;
import com.lanneno.fragments.Fragment_Search;
import com.lanneno.myitems.MyCustomBounceInterpolator;
import com.lanneno.myitems.RoundedTransformation;
import com.lanneno.myitems.Utils;
import com.lanneno.myitems.VolleyRequestQue;
import com.squareup.picasso.Picasso;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class Ad_Search extends RecyclerView.Adapter<Ad_Search.ViewHolder> {

    /**
     * Each object supplies "f_name", "l_name", "username", "profile_pic", "puk_token" and
     * "isfriend", and this adapter adds "c_status" to it.
     */
    List<JSONObject> mValues;
    Fragment_Search.RListener mListener;

    public Ad_Search(List<JSONObject> items, Fragment_Search.RListener listener){
        mValues = items;
        mListener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, final int viewType) {

        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_search, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final Ad_Search.ViewHolder holder, final int position) {

        if(mValues.get(position)!=null){
            // The holder keeps the object it was last bound to.
            holder.mItem = mValues.get(position);
            holder.it_fname.setText(mValues.get(position).optString("f_name")+" "+mValues.get(position).optString("l_name"));
            holder.it_uname.setText(mValues.get(position).optString("username"));

            // resize(120,120) runs before the rounding transform, so the picture is rounded at 120
            // by 120 pixels.
            Picasso.with(Ghostbox.getContext())
                    .load(Utils.VAR_HTTP+"ghostbox/"+mValues.get(position).optString("profile_pic"))
                    .resize(120,120)
                    .transform(new RoundedTransformation(250, 0)).into(holder.it_pic);

            // "c_status" is seeded from the server's "isfriend" on the first bind; later binds keep
            // what a tap set. Any other value leaves "c_status" unset, so neither branch on
            // touch-up matches and a tap changes nothing.
            String status = mValues.get(position).optString("c_status", mValues.get(position).optString("isfriend"));
            if(status.equals("0")){
                holder.it_addbtn.setText("add");
                try {
                    mValues.get(position).put("c_status", "0");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }else if(status.equals("1")){
                holder.it_addbtn.setText("remove");
                try {
                    mValues.get(position).put("c_status", "1");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        // Returning true consumes every event, so the button's own click handling never runs.
        // Touch-down only animates the button, and touch-up does the toggle.
        holder.it_addbtn.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent ev) {

                switch (ev.getAction()) {

                    case MotionEvent.ACTION_DOWN:
                        animateBtn(holder.it_addbtn);
                        break;
                    case MotionEvent.ACTION_CANCEL:
                        break;
                    case MotionEvent.ACTION_UP:
                        // The state is flipped before the request is sent, so a second tap made
                        // before the reply arrives goes the other way and sends the opposite
                        // request.
                        if (mValues.get(position).optString("c_status").equals("1")) {
                            try {
                                mValues.get(position).put("c_status", "0");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            // The type is "1", the signed-in user's key comes from preferences and
                            // the target's key is "puk_token".
                            removeUser("1", Utils.getStringFromPref(Utils.VAR_USER_PKEN), mValues.get(position).optString("puk_token"), position);
                            holder.it_addbtn.setText("add");
                            Log.e("should unfollow", "true");

                        } else if (mValues.get(position).optString("c_status").equals("0")) {
                            try {
                                mValues.get(position).put("c_status", "1");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            addUser("1", Utils.getStringFromPref(Utils.VAR_USER_PKEN), mValues.get(position).optString("puk_token"), position,mValues.get(position).optString("username"));
                            holder.it_addbtn.setText("remove");
                            Log.e("should follow", "true");

                        }
                        break;
                }
                return true;
            }
        });
    }

    /**
     * The format string is filled in order with type, then the target's key (upuk), then the
     * user's own key (puk).
     */
    private void removeUser(String type, String puk, String upuk, final int position) {
        String url= String.format(Utils.VAR_HTTP+Utils.VAR_REMOVE_FOLLOW, type, upuk, puk);
        Log.d("url", url);
        StringRequest stringRequest = new StringRequest(Request.Method.GET,
                url, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                try {
                    // The body is only parsed to check that it is JSON. If it is not, the
                    // exception skips the put but getUsers still runs.
                    JSONObject responseJSON = new JSONObject(response);
                    //unfollow
                    mValues.get(position).put("c_status", "0");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // The contacts list is refreshed after every successful response, whether or not
                // parsing worked.
                Fragment_Contacts.getUsers();
                System.out.println(response);
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // An error is only printed, so the state and label set by the tap stay as they
                // are.
                error.printStackTrace();
            }
        });

        VolleyRequestQue.getInstance(Ghostbox.getContext()).addToRequestQueue(stringRequest);

    }


    /**
     * Same as removeUser, but the follow format takes the target's username as a fourth argument
     * after the user's own key.
     */
    private void addUser(String type, String puk, String upuk, final int position,String username) {
        String url = String.format(Utils.VAR_HTTP+Utils.VAR_FOLLOW, type, upuk, puk,username);
        Log.d("url", url);
        StringRequest stringRequest = new StringRequest(Request.Method.GET,
                url, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                try {
                    JSONObject responseJSON = new JSONObject(response);
                    //follow
                    mValues.get(position).put("c_status","1");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                Fragment_Contacts.getUsers();
                System.out.println(response);
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
            }
        });

        VolleyRequestQue.getInstance(Ghostbox.getContext()).addToRequestQueue(stringRequest);

    }


    /**
     * Runs the button_bounce animation through the custom bounce interpolator each time the button
     * is touched down.
     */
    private void animateBtn(TextView btn){
        Animation myAnim = AnimationUtils.loadAnimation(Ghostbox.getContext(), R.anim.button_bounce);
        MyCustomBounceInterpolator interpolator = new MyCustomBounceInterpolator();
        myAnim.setInterpolator(interpolator);
        btn.startAnimation(myAnim);
    }
    /**
     * Empties the list shared with the caller, then notifies so the RecyclerView drops every row.
     */
    public void clearList() {

            mValues.clear();
            notifyDataSetChanged();

    }

    @Override
    public int getItemCount() {
        return mValues.size();
    }

    /**
     * mItem is set on bind. toString adds the shown full name to the default text for logging.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder{
        public final View mView;

        public final ImageView it_pic;
        public final TextView it_fname;
        public final TextView it_uname;
        public final TextView it_addbtn;
        public JSONObject mItem;

        public ViewHolder(View itemView){
            super(itemView);
            mView = itemView;
            it_addbtn = (TextView) mView.findViewById(R.id.itsearch_addbtn);
            it_pic = (ImageView) mView.findViewById(R.id.itsearch_profilepic);
            it_fname = (TextView) mView.findViewById(R.id.itsearch_fullname);
            it_uname = (TextView) mView.findViewById(R.id.itsearch_username);
        }

        @Override
        public String toString() {

            return super.toString() + " '" + it_fname.getText() + "'";
        }
    }
}
