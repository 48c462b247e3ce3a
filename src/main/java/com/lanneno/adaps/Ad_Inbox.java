/*
 * Binds a list of Contact items to inbox rows showing a full name, a message-count badge and a
 * rounded profile picture that Picasso loads from a URL built on Utils.VAR_HTTP. Each row carries
 * two listeners that share the adapter's canClick flag. A short tap highlights the row on
 * touch-down and passes the contact to RListener on touch-up. A long press clears canClick so the
 * touch-up that follows sends no tap, and passes the contact and its position to RemoveListener.
 */
package com.lanneno.adaps;

import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanneno.Ghostbox;
import com.lanneno.R;
import com.lanneno.fragments.Fragment_Inbox;
import com.lanneno.myitems.Contact;
import com.lanneno.myitems.RoundedTransformation;
import com.lanneno.myitems.Utils;
import com.squareup.picasso.Picasso;

import java.util.List;

import org.json.JSONObject;

public class Ad_Inbox extends RecyclerView.Adapter<Ad_Inbox.ViewHolder> {

    /**
     * The caller's list is held by reference, so changes the caller makes show up after a notify
     * call.
     */
    List<Contact> mValues;
    Fragment_Inbox.RListener mListener;
    Fragment_Inbox.RemoveListener mRemoveListener;
    /**
     * One flag is shared by every row. Touch-down sets it, a long click clears it and touch-up
     * reads it, so a long press and the release that ends it never count as a tap.
     */
    boolean canClick;

    public Ad_Inbox(List<Contact> items, Fragment_Inbox.RListener listener,
                    Fragment_Inbox.RemoveListener relistener){
        mValues = items;
        mListener = listener;
        mRemoveListener = relistener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, final int viewType) {

        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_inbox, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final Ad_Inbox.ViewHolder holder, final int position) {

        // A null entry skips all view updates, but the row still gets both listeners below.
        if(mValues.get(position)!=null){
            //name holder
            holder.it_fname.setText(mValues.get(position).getFname()+" "+ mValues.get(position).getLname());

            //msgcounter watch
            if(!mValues.get(position).getMsgcounter().equals("0")){
                //show the counter only when there are messages
                holder.it_msgcounter.setVisibility(View.VISIBLE);
                // The counter is a String, so a value of "3" is shown as is and any value other
                // than "0" makes the badge visible.
                holder.it_msgcounter.setText(mValues.get(position).getMsgcounter());

            }else{
                // GONE removes the badge from the layout, not just from view, so the row's other
                // views can take its space.
                holder.it_msgcounter.setVisibility(View.GONE);
            }
            //image holder
            Picasso.with(Ghostbox.getContext())
                    .load(Utils.VAR_HTTP+"ghostbox/"+ mValues.get(position).getProfilePic())
                    .transform(new RoundedTransformation(250, 0)).into(holder.it_pic);

        }

        // The listener is replaced on every bind, so a recycled holder always acts on the position
        // it was last bound to.
        holder.it_layout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent ev) {

                switch (ev.getAction()) {

                    case MotionEvent.ACTION_DOWN:
                        canClick = true;
                        // The light grey stays as a pressed highlight until cancel, touch-up or a
                        // long click sets it back to white.
                        holder.it_layout.setBackgroundColor(Color.parseColor("#f5f5f5"));
                        break;
                    case MotionEvent.ACTION_CANCEL:
                        holder.it_layout.setBackgroundColor(Color.parseColor("#ffffff"));
                        break;
                    case MotionEvent.ACTION_UP:
                        if (canClick) {
                            mListener.onRListenerInteraction(mValues.get(position));
                            holder.it_layout.setBackgroundColor(Color.parseColor("#ffffff"));
                        }
                        break;
                }
                // Returning false leaves the event to the view's own handling, which is what
                // detects the long press below.
                return false;
            }
        });

        holder.it_layout.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                // Clearing the flag here means the touch-up that ends this press skips the tap
                // branch. The background is reset here because that branch won't reset it.
                canClick = false;
                holder.it_layout.setBackgroundColor(Color.parseColor("#ffffff"));
                mRemoveListener.onRemoveInteraction(mValues.get(position),position);
                // Returning true marks the long click as handled.
                return true;
            }
        });

    }

    @Override
    public int getItemCount() {
        return mValues.size();
    }

    /**
     * Caches the row's child views once per inflated item_inbox layout, so binding needs no
     * further findViewById lookups.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder{
        public final View mView;

        public final ImageView it_pic;
        public final TextView it_fname;
        public final TextView it_hint;
        public final TextView it_msgcounter;
        public final RelativeLayout it_layout;
        public JSONObject mItem;

        public ViewHolder(View itemView){
            super(itemView);
            mView = itemView;
            it_layout = (RelativeLayout) mView.findViewById(R.id.inb_container);
            it_pic = (ImageView) mView.findViewById(R.id.inb_profilepic);
            it_fname = (TextView) mView.findViewById(R.id.inb_username);
            it_hint = (TextView) mView.findViewById(R.id.inb_hint);
            it_msgcounter = (TextView) mView.findViewById(R.id.inb_msgcounter);

        }
    }
}
