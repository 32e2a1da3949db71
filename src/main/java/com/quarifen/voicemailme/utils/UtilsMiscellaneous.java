package com.quarifen.voicemailme.utils;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Patterns;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

/**
 * Static helpers for theme lookups, phone-number checks, delayed callbacks and small text files in
 * app-private storage.
 */
public class UtilsMiscellaneous {

	public static final String TAG = "UtilsMiscellaneous";
	
	public static interface DelayCallback {
        void afterDelay();
    }
	
	/**
	 * Returns the theme's value for attr in whole pixels, or 0 when the theme does not define it.
	 */
	public static int getThemeAttributeDimensionSize(Context context, int attr) {
	        TypedArray ta = null;
	        try {
	            ta = context.getTheme().obtainStyledAttributes(
	                    new int[] { attr });
	            return ta.getDimensionPixelSize(0, 0);
	        } finally {
	            // recycle() runs even when the lookup throws; ta stays null only if
	            // obtainStyledAttributes itself failed.
	            if (ta != null) {
	                ta.recycle();
	            }
	        }
	}
	
	/**
	 * Null or empty input is rejected before the pattern runs, so the matcher never sees null.
	 */
	public static boolean isValidPhoneNumber(CharSequence target) {
        return (!TextUtils.isEmpty(target) && 
        		Patterns.PHONE.matcher(target).matches());
	}
   
	
	/**
	 * The Handler binds to the calling thread's Looper, so call this from a thread that has one;
	 * the callback runs on that thread. secs becomes milliseconds, e.g. 5 gives 5000.
	 */
	public static void delay(int secs, final DelayCallback delayCallback){
	    Handler handler = new Handler();
	    handler.postDelayed(new Runnable() {
	        public void run() {
	            delayCallback.afterDelay();
	        }
	    }, secs*1000);
	}
	
	/**
	 * Returns 0 on success, -2 if the file cannot be opened, -3 or -4 on write or close failure,
	 * and -1 when no writer exists. An existing file of the same name is replaced.
	 */
	public static int saveIntoFile(Context context, String stringToBeSaved, String fileName){
		LOG.d(TAG, "saveIntoFile()");
		
		OutputStreamWriter outPut = null; /* File writer */
		
		try {
			/*
			MODE_PRIVATE will create the file (or replace a file of the same name) 
			and make it private to your application.  
			*/
			outPut = new OutputStreamWriter(
									 context.openFileOutput(
									 fileName, Context.MODE_PRIVATE));

		} catch (FileNotFoundException exe1) {
			LOG.e(TAG, "ERROR: openFileOutput(): FileNotFoundException");
			return -2;
		}

		/* try to write data into the given file in the app's internal storage */
		if (outPut != null) {
			try {
				outPut.write(stringToBeSaved);
			} catch (IOException e) {
				LOG.e(TAG, "ERROR: write(): IOException");
				try {
					outPut.close();
				} catch (IOException e2) {
					LOG.e(TAG, "ERROR: close(): IOException");
				}
				return -4;
			}catch (IndexOutOfBoundsException e1) {
				LOG.e(TAG, "ERROR: write(): IndexOutOfBoundsException");
				return -3;
			}
		
			/* closing the file */
			try {
				outPut.close();
			} catch (IOException e) {
				LOG.e(TAG, "ERROR: close(): IOException");
				return -4;
			}
		
			LOG.d(TAG, "Wow: File writing is successful");
			return 0;
		
		} else {
		
			LOG.e(TAG, "ERROR: outPut file is NULL");
			return -1;
		}

	}
	/**
	 * Each line comes back ending in "\n", even a last line that had none. Failures come back as
	 * strings starting with "ERROR=", which callers compare against.
	 */
	public static String readFileString(Context context, String fileName){
		LOG.d(TAG, "readFileString()");
				
		InputStream input = null; /* Reading the file */
		String strLine = null; /* a line of the file */
		StringBuilder buffer = null; /*mutable string*/

		try {
			input = context.openFileInput(
									  fileName);

		} catch (FileNotFoundException exe) {
			LOG.e(TAG, "ERROR: openFileInput(): FileNotFoundException");
			return "ERROR=FILE_ERROR_FILE_NOT_FOUND";
		}

		if (input != null) {
			BufferedReader reader = new BufferedReader(new InputStreamReader(input));
			buffer = new StringBuilder();

			try {

				/**
				 * Keep on reading line by line till the end of the file.
				 * Every line is appended with "\n" (new line) since we
				 * are reading line by line and not the whole. 
				 */
				while ((strLine = reader.readLine()) != null) {
					buffer.append(strLine + "\n");
				}
			} catch (IOException e) {
				LOG.e(TAG, "ERROR: readLine(): IOException");
				try {
					input.close();
				} catch (IOException e2) {
					LOG.e(TAG, "ERROR: close(): IOException");
				}
				return "ERROR=FILE_ERROR_IO_EXCEPTION";
			}

			try {
				input.close();
			} catch (IOException error) {
				LOG.e(TAG, "ERROR: close(): IOException");
				return "ERROR=FILE_ERROR_IO_EXCEPTION";
			}
			
			return buffer.toString();
		} else {
			LOG.e(TAG, "ERROR: input file is NULL");
			return "ERROR=FILE_ERROR";
		}
	}

    /**
     * Any read error falls back to the built-in greeting; only a missing file makes the greeting
     * get written, so later reads find it.
     */
    public static String getMsgFromGreetingsFile(Context context){
    	LOG.d(TAG, "getMsgFromFile()");
    	String message = readFileString(context, "fileDefaultGreetingMSG.txt");
    
    	if(message.equals("ERROR=FILE_ERROR_FILE_NOT_FOUND")){
    		/* File not there yet, Save the Greetings string into file first */
    		saveIntoFile(context,
    				"Hey! I am unable to take call right now. Please leave a message, once the call is received. It will automatically save your recording so that I can hear it later. \nThanks, Happy Recording.. :-) \n\n\n~Sent by \"VoicemailME\" App",
    				"fileDefaultGreetingMSG.txt");
    		message = "Hey! I am unable to take call right now. Please leave a message, once the call is received. It will automatically save your recording so that I can hear it later. \nThanks, Happy Recording.. :-) \n\n\n~Sent by \"VoicemailME\" App";
    	}else if(message.equals("ERROR=FILE_ERROR_IO_EXCEPTION")){
    		message = "Hey! I am unable to take call right now. Please leave a message, once the call is received. It will automatically save your recording so that I can hear it later. \nThanks, Happy Recording.. :-) \n\n\n~Sent by \"VoicemailME\" App";
    	}else if(message.equals("ERROR=FILE_ERROR")){
    		message = "Hey! I am unable to take call right now. Please leave a message, once the call is received. It will automatically save your recording so that I can hear it later. \nThanks, Happy Recording.. :-) \n\n\n~Sent by \"VoicemailME\" App";
    	}else if(message == null){
    		/* File not there yet, Save the Greetings string into file first */
    		saveIntoFile(context,
    				"Hey! I am unable to take call right now. Please leave a message, once the call is received. It will automatically save your recording so that I can hear it later. \nThanks, Happy Recording.. :-) \n\n\n~Sent by \"VoicemailME\" App",
    				"fileDefaultGreetingMSG.txt");
    		message = "Hey! I am unable to take call right now. Please leave a message, once the call is received. It will automatically save your recording so that I can hear it later. \nThanks, Happy Recording.. :-) \n\n\n~Sent by \"VoicemailME\" App";
    	}
    	
    	return message;
    }
}
