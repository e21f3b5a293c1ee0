/*
 * Feeds a list widget from a list of User arrays, drawing each array as one row of up to three
 * user tiles. getView inflates the row layout only when no recycled view is passed in, caches its
 * child views in a ViewHolder kept as the row's tag, and then binds each tile with a name, a font,
 * and either the user's bitmap or a greyed placeholder. The first tile is always bound, while
 * tiles two and three are set to GONE when their entry is null. The adapter is also the click
 * listener for every picture: getView stores the bound User as the picture's tag, and onClick
 * reads it back to open Profile for that user's id.
 */
package com.qualator.tiltr.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import co.tiltology.R;

import com.qualator.tiltr.Models.User;
import com.qualator.tiltr.Profile;

import java.util.ArrayList;

public class SearchResultsAdapter  extends BaseAdapter implements View.OnClickListener{

	
	/**
	 * Each element is one row, and indexes 0, 1 and 2 map to the three tiles. getView reads index
	 * 0 without a null check and reads index 2 unconditionally, so each array needs at least three
	 * slots and a non-null first entry.
	 */
	private ArrayList<User[]> users;
	private LayoutInflater inflater;
	private Context context;
    /**
     * Reassigned on every getView call to the holder of the row being bound, so outside getView it
     * only reflects the last row drawn.
     */
    public ViewHolder holder;
    private  Typeface proximaSemiBold;
    
	public SearchResultsAdapter(ArrayList<User[]> users,Context context) {
        this.users = users;
        this.context = context;
        inflater = LayoutInflater.from(this.context);
        // Loaded once here and shared by every row, so getView does not read the font asset again
        // for each bind.
        proximaSemiBold = Typeface.createFromAsset(context.getAssets(), "fonts/Proxima_semibold.otf");
    }
	
	@Override
	public int getCount() {
		return users.size();
	}

	@Override
	public Object getItem(int position) {
		return users.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Every position reports id 0, so row ids cannot tell rows apart.
		return 0;
	}

	@SuppressLint("InflateParams")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		 // A null convertView means the list has no recycled row to offer, so the row layout is
		 // inflated and its children are looked up once. After that, the holder kept in the tag
		 // stands in for the findViewById calls.
		 if (convertView == null) {		 
			convertView = inflater.inflate(R.layout.search_user_item, null);
			holder = new ViewHolder();
			holder.rowPicture = (ImageView) convertView.findViewById(R.id.search_user_item1);
			holder.rowTitle = (TextView) convertView.findViewById(R.id.search_user_item_name1);
			holder.item1Layout = (RelativeLayout) convertView.findViewById(R.id.search_user_1); 
			holder.rowPicture2 = (ImageView) convertView.findViewById(R.id.search_user_item2);
			holder.rowTitle2 = (TextView) convertView.findViewById(R.id.search_user_item_name2);
			holder.item2Layout = (RelativeLayout) convertView.findViewById(R.id.search_user_2); 
			holder.rowPicture3 = (ImageView) convertView.findViewById(R.id.search_user_item3);
			holder.rowTitle3 = (TextView) convertView.findViewById(R.id.search_user_item_name3);
			holder.item3Layout = (RelativeLayout) convertView.findViewById(R.id.search_user_3); 
			        
			convertView.setTag(holder);
			
		     } else {
		    	 holder = (ViewHolder) convertView.getTag();
		 }
		
		User[] user = users.get(position);
		
		 User user1 = user[0];
		 // The tag is rewritten on every bind because a recycled row still carries the previous
		 // row's User, and onClick takes its user from this tag.
		 holder.rowPicture.setTag(user1);
		 
		 holder.rowPicture.setOnClickListener(this);
		 holder.rowTitle.setText(user1.getUsername());
		 
		 holder.rowTitle.setTypeface(proximaSemiBold);
		 
		 if(user1.getProfileBitmap() != null){
			 holder.rowPicture.setImageBitmap(user1.getProfileBitmap());
			 // A recycled row keeps its old color filter, so both branches set one explicitly. For
			 // example, if a row first showed the placeholder with its grey filter and is then
			 // reused for a user with a bitmap, clearing the filter here stops that photo from
			 // being drawn tinted.
			 holder.rowPicture.setColorFilter(0);
		 }else{
			 holder.rowPicture.setImageResource(R.drawable.user);
			 // Greys out the placeholder with alpha 170 of 255, roughly two-thirds opaque.
			 holder.rowPicture.setColorFilter(Color.argb(170, 170, 170, 170));
		 }
		 
		 User user2 = user[1];
		 // A null entry means the row has no user for this tile. VISIBLE must be set again because
		 // the recycled row may have hidden this tile for an earlier position.
		 if(user2 != null){
			 holder.item2Layout.setVisibility(View.VISIBLE);
			 holder.rowPicture2.setTag(user2);
			 holder.rowPicture2.setOnClickListener(this);
			 
			 holder.rowTitle2.setTypeface(proximaSemiBold);
			 holder.rowTitle2.setText(user2.getUsername());
			 if(user2.getProfileBitmap() != null){
				 holder.rowPicture2.setImageBitmap(user2.getProfileBitmap());
				 holder.rowPicture2.setColorFilter(0);
			 }else{
				 holder.rowPicture2.setImageResource(R.drawable.user);
				 holder.rowPicture2.setColorFilter(Color.argb(170, 170, 170, 170));
			 }
		 }else{
			 // GONE collapses the tile's space instead of leaving a blank gap. The tile's old tag
			 // and image stay in place, but a GONE view receives no clicks.
			 holder.item2Layout.setVisibility(View.GONE);
		 }
		 
		 
		 // Handled the same way as the second tile, so a row whose third entry is null shows two
		 // tiles.
		 User user3 = user[2];
		 if(user3 != null){
			 holder.item3Layout.setVisibility(View.VISIBLE);
			 holder.rowPicture3.setTag(user3);
			 holder.rowPicture3.setOnClickListener(this);
			 
			 holder.rowTitle3.setTypeface(proximaSemiBold);
			 holder.rowTitle3.setText(user3.getUsername());
			 if(user3.getProfileBitmap() != null){
				 holder.rowPicture3.setImageBitmap(user3.getProfileBitmap());
				 holder.rowPicture3.setColorFilter(0);
			 }else{
				 holder.rowPicture3.setImageResource(R.drawable.user);
				 holder.rowPicture3.setColorFilter(Color.argb(170, 170, 170, 170));
			 }
		 }else{
			 holder.item3Layout.setVisibility(View.GONE);
		 }
		 
		return convertView;
	}

	/**
	 * Holds the nine child views found at inflation time. getView reads and writes the private
	 * fields directly, which the enclosing class is allowed to do.
	 */
	public static class ViewHolder {
		private RelativeLayout item1Layout;
		private RelativeLayout item2Layout;
		private ImageView rowPicture;
        private TextView rowTitle;
        private ImageView rowPicture2;
        private TextView rowTitle2;
        private ImageView rowPicture3;
        private TextView rowTitle3;
        private RelativeLayout item3Layout;
		/**
		 * @return the item1Layout
		 */
		public RelativeLayout getItem1Layout() {
			return item1Layout;
		}
		/**
		 * @param item1Layout the item1Layout to set
		 */
		public void setItem1Layout(RelativeLayout item1Layout) {
			this.item1Layout = item1Layout;
		}
		/**
		 * @return the item2Layout
		 */
		public RelativeLayout getItem2Layout() {
			return item2Layout;
		}
		/**
		 * @param item2Layout the item2Layout to set
		 */
		public void setItem2Layout(RelativeLayout item2Layout) {
			this.item2Layout = item2Layout;
		}
		/**
		 * @return the rowPicture
		 */
		public ImageView getRowPicture() {
			return rowPicture;
		}
		/**
		 * @param rowPicture the rowPicture to set
		 */
		public void setRowPicture(ImageView rowPicture) {
			this.rowPicture = rowPicture;
		}
		/**
		 * @return the rowTitle
		 */
		public TextView getRowTitle() {
			return rowTitle;
		}
		/**
		 * @param rowTitle the rowTitle to set
		 */
		public void setRowTitle(TextView rowTitle) {
			this.rowTitle = rowTitle;
		}
		/**
		 * @return the rowPicture2
		 */
		public ImageView getRowPicture2() {
			return rowPicture2;
		}
		/**
		 * @param rowPicture2 the rowPicture2 to set
		 */
		public void setRowPicture2(ImageView rowPicture2) {
			this.rowPicture2 = rowPicture2;
		}
		/**
		 * @return the rowTitle2
		 */
		public TextView getRowTitle2() {
			return rowTitle2;
		}
		/**
		 * @param rowTitle2 the rowTitle2 to set
		 */
		public void setRowTitle2(TextView rowTitle2) {
			this.rowTitle2 = rowTitle2;
		}
		/**
		 * @return the rowPicture3
		 */
		public ImageView getRowPicture3() {
			return rowPicture3;
		}
		/**
		 * @param rowPicture3 the rowPicture3 to set
		 */
		public void setRowPicture3(ImageView rowPicture3) {
			this.rowPicture3 = rowPicture3;
		}
		/**
		 * @return the rowTitle3
		 */
		public TextView getRowTitle3() {
			return rowTitle3;
		}
		/**
		 * @param rowTitle3 the rowTitle3 to set
		 */
		public void setRowTitle3(TextView rowTitle3) {
			this.rowTitle3 = rowTitle3;
		}
		/**
		 * @return the item3Layout
		 */
		public RelativeLayout getItem3Layout() {
			return item3Layout;
		}
		/**
		 * @param item3Layout the item3Layout to set
		 */
		public void setItem3Layout(RelativeLayout item3Layout) {
			this.item3Layout = item3Layout;
		}
		
      }

	@Override
	public void onClick(View v) {
		
		// Only the three picture ids start the profile screen; a view with any other id falls
		// through and nothing happens.
		switch(v.getId()){
		 case R.id.search_user_item1:
		 case R.id.search_user_item2:
		 case R.id.search_user_item3:
		 
			 Intent profileIntent = new Intent(context,Profile.class);
			 // The cast relies on getView having tagged each picture with a User before attaching
			 // this listener.
			 User user = (User) v.getTag();
			 profileIntent.putExtra("userId", user.getId_azure());
			 context.startActivity(profileIntent);
		 	 break;
			
		}
		
	}
	
}
