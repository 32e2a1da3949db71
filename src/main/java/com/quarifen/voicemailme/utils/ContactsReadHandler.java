package com.quarifen.voicemailme.utils;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.telephony.PhoneNumberUtils;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class ContactsReadHandler {
	public static final String TAG = "ContactsReadHandler";
	
	/**
	 * This is static and set only by the constructor. An instance must be created before any
	 * static method here runs, or the context lookups fail.
	 */
	private static Context context;
	
	public ContactsReadHandler(Context context){
		ContactsReadHandler.context = context;
	}
	
	//This function would return Contact name if any, if no name present then it will return phone number
	public static String getContactName(String phoneNumber){
		//Only global phone numbers are looked up
		if(!PhoneNumberUtils.isGlobalPhoneNumber(phoneNumber)){
			// Numbers that are not global are not looked up and are returned unchanged.
			LOG.e(TAG, "phoneN0 = " + phoneNumber + "is not global phone number");
		}else{
			ContentResolver cr = context.getContentResolver();
			Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI,Uri.encode(phoneNumber));
			if(uri == null){
				LOG.e(TAG, "phoneN0 = " + phoneNumber + "URI is NULL");		
			}else{
				Cursor cursor = cr.query(uri, new String[] {ContactsContract.Contacts.DISPLAY_NAME}, null, null, null);
				if(cursor == null){
					LOG.e(TAG, "phoneN0 = " + phoneNumber + "Cursor is NULL");
				}else{
					String contactName = null;
					// Only the first matching contact's name is used.
					if(cursor.moveToFirst()){
						contactName= cursor.getString(cursor.getColumnIndex(ContactsContract.Data.DISPLAY_NAME));
					}
					
					if(cursor != null && !cursor.isClosed()){
						cursor.close();
					}
					
					//if no such contact found, then contactName will be null
					if(contactName == null || contactName.length() == 0){
						LOG.e(TAG, "contactName=" + contactName +" for phoneNo = "+phoneNumber );
						// With no match or an empty name, the number itself is returned. A found
						// name such as "Ana" replaces "+15551234567".
						contactName = phoneNumber;
					}
					
					LOG.d(TAG, "contactName=" + contactName + "; for PhoneNo=" + phoneNumber);
					phoneNumber = contactName;
				}
			}
		}
		return phoneNumber;
	}
	
	//TODO: alter this function to take contact ID as parameter
	//It may be lengthly process to get Contact ID for each Opening DisplayPhoto
	//Check is there any way get contact ID without making the Process lengthly
	public static InputStream openDisplayPhoto(String contactNumber){
		// With no matching contact this is -1, and the photo URI is still built with that ID.
		long contactID = getContactIDFromNumber(contactNumber);
		// Creates a contact URI for the contact
		Uri contactUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactID);
		
		// Creates a display photo URI by appending the display photo path of Contacts.Photo.
		Uri photoUri = Uri.withAppendedPath(contactUri, ContactsContract.Contacts.Photo.DISPLAY_PHOTO);
		
		/*
		* Returns an AssetFileDescriptor from which an InputStream is made.
		*/
		FileInputStream fis = null;
		// An IOException is swallowed and leaves fis null, so callers must handle a null stream.
		try {
			AssetFileDescriptor afd = context.getContentResolver().openAssetFileDescriptor(photoUri, "r");
			fis = afd.createInputStream();
		} catch (IOException e) {
		}
		
		return fis;
	}
	
	private static long getContactIDFromNumber(String contactNumber){
		// -1 means no contact was found, either because the cursor was null or because it had no
		// rows.
		long phoneContactID = -1;
		String UriContactNumber = Uri.encode(contactNumber);
	    ContentResolver contactResolver = context.getContentResolver();
	    Cursor contactLookupCursor = contactResolver.query(
	    	Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, UriContactNumber),
	    	new String[] {
	    	ContactsContract.PhoneLookup.DISPLAY_NAME,
	    	ContactsContract.PhoneLookup._ID
	    },
	    null, null, null);
	    
	    if(contactLookupCursor == null){
	    	LOG.e(TAG, "ERROR: Cursor is NULL, seems contact not found");
	    }else{
		    // When several contacts match, the ID of the last row read is kept.
		    while (contactLookupCursor.moveToNext()) {
		    	phoneContactID = contactLookupCursor.getLong(contactLookupCursor.getColumnIndexOrThrow(ContactsContract.PhoneLookup._ID));
		    }
		    contactLookupCursor.close();
		    LOG.d(TAG, "contactID = " + phoneContactID);
	    }
	    return phoneContactID;
	}
}
