/*
 * Thin wrapper over SharedPreferences that reads and writes single typed values in a named
 * preference file opened in private mode. Each call opens the file by name, and each write commits
 * synchronously and returns commit's success flag. With a null context, every getter returns its
 * default and every setter returns false without storing anything.
 */
package com.miverel.esafeme.launcher;

import android.content.Context;
import android.content.SharedPreferences;

public class PersistentData {

	/**
	 * Set only by the constructor and never replaced; may be null.
	 */
	private Context context = null;
	
	/**
	 * Returns defvalue both when the key is absent and when there is no context. SharedPreferences
	 * throws ClassCastException if the key holds a value of another type.
	 */
	public String getValueString(String preferences_file, String valuename, String defvalue) {
		String result = defvalue;
		if (context != null) {
			SharedPreferences settings = context.getSharedPreferences(preferences_file, Context.MODE_PRIVATE);
			result = settings.getString(valuename, defvalue);
		}
		return result;
	}
			
	public boolean setValueString(String preferences_file, String valuename, String value) {
		boolean result = false;
		if (context != null) {
			SharedPreferences settings = context.getSharedPreferences(preferences_file, Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			editor.putString(valuename, value);
			// commit writes to storage on the calling thread and reports whether the write
			// succeeded; that boolean is what the caller gets.
			result = editor.commit();
		}
		return result;
	}

	public boolean getValueBoolean(String preferences_file, String valuename, boolean defvalue) {
		boolean result = defvalue;
		if (context != null) {
			SharedPreferences settings = context.getSharedPreferences(preferences_file, Context.MODE_PRIVATE);
			result = settings.getBoolean(valuename, defvalue);}
		return result;
	}
			
	public boolean setValueBoolean(String preferences_file, String valuename, boolean value) {
		boolean result = false;
		if (context != null) {
			SharedPreferences settings = context.getSharedPreferences(preferences_file, Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			editor.putBoolean(valuename, value);
			result = editor.commit();
		}
		return result;
	}

	public int getValueInt(String preferences_file, String valuename, int defvalue) {
		int result = defvalue;
		if (context != null) {
			SharedPreferences settings = context.getSharedPreferences(preferences_file, Context.MODE_PRIVATE);
			// The value must have been stored as an int; a long or float saved under the same key
			// makes getInt throw ClassCastException.
			result = settings.getInt(valuename, defvalue);
		}
		return result;
	}
			
	public boolean setValueInt(String preferences_file, String valuename, int value) {
		boolean result = false;
		if (context != null) {	
			SharedPreferences settings = context.getSharedPreferences(preferences_file, Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			editor.putInt(valuename, value);
			result = editor.commit();}
		return result;
	}
	
	public float getValueFloat(String preferences_file, String valuename, float defvalue) {
		float result = defvalue;
		if (context != null) {
			SharedPreferences settings = context.getSharedPreferences(preferences_file, Context.MODE_PRIVATE);
			result = settings.getFloat(valuename, defvalue);
		}
		return result;
	}
			
	public boolean setValueFloat(String preferences_file, String valuename, float value) {
		boolean result = false;
		if (context != null) {
			SharedPreferences settings = context.getSharedPreferences(preferences_file, Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			editor.putFloat(valuename, value);
			result = editor.commit();
		}
		return result;
	}

	public long getValueLong(String preferences_file, String valuename, long defvalue) {
		long result = defvalue;
		if (context != null) {
			SharedPreferences settings = context.getSharedPreferences(preferences_file, Context.MODE_PRIVATE);
			result = settings.getLong(valuename, defvalue);}
		return result;
	}
			
	public boolean setValueLong(String preferences_file, String valuename, long value) {
		boolean result = false;
		if (context != null) {		
			SharedPreferences settings = context.getSharedPreferences(preferences_file, Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			editor.putLong(valuename, value);
			result = editor.commit();}
		return result;	}
	
	/**
	 * The given context is kept as it is and used for every later call.
	 */
	public PersistentData(Context context) {		
		this.context = context;
	}

}
