/*
 * Turns the app's stored preferences into readable text by walking the preference-screen XML
 * resource and writing a quoted title and value for each element whose key has a stored value,
 * with each screen shown as a starred header. toText runs that walk, logs any failure and returns
 * null. writeToTextFile saves the text into a folder under the public Downloads directory,
 * replacing a file of the same name, and returns the file only if it exists afterwards. Values
 * come from the context's default shared preferences, obtained once in the constructor.
 */
package com.draberel.antiradarbasemodule.logic.common.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.XmlResourceParser;
import android.os.Environment;
import android.preference.PreferenceManager;

import com.draberel.android_tools.FileTools;
import com.draberel.antiradarbasemodule.R;
import com.draberel.antiradarbasemodule.logic.common.LogWriter;

import org.xmlpull.v1.XmlPullParser;

import java.io.File;
import java.util.Arrays;

public class SettingsTools {

	/**
	 * Attributes are looked up in this namespace, so key, title, entries and entryValues are only
	 * found when the XML gives them the android prefix.
	 */
	private static final String XML_NAMESPACE = "http://schemas.android.com/apk/res/android";

	private Context context;
	private SharedPreferences settings;

	public SettingsTools(Context context) {
		this.context = context;
		this.settings = PreferenceManager.getDefaultSharedPreferences(context);
	}

	public String toText() {
		try {
			return loadSettingsXml();
		}
		catch (Exception e) {
			LogWriter.logException(e);
		}
		// Any failure during the walk ends up here, so callers must expect null; writeToTextFile
		// does.
		return null;
	}
	
	public File writeToTextFile(String fileName) {
		String text = toText();
		if (text == null) {
			return null;
		}
		
		File extFolder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
		File appFolder = new File(extFolder, "Antiradar-M");
	    // The result of mkdirs is not checked; if the folder can't be made, the save fails and the
	    // existence check below returns null.
	    appFolder.mkdirs();

	    File file = new File(appFolder, fileName);
		// The old file is deleted first so that a file left by an earlier export can't pass the
		// existence check below.
		file.delete();
	    
	    FileTools.saveTextFile(file, text);
	    // The save counts as successful only if the file exists afterwards.
	    if (file.exists()) {
	    	return file;
	    }
		return null;
	}

	// Walks the preferences XML and dumps each stored value with its title
	private String loadSettingsXml() throws Exception {
		String text = "";
		
		XmlResourceParser parser = context.getResources().getXml(R.xml.pref_settings);
		try {

        int eventType = parser.getEventType();
        while (eventType != XmlPullParser.END_DOCUMENT) {
            if (eventType == XmlPullParser.START_TAG) {
                String prefTag = parser.getName();
                // In a compiled resource XML, an attribute that references a resource reads as "@"
                // followed by the decimal resource id, which is why the id is later parsed from
                // substring(1).
                String key = parser.getAttributeValue(XML_NAMESPACE, "key");
                String title = parser.getAttributeValue(XML_NAMESPACE, "title");
                String entries = parser.getAttributeValue(XML_NAMESPACE, "entries");
                String entryValues = parser.getAttributeValue(XML_NAMESPACE, "entryValues");
                // Elements with no title or a one-character title are skipped entirely, so their
                // values never appear.
                if (title != null && title.length() > 1) {
	                if (title.charAt(0) == '@') {
	                	int id = Integer.parseInt(title.substring(1));
	                	title = context.getString(id);
	                }
	                // A title "Sound" gives a blank line, then "************* Sound
	                // *************", then another blank line.
	                if (prefTag.equals("PreferenceScreen")) {
	                	text += "\n" + "************* " + title + " *************" + "\n\n";
	                }
	                else {
		                // Keys that were never written to the store are skipped, so defaults
		                // declared only in the XML are not listed.
		                if (key != null && settings.contains(key)) {
		                	String value = null;
		                	// The tag name only has to contain this text, so fully qualified or
		                	// derived switch tags also match.
		                	if (prefTag.contains("SwitchPreference")) {
		                		value = String.valueOf(settings.getBoolean(key, false));
		                	}
		                	else {
			                    // For list preferences the stored string is one of the entryValues,
			                    // and the entry at its place is shown. A value the list doesn't
			                    // hold is shown as the raw stored string.
			                    if (entries != null && entries.length() > 1 && entries.charAt(0) == '@'
			                    		&& entryValues != null && entryValues.length() > 1 && entryValues.charAt(0) == '@') {
				                	int id = Integer.parseInt(entries.substring(1));
				                	String registeredkey = settings.getString(key, null);
				                	if (registeredkey != null) {
					                    try {
					                    	String[] entriesList = context.getResources().getStringArray(id);
					                    	String[] valuesList = context.getResources().getStringArray(Integer.parseInt(entryValues.substring(1)));
						                	// For example, with entryValues {"0","1","2"} and a
						                	// stored "1", idx is 1 and the second entry is shown;
						                	// the bounds check guards an entries array shorter
						                	// than the values array.
						                	int idx = Arrays.asList(valuesList).indexOf(registeredkey);
						                	if (idx >= 0 && idx < entriesList.length) {
						                		value = entriesList[idx];
						                	}
					                    }
					                    catch (Exception e) {
					                    	LogWriter.logException(e);
					                    }
				                	}
			                    }
		                	}
		                	if (value == null) {
		                		// This falls back to the raw stored object, so an int 42 prints as
		                		// 42 and a missing entry prints as the plain string.
		                		value = String.valueOf(settings.getAll().get(key));
		                	}
		                	// Each line looks like "Max speed" = 60, with the title quoted.
		                	text += String.format("\"%s\" = %s\n", title, value);
		                }
	                }
                }
            }
            else if (eventType == XmlPullParser.END_TAG) {
                String prefTag = parser.getName();
                if (prefTag.equals("PreferenceScreen")) {
                	// The closing tag of a screen adds a blank line that separates one group from
                	// the next.
                	text += "\n";
                }
            }
            eventType = parser.next();
        }
		
		return text;
		}
		finally {
			// The parser is closed even when parsing throws.
			parser.close();
		}
	}

}
