/*
 * Reads the device owner's profile from the Android contacts provider and collects its emails,
 * names, phone numbers and photo URI into a UserProfile. getUserProfile makes one query over the
 * profile's data rows, limited to four MIME types. Each row goes to a UserProfile add method
 * chosen by the row's MIME type column. The loop reads columns by the fixed indexes in
 * ProfileQuery, so those indexes and the PROJECTION order must change together. A null cursor
 * gives a null result, not an empty profile.
 */
package com.quarifen.voicemailme.utils;

import android.annotation.TargetApi;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

import java.util.ArrayList;
import java.util.List;

public class AccountUtils {
	public static final String TAG = "AccountUtils";
	Context context;

	/**
	 * Returns the Android device account info for this device, pulled from the User Profile API.
	 * @return The account information for this device.
	 */
	public static UserProfile getUserProfile(Context context) {
		return getUserProfileOnIcsDevice(context);
	}

	/**
	 * Reads data from the User Profile to get email, family name, given name, phone number, and photo of a user.
	 * @return The user profile fetched from the Android device, or null if the profile could not be queried
	 */
	@TargetApi(14)
	private static UserProfile getUserProfileOnIcsDevice(Context context) {
		final ContentResolver content = context.getContentResolver();
		
		// The profile's data directory holds one row per data item, so a single query returns the
		// email, name, phone and photo rows together.
		final Uri data_uri = Uri.withAppendedPath(ContactsContract.Profile.CONTENT_URI, ContactsContract.Contacts.Data.CONTENT_DIRECTORY);
		// All four clauses test the same MIMETYPE column and are joined by OR, so the argument
		// order need not match the clause order. Sorting descending on the primary flag puts rows
		// marked primary first.
		final Cursor cursor = content.query(
				data_uri,
				ProfileQuery.PROJECTION,
				ContactsContract.CommonDataKinds.StructuredName.MIMETYPE + "=? OR " +
				ContactsContract.CommonDataKinds.Email.MIMETYPE + "=? OR " +
				ContactsContract.CommonDataKinds.Phone.MIMETYPE + "=? OR " + 
				ContactsContract.CommonDataKinds.Photo.MIMETYPE + "=?",
				new String[] {
						ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE, 
						ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE, 
						ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE, 
						ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE},
				ContactsContract.CommonDataKinds.Email.IS_PRIMARY + " DESC");

		UserProfile user_profile = new UserProfile();
		if(cursor != null){
            // The cursor is moved to the first row and then advanced once per pass by moveToNext
            // at the loop's end; without that call every pass would read the first row again.
            cursor.moveToFirst();
            for(int i = 0; i < cursor.getCount(); i++){
                String MIME_TYPE = cursor.getString(ProfileQuery.MIME_TYPE);
                if (MIME_TYPE.equals(ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE)) {
                        // call get email
                    if(cursor.getString(ProfileQuery.EMAIL) != null){
                            // A primary flag above zero marks the primary email. For example, a
                            // row with a@x and flag 1 sets the primary email and also adds it to
                            // the list.
                            user_profile.addPossibleEmail(cursor.getString(ProfileQuery.EMAIL), cursor.getInt(ProfileQuery.IS_PRIMARY_EMAIL) > 0);
                            LOG.d(TAG, "email=" + cursor.getString(ProfileQuery.EMAIL) + ";isPrimary=" + cursor.getInt(ProfileQuery.IS_PRIMARY_EMAIL));
                    }else{
                    	LOG.e(TAG,  "email not found");
                    }
                } else if (MIME_TYPE.equals(ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)) {
                        // call get name
                    if(cursor.getString(ProfileQuery.GIVEN_NAME) != null && cursor.getString(ProfileQuery.FAMILY_NAME) != null){
                        // A name is added only when both parts are present. Given "Ann" and family
                        // "Lee" give "Ann Lee"; a row with only a given name adds nothing.
                        user_profile.addPossibleName(cursor.getString(ProfileQuery.GIVEN_NAME) + " " + cursor.getString(ProfileQuery.FAMILY_NAME));
                        LOG.d(TAG, "name=" + cursor.getString(ProfileQuery.GIVEN_NAME) + " " + cursor.getString(ProfileQuery.FAMILY_NAME));
                    }else{
                    	LOG.e(TAG,  "No Name Found");
                    }
                } else if (MIME_TYPE.equals(ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)) {
                    // call getPhoneNumber
                	if(cursor.getString(ProfileQuery.PHONE_NUMBER) != null){
                		// The phone's primary flag is read from its own projection slot, index 5,
                		// separate from the email flag at index 1.
                		user_profile.addPossiblePhoneNumber(cursor.getString(ProfileQuery.PHONE_NUMBER), cursor.getInt(ProfileQuery.IS_PRIMARY_PHONE_NUMBER) > 0);
                		LOG.d(TAG, "phone=" + cursor.getString(ProfileQuery.PHONE_NUMBER));
                	}else{
                		LOG.e(TAG,  "No Phone Number Found");
                	}
                	
                } else if(MIME_TYPE.equals(ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE)) {
                	if( cursor.getString(ProfileQuery.PHOTO) != null && Uri.parse(cursor.getString(ProfileQuery.PHOTO)) != null){
                		// The profile keeps only one photo, so a later photo row replaces an
                		// earlier one.
                		user_profile.addPossiblePhoto(Uri.parse(cursor.getString(ProfileQuery.PHOTO)));
                		LOG.d(TAG, "photo=" + Uri.parse(cursor.getString(ProfileQuery.PHOTO)));
                	}else{
                		LOG.e(TAG,  "Photo not found");
                	}
                }
                cursor.moveToNext();
            }
            cursor.close();
		}else{
			LOG.e(TAG, "ERROR: cursor is null!!!");
			// Returning null here lets callers tell a failed query apart from a profile that has
			// no matching rows.
			user_profile = null;
		}
		return user_profile;
	}

	/**
	 * Meant to encapsulate a user's profile information ala Android 4.x Contact Profile
	 */
	public static class UserProfile {
		private List<String> _possible_emails;
		private List<String> _possible_names;
		private List<String> _possible_phone_numbers;
		private Uri _possible_photo;
		private String _primary_email;
		private String _primary_name;
		private String _primary_phone_number;
		
		/**
		 * The fields have no initializers, so each check passes and every list starts empty.
		 */
		public UserProfile(){
			if(_possible_emails == null)
			 _possible_emails = new ArrayList<String>();
			
			if(_possible_names == null)
			 _possible_names = new ArrayList<String>();
			
			if(_possible_phone_numbers == null)
			 _possible_phone_numbers = new ArrayList<String>();
		}
		
		public void addPossibleEmail(String email){
			addPossibleEmail(email, false);
		}
		
		/**
		 * A primary email is stored as the primary value and is also appended to the list. A later
		 * primary email replaces the earlier primary value.
		 */
		public void addPossibleEmail(String email, boolean isPrimary){
			if(email != null){
				if(isPrimary){
					_primary_email = email;
					_possible_emails.add(email);
				}else{
					_possible_emails.add(email);
				}
			}
		}
		
		public void addPossibleName(String name){
			if(name != null)
				_possible_names.add(name);
		}
		
		public void addPossiblePhoneNumber(String phone){
			if(phone != null)
				_possible_phone_numbers.add(phone);
		}
		
		/**
		 * Works like addPossibleEmail: the primary number is also listed, and the last primary
		 * number added is the one kept.
		 */
		public void addPossiblePhoneNumber(String phone, boolean isPrimary){
			if(phone != null){
				if(isPrimary){
					_primary_phone_number = phone;
					_possible_phone_numbers.add(phone);
				}else{
					_possible_phone_numbers.add(phone);
				}
			}	
		}
		
		/**
		 * A null URI is ignored, so the last non-null URI passed in is the one kept.
		 */
		public void addPossiblePhoto(Uri photoUri){
			LOG.d(TAG, "addPossiblePhoto(): photoUri=" + photoUri);
			
			if(photoUri != null){
				_possible_photo = photoUri;
			}
		}
		
		/**
		 * The getters return the internal lists themselves, so changes a caller makes to a
		 * returned list change this profile.
		 */
		public List<String> possibleEmails(){
			return _possible_emails;
		}
		
		public List<String> possibleNames(){
			return _possible_names;
		}
		
		public List<String> possiblePhoneNumbers(){
			return _possible_phone_numbers;
		}
		
		public Uri possiblePhoto(){
			return _possible_photo;
		}
		
		public String primaryEmail(){
			return _primary_email;
		}
		
		public String primaryPhoneNumber(){
			return _primary_phone_number;
		}
	}

	/**
	 * Used to index the fields returned by a user profile query.
	 */
	private interface ProfileQuery {
		/**
		 * The position of each column here sets the index constants below. The Phone.MIMETYPE
		 * constant names the MIME type column that every data row has.
		 */
		String[] PROJECTION = {
				ContactsContract.CommonDataKinds.Email.ADDRESS,
				ContactsContract.CommonDataKinds.Email.IS_PRIMARY,
				ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME,
				ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME,
				ContactsContract.CommonDataKinds.Phone.NUMBER,
				ContactsContract.CommonDataKinds.Phone.IS_PRIMARY,
				ContactsContract.CommonDataKinds.Photo.PHOTO_URI,
				ContactsContract.CommonDataKinds.Phone.MIMETYPE
		};

		/**
		 * Each constant is the position of its column in PROJECTION, from 0 to 7.
		 */
		int EMAIL = 0;
		int IS_PRIMARY_EMAIL = 1;
		int FAMILY_NAME = 2;
		int GIVEN_NAME = 3;
		int PHONE_NUMBER = 4;
		int IS_PRIMARY_PHONE_NUMBER = 5;
		int PHOTO = 6;
		int MIME_TYPE = 7;
	}
}
