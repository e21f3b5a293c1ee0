/*
 * Shows GoogleUser entries as rows with a bold display name, a picture or default image, and an
 * add button, and turns a tap on that button into a PlusShare invitation addressed to that one
 * person. getView recycles rows through a ViewHolder kept in the row tag and writes the row
 * position into the add button's tag, which onClick reads back to find the recipient. The name and
 * add icon colours follow the static Profile.shouldBeWhite flag at bind time, so rows already on
 * screen keep their colours until they are bound again. The context must be an Activity, because
 * onClick casts it to build and launch the share intent.
 */
package com.qualator.tiltr.adapters;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import co.tiltology.R;

import com.google.android.gms.plus.PlusShare;
import com.google.android.gms.plus.model.people.Person;
import com.qualator.tiltr.Models.GoogleUser;
import com.qualator.tiltr.Profile;

import java.util.ArrayList;

public class FriendsListAdapter extends BaseAdapter implements View.OnClickListener {

    private ArrayList<GoogleUser> persons;
    private Context               context;
    private LayoutInflater        inflater;
    private Typeface              proximaBold;

    public FriendsListAdapter(ArrayList<GoogleUser> objects, Context context) {
        this.persons = objects;
        this.context = context;
        this.inflater = LayoutInflater.from(this.context);
        // The font is loaded from assets once per adapter and reused for every row instead of
        // being created on each bind.
        proximaBold = Typeface.createFromAsset(context.getAssets(), "fonts/proxima_bold.otf");
    }

    public int getCount() {
        return this.persons.size();
    }

    public Object getItem(int position) {
        return this.persons.get(position);
    }

    public long getItemId(int position) {
        return 0;
    }

    public static class ViewHolder {

        /**
         * Set on each bind to the person this row shows; onClick does not read it and looks the
         * person up by the position tag instead.
         */
        private GoogleUser person;
        private TextView   personNameTV;
        private ImageView  profilePictureIV;
        private ImageView  addBtn;

        public TextView getPersonNameTV() {
            return this.personNameTV;
        }

        public void setPersonNameTV(TextView personNameTV) {
            this.personNameTV = personNameTV;
        }

        public ImageView getProfilePictureIV() {
            return this.profilePictureIV;
        }

        public void setProfilePictureIV(ImageView profilePictureIV) {
            this.profilePictureIV = profilePictureIV;
        }

        public ImageView getAddBtn() {
            return this.addBtn;
        }

        public void setAddBtn(ImageView addBtn) {
            this.addBtn = addBtn;
        }

    }

    public ViewHolder holder;

    @SuppressLint("InflateParams")
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = this.inflater.inflate(R.layout.find_friends_item, null);
            this.holder = new ViewHolder();
            this.holder.personNameTV = (TextView) convertView.findViewById(R.id.friends_name);
            this.holder.profilePictureIV = (ImageView) convertView.findViewById(R.id.friends_picture);
            this.holder.addBtn = (ImageView) convertView.findViewById(R.id.friends_add);
            convertView.setTag(this.holder);
        } else {
            this.holder = (ViewHolder) convertView.getTag();
        }

        this.holder.personNameTV.setTypeface(proximaBold);
        // Position is stored on the button, not the row, because onClick only receives the tapped
        // button.
        this.holder.addBtn.setTag(position);
        this.holder.person = this.persons.get(position);
        this.holder.personNameTV.setText(this.holder.person.getPerson().getDisplayName());
        // A recycled row still shows the old bitmap, so the missing-bitmap case must set the
        // default image explicitly.
        if (this.holder.person.getBitmap() != null) {
            holder.profilePictureIV.setImageBitmap(holder.person.getBitmap());
        } else {
            holder.profilePictureIV.setImageResource(R.drawable.user);
        }
        // Both branches set the icon and the text colour, so a recycled row never keeps the scheme
        // it was last bound with.
        if (Profile.shouldBeWhite) {
            this.holder.addBtn.setImageResource(R.drawable.add_friend_white);
            this.holder.personNameTV.setTextColor(Color.WHITE);
        } else {
            this.holder.addBtn.setImageResource(R.drawable.add_friend);
            this.holder.personNameTV.setTextColor(Color.BLACK);
        }
        this.holder.addBtn.setOnClickListener(this);
        return convertView;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.friends_add:
            // PlusShare takes a list of Person recipients; here it holds just the person whose row
            // was tapped.
            ArrayList<Person> recipients = new ArrayList<Person>();
            recipients.add(this.persons.get((Integer) v.getTag()).getPerson());
            // Casting the context throws ClassCastException if the adapter was built with a
            // non-Activity context; the share result comes back to that activity's
            // onActivityResult with request code 0.
            Intent shareIntent = new PlusShare.Builder((Activity) this.context)
                    .setType("text/plain")
                    .setText("Download Tiltology Application, available on Google Play and Apple app store")
                    .setContentUrl(Uri.parse("https://play.google.com/store/apps/details?id=com.qualator.tiltr"))
                    .setRecipients(recipients)
                    .getIntent();
            ((Activity) this.context).startActivityForResult(shareIntent, 0);

            break;
        }

    }

}
