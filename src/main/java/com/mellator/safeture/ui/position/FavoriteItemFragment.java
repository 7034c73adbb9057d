/*
 * Shows one contact's favorite settings as a list. The list has a header row with the name and a
 * round photo, one row per phone number, and a footer row with an invite button. onCreateView
 * calls queryContact, which loads the stored Favorite and the saved numbers from DbAdapter, drops
 * saved numbers the contact no longer has, and reads the contact's photo. The numbers are then
 * added to two parallel lists that FavoriteItemAdapter reads. Tapping a number row selects or
 * clears it, saves the Favorite and selection to the database and passes the friend list to
 * ServerHelper. The invite button texts every selected number.
 */
package com.mellator.safeture.ui.position;

import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.ListFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.mellator.common.SafetureApplication;
import com.mellator.common.db.DbAdapter;
import com.mellator.common.model.Favorite;
import com.mellator.common.sms.SmsSender;
import com.mellator.safeture.R;
import com.mellator.safeture.app.ConsumerApplication;
import com.mellator.safeture.app.ContactsInfo;
import com.mellator.safeture.server.ServerHelper;
import com.google.code.microlog4android.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

public class FavoriteItemFragment extends ListFragment {	
	
	private FavoriteItemAdapter adapter;
	private DbAdapter dbAdapter;
	public static final String TAG="FavoriteItemFragment";
	private Favorite favorite;
	/**
	 * Holds phone number strings, which are values of phoneNumbers and not its keys; both the star
	 * icons and the footer button state are read from it.
	 */
	private ArrayList<String> selectedPhoneNumbers;	
	private Logger log;
	private Bitmap photo=null;
	
	/**
	 * Must be set through setContactId before onCreateView runs, because queryContact and
	 * loadContactPhoto use it to look up the contact.
	 */
	public long contactId;
	/**
	 * Maps a row label (its key) to a phone number (its value); number rows store the key in
	 * listData and look up the number here when drawn or clicked.
	 */
	public Map<String,String> phoneNumbers;
	/**
	 * Kept parallel to listData, so index i holds the view type of row i; only the adapter's add
	 * methods append to both lists.
	 */
	private ArrayList<Integer> itemTypes = new ArrayList<Integer>();
	private ArrayList<String> listData = new ArrayList<String>();

	
	
	public void setContactId(long contactId) {
		this.contactId = contactId;
	}
	
	/**
	 * Keeps the decoded bitmap in photo; when the contact has no photo the stream is null, photo
	 * is left unchanged, and the header falls back to the default portrait.
	 */
	public void loadContactPhoto() {
		Uri contactUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId);
		InputStream input;
		try {
			input = ContactsContract.Contacts.openContactPhotoInputStream(getActivity().getContentResolver(), contactUri,true);
			if (input != null) 
				{
				photo = BitmapFactory.decodeStream(input);
				input.close();

				}
			} 
		catch (IOException e) {e.printStackTrace();}		
		
	}

	/**
	 * Needs dbAdapter and log, which onCreate sets up, and runs inside an open/close pair on the
	 * database. Afterwards favorite is never null, phoneNumbers reflects the contact's current
	 * numbers, and selectedPhoneNumbers holds only numbers still in that map.
	 */
	private void queryContact() {

		selectedPhoneNumbers = new ArrayList<String>();
		dbAdapter.open();
		favorite = dbAdapter.getFavorite(contactId);
		selectedPhoneNumbers = dbAdapter.getPhoneNumbersForContact(contactId);
		Log.i(TAG,"SelectedPhoneNumbers:"+selectedPhoneNumbers.toString());
		// No stored favorite exists yet, so one is built enabled for this contact; it is written
		// to the database only when a number row is clicked.
		if(favorite==null){
			log.info("favorite is null adding new!");
			favorite =new Favorite();
			favorite.setEnabled(true);		
			favorite.setContactId(contactId);	
		}
		
		Uri contactUri = ContactsContract.Contacts.CONTENT_URI;

		String[] PROJECTION = {ContactsContract.Contacts._ID,
							   ContactsContract.Contacts.DISPLAY_NAME
							   };
		String SELECTION = ContactsContract.Contacts._ID + "=" + contactId;
		Log.d(TAG,"Trying to load info with selection: "+SELECTION);
		
		Cursor cursor = getActivity().getContentResolver().query(contactUri, PROJECTION, SELECTION, null, null);
		// If the query returns no row, favorite keeps whatever name it already had, which is none
		// for a newly built one.
		if (cursor != null && cursor.getCount()>0) { 
			cursor.moveToFirst();
			for( String name : cursor.getColumnNames()){
				Log.d(TAG,"name:"+name);
			}
			Log.d(TAG,"cursorIndex:"+cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
			String contactName = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
			
			favorite.setName(contactName);
	
		} 
		
		phoneNumbers = ContactsInfo.getPhoneNumbersForContact(getActivity(), contactId);

	
		if (cursor != null) {
			cursor.close();
		}
	
		
		// drop stored numbers that no longer belong to the contact
		Iterator<String> it = selectedPhoneNumbers.iterator();
		while(it.hasNext()){
			String number = it.next();
			if(!phoneNumbers.containsValue(number)){
				it.remove();
			}
		}
		
		
		// The database is closed before the photo is loaded, since loadContactPhoto only uses the
		// content resolver.
		dbAdapter.close();
		
		loadContactPhoto();
		
		
	}

public void saveFavorite(){
	
}

	@Override
	public void onResume() {
		super.onResume();

	}
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		dbAdapter = new DbAdapter(getActivity());		
		
		ConsumerApplication ca = (ConsumerApplication)getActivity().getApplicationContext();
		log = ca.getLogger();
		
	}

	/**
	 * Rows are built in a fixed order: header at index 0, one number row per map entry, then the
	 * footer last. With two numbers, listData is [null, key1, key2, null] and itemTypes is [0, 1,
	 * 1, 2].
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_favoriteitem,
				container, false);		
		queryContact();
		// A view created again starts from empty rows.
		itemTypes.clear();
		listData.clear();
		adapter = new FavoriteItemAdapter();
		adapter.addHeader();
		// Number rows appear in the map's own iteration order.
		for(Map.Entry<String, String> entry:phoneNumbers.entrySet()){
			adapter.addPhoneNumber(entry.getKey());
			log.info("adding:"+entry.getKey()+"-"+entry.getValue());
		}
		adapter.addFooter();
		setListAdapter(adapter);
		return rootView;
	}
	

		  /**
		   * Asks for confirmation and then sends the invite text to each selected number, creating
		   * a new SmsSender for each one. Cancel closes the dialog without sending.
		   */
		  public View.OnClickListener inviteButtonListener = new View.OnClickListener() {
			    public void onClick(View v) {
			    	new AlertDialog.Builder(getActivity())
					.setTitle(R.string.invite_sms_title)
					.setMessage(R.string.intive_sms_message)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							String smsText = getString(R.string.invite_sms_text);
							for(String phoneNumber : selectedPhoneNumbers){
								SmsSender smsSender = new SmsSender(getActivity());
								smsSender.sendToGateway(phoneNumber, smsText);
								
							}
						}})
					.setNegativeButton(android.R.string.cancel, null)
					.setIcon(android.R.drawable.ic_dialog_alert)
					.show();
			    	
			    }
			  };
			  
		/**
		 * Looks up the number from the clicked row's key and toggles it in the selection. It then
		 * saves the favorite and the full selection, sends the friend list through ServerHelper,
		 * and redraws the list so the stars and the footer button follow the change.
		 */
		@Override
		public void onListItemClick(ListView l, View v, int position, long id) {
			String key = listData.get(position);
			String phoneNumber = phoneNumbers.get(key);
				if(selectedPhoneNumbers.contains(phoneNumber)){
					selectedPhoneNumbers.remove(phoneNumber);
				}else{
					selectedPhoneNumbers.add(phoneNumber);
				}
			
				dbAdapter.open();
				dbAdapter.addOrUpdateFavorite(favorite);	
				dbAdapter.updatePhoneNumbersForContact(contactId, selectedPhoneNumbers);
				dbAdapter.close();
				SafetureApplication sa = (SafetureApplication)getActivity().getApplication();
				ServerHelper helper = new ServerHelper(sa.getLogger(),sa.getServerProxy());
				helper.setFriends(getActivity());
				
				// Redrawing updates the star on the clicked row and enables or disables the invite
				// button when the selection becomes empty or non-empty.
				adapter.notifyDataSetChanged();
			  
		}
	  
	/**
	 * Reads the outer fragment's listData, itemTypes, phoneNumbers, selectedPhoneNumbers, favorite
	 * and photo directly, so it has no data of its own beyond its inflater.
	 */
	private class FavoriteItemAdapter extends BaseAdapter{		

		private LayoutInflater inflater;
		
		private static final int TYPE_HEADER = 0;
	    private static final int TYPE_NUMBERS = 1;
	    private static final int TYPE_FOOTER = 2;
	    private static final int TYPE_MAX_COUNT = 3;
	    
		public FavoriteItemAdapter(){
		    this.inflater = (LayoutInflater) getActivity()
					   .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
		
		 /**
		  * Declaring three view types makes ListView recycle a convertView only into a row of the
		  * same type, which getView relies on when it reuses the holder from the tag.
		  */
		 @Override
		public int getViewTypeCount() {
		        return TYPE_MAX_COUNT;
		    }

		    @Override
		    public int getItemViewType(int position) {
		        return itemTypes.get(position);
		    }



		@Override
		public int getCount() {
		
			return listData.size();
		}

		@Override
		public Object getItem(int position) {
			return listData.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
		
	    /**
	     * Header and footer rows store null in listData because they have no phone label.
	     */
	    public void addHeader() {
	        listData.add(null);
	        itemTypes.add(TYPE_HEADER);
	    }
	    
	    public void addPhoneNumber(String key) {
	        listData.add(key);
	        itemTypes.add(TYPE_NUMBERS);
	    }
	    
	    public void addFooter() {
	        listData.add(null);
	        itemTypes.add(TYPE_FOOTER);
	    }
		
		/**
		 * Clips the bitmap to a circle whose diameter is the shorter side and returns a new bitmap
		 * of the same size. Outside the circle it stays transparent.
		 */
		public Bitmap getRoundedShape(Bitmap scaleBitmapImage) {
			int targetWidth = scaleBitmapImage.getWidth();
			int targetHeight = scaleBitmapImage.getHeight();
			Bitmap targetBitmap = Bitmap.createBitmap(targetWidth, 
					targetHeight,Bitmap.Config.ARGB_8888);

			Canvas canvas = new Canvas(targetBitmap);
			Path path = new Path();
			// For a 400x300 bitmap the centre is (199.5, 149.5) and the radius is 150, so the
			// circle touches the top and bottom edges while the left and right strips stay
			// transparent.
			path.addCircle(((float) targetWidth - 1) / 2,
					((float) targetHeight - 1) / 2,
					(Math.min(((float) targetWidth), 
					((float) targetHeight)) / 2), 
					Path.Direction.CCW);

			canvas.clipPath(path);
			Bitmap sourceBitmap = scaleBitmapImage;
			canvas.drawBitmap(sourceBitmap, 
					new Rect(0, 0, sourceBitmap.getWidth(),
					sourceBitmap.getHeight()), 
					new Rect(0, 0, targetWidth,
					targetHeight), null);
			return targetBitmap;
		}
		

		
		/**
		 * Inflates and caches the views only when no recycled view is given, then fills the row
		 * from the current shared state on every call.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			PhoneViewHolder holder; 
			
			int type = getItemViewType(position);
			
			if(convertView==null){
				holder = new PhoneViewHolder();
				switch (type) {
                case TYPE_HEADER:
                	convertView = inflater.inflate(R.layout.favorite_item_header,parent, false);
                	convertView.setEnabled(false);
                	convertView.setOnClickListener(null);
                	holder.textView = (TextView)convertView.findViewById(R.id.favorite_item_header);
           		 	holder.imageView = (ImageView)convertView.findViewById(R.id.favorite_photo);
                    break;
                case TYPE_FOOTER:
                	convertView = inflater.inflate(R.layout.favorite_item_footer,parent, false);
                    convertView.setEnabled(false);
                	convertView.setOnClickListener(null);
                	holder.textView = (TextView)convertView.findViewById(R.id.favorite_item_footer);
                	Button button = (Button)convertView.findViewById(R.id.invite_button);
                	button.setOnClickListener(inviteButtonListener);
                	holder.button =button;
                    break;
                case TYPE_NUMBERS:
                	convertView = inflater.inflate(R.layout.favorite_item_number,parent, false);

                	holder.textView = (TextView)convertView.findViewById(R.id.favorite_item_number_type);
                	holder.textView2= (TextView)convertView.findViewById(R.id.favorite_item_number_string);
                	holder.imageView = (ImageView)convertView.findViewById(R.id.number_icon);
                    break;
				}
				// The holder saved in the tag lets later calls with a recycled view skip the
				// findViewById lookups.
				convertView.setTag(holder);
			} else {
                holder = (PhoneViewHolder) convertView.getTag();
            	}
			
			
			switch(type){
			 case TYPE_HEADER:
				 holder.textView.setText(favorite.getName());			 
				 Bitmap bm;
				 if(photo!=null){
					 bm = photo;
				 } else {
					 bm= BitmapFactory.decodeResource(getResources(),R.drawable.noportrait);
				 }
				 // Scales the photo to fit a 400-pixel box. For example, an 800x600 photo gives
				 // scaleWidth 0.5 and scaleHeight 0.667. The smaller value, 0.5, is used for both,
				 // which yields 400x300.
				 int width = bm.getWidth();
				 int height = bm.getHeight();
				 int boundBoxInDp = 400;
				 int newWidth = boundBoxInDp;
				 int newHeight = boundBoxInDp; 
				 float scaleWidth = ((float)newWidth) / width;
				 float scaleHeight = ((float)newHeight) / height;
				 
				 // keep the aspect ratio by using the smaller scale on both axes
				 if (scaleWidth <= scaleHeight) {
				        scaleHeight = scaleWidth;
				 } else {
				        scaleWidth = scaleHeight;
				    }
				 // create a matrix for the manipulation
				 Matrix matrix = new Matrix();
				 // resize the bit map
				 matrix.postScale(scaleWidth, scaleHeight);
				 Bitmap resizedBitmap = Bitmap.createBitmap(bm, 0, 0, width, height, matrix, true);
				 // The rounded copy has the same size as resizedBitmap, so the width and height
				 // read afterwards also describe the drawable.
				 BitmapDrawable drawable = new BitmapDrawable(getResources(),getRoundedShape(resizedBitmap));			 
				 width = resizedBitmap.getWidth();		
				 height = resizedBitmap.getHeight();
				 
				 holder.imageView.setImageDrawable(drawable);
				 // Sizes the photo view to the scaled bitmap. The cast requires the photo's parent
				 // in favorite_item_header to be a LinearLayout, otherwise it throws
				 // ClassCastException.
				 LinearLayout.LayoutParams layoutparams = (LinearLayout.LayoutParams)holder.imageView.getLayoutParams();
				 layoutparams.width = width;
				 layoutparams.height = height;
				 holder.imageView.setLayoutParams(layoutparams);
				 break;

			 case TYPE_NUMBERS:
				 String key =listData.get(position);
				 String phoneNumber = phoneNumbers.get(key);
				 holder.textView.setText(key);			 
				 holder.textView2.setText(phoneNumber);			 
				 // A star is shown as selected when this row's number, not its label, is in the
				 // selection.
				 if(selectedPhoneNumbers.contains(phoneNumber)){
				 holder.imageView.setImageResource(R.drawable.star_selected);
			 } else { 
				 holder.imageView.setImageResource(R.drawable.star_unselected);
			 }				 
				 break;
			 case TYPE_FOOTER:
				 // Inviting is possible only when at least one number is selected.
				 boolean enable = false;
				 if(selectedPhoneNumbers.size()>0){
					 enable = true;
				 }
				 holder.button.setEnabled(enable);
				 
				 
				 break;
			}		
			return convertView;
		}
	}
	
	/**
	 * Holds the views found for one row. Header rows use textView and imageView, number rows use
	 * textView, textView2 and imageView, and footer rows use textView and button.
	 */
	private class PhoneViewHolder {
		public TextView textView;
		public TextView textView2;
		public ImageView imageView;
		public Button button;

	}

}
