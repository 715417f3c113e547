/*
 * Loads per-danger-type metadata from the dangers_info XML resource into a map once at
 * construction, then answers lookups from it. loadXml walks pull-parser events, builds one
 * string-keyed map per item element and stores it under the item's numeric type attribute.
 * getDangerInfo finds that map through DangerType.getValue(). The Boolean getters default to false
 * and the Integer and String getters to null when a type or tag is absent.
 */
package com.draberel.antiradarbasemodule.logic.danger_info;

import android.content.Context;
import android.content.res.XmlResourceParser;

import com.draberel.antiradarbasemodule.R;
import com.draberel.antiradarbasemodule.logic.common.LogWriter;
import com.draberel.antiradarbasemodule.logic.danger.DangerType;

import org.xmlpull.v1.XmlPullParser;

import java.util.HashMap;

public class DangerInfoXml {

    public DangerInfoXml(Context context) {
        // Parse exceptions are logged, not rethrown. Items stored before a failure remain, so
        // lookups still work but may be incomplete.
        try {
            loadXml(context);
        } catch (Exception e) {
            LogWriter.logException(e);
        }
    }

    public boolean isVotingEnabled(DangerType type) {

        HashMap<String, Object> typeInfo = getDangerInfo(type);
        if (typeInfo != null) {
            // The cast holds because loadXml only ever stores Boolean values under this key.
            Boolean result = (Boolean)typeInfo.get("votingEnabled");
            if (result != null)
                return result;
        }

        return false;
    }

    public boolean isShouldSpeakLimit(DangerType type) {

        HashMap<String, Object> typeInfo = getDangerInfo(type);
        if (typeInfo != null) {
            Boolean result = (Boolean)typeInfo.get("shouldSpeakLimit");
            if (result != null)
                return result;
        }

        return false;
    }

    public boolean isShowTimeStamp(DangerType type) {

        HashMap<String, Object> typeInfo = getDangerInfo(type);
        if (typeInfo != null) {
            Boolean result = (Boolean)typeInfo.get("showTimeStamp");
            if (result != null) {
                return result;
            }
        }

        return false;
    }

    public Integer getGender(DangerType type) {

        HashMap<String, Object> typeInfo = getDangerInfo(type);
        if (typeInfo != null) {
            // This is null when the item had no gender tag, not only when the type is missing.
            return (Integer) typeInfo.get("gender");
        }

        return null;
    }

    public String getId(DangerType type) {

        HashMap<String, Object> typeInfo = getDangerInfo(type);
        if (typeInfo != null) {
            return (String) typeInfo.get("id");
        }

        return null;
    }

    private HashMap<String, Object> getDangerInfo(DangerType type) {
        // The boxed key must equal the Integer.valueOf(type) keys that loadXml stores.
        Integer key = type.getValue();
        return info.get(key);
    }

    private void loadXml(Context context) throws Exception {

        XmlResourceParser xmlSpeedRes = context.getResources().getXml(R.xml.dangers_info);
        try {
        int eventType = xmlSpeedRes.getEventType();

        String strItem = "item";
        String strVotingEnabled = "votingEnabled";
        String strGender = "gender";
        String strShouldSpeakLimit = "shouldSpeakLimit";
        String strId = "id";
        String strShowTimeStamp = "showTimeStamp";

        HashMap<String, Object> item = null;

        String simpleTag = null;
        String tagName;
        String tagValue;
        String typeValue = null;

        while (eventType != XmlPullParser.END_DOCUMENT) {

            if (eventType == XmlPullParser.START_DOCUMENT) {
                // nothing to do at the start of the document
            } else if (eventType == XmlPullParser.START_TAG) {

                tagName = xmlSpeedRes.getName();

                // The most recent start tag is remembered so that the following TEXT event is
                // attributed to it. It is not cleared on end tags.
                simpleTag = tagName; // potentially, tag with text
                if (xmlSpeedRes.getName().equalsIgnoreCase(strItem)) {
                    item = new HashMap<>();
                    // A missing type attribute gives null, so that item is parsed but never
                    // stored.
                    typeValue = xmlSpeedRes.getAttributeValue(null, "type");
                }
            } else if (eventType == XmlPullParser.END_TAG) {

                // end of xml tag
                tagName = xmlSpeedRes.getName();
                if (tagName.equalsIgnoreCase(strItem)) {
                    // end of item tag

                    if (typeValue != null) {
                        // A non-numeric type throws and ends the whole load. If two items share a
                        // type, the later one replaces the earlier.
                        Integer typeKey = Integer.valueOf(typeValue);
                        info.put(typeKey, item);
                    }
                }
            } else if (eventType == XmlPullParser.TEXT) {

                // Text seen before the first item start tag is ignored because item is still null.
                if (item != null && simpleTag != null) {
                    tagValue = xmlSpeedRes.getText();
                    // text of an item sub tag
                    if (simpleTag.equalsIgnoreCase(strVotingEnabled)) {
                        item.put(strVotingEnabled, Boolean.valueOf(tagValue));
                    } else if (simpleTag.equalsIgnoreCase(strGender)) {
                        // A non-numeric gender throws NumberFormatException and aborts the rest of
                        // the load.
                        item.put(strGender, Integer.valueOf(tagValue));
                    } else if (simpleTag.equalsIgnoreCase(strShouldSpeakLimit)) {
                        item.put(strShouldSpeakLimit, Boolean.valueOf(tagValue));
                    } else if (simpleTag.equalsIgnoreCase(strId)) {
                        item.put(strId, tagValue);
                    } else if (simpleTag.equalsIgnoreCase(strShowTimeStamp)) {
                        item.put(strShowTimeStamp, Boolean.valueOf(tagValue));
                    }
                }
            }
            eventType = xmlSpeedRes.next();
        }
        } finally {
            // The parser is closed even when parsing throws.
            xmlSpeedRes.close();
        }
    }

    /**
     * Maps each type value to that item's tag-name-to-parsed-value map.
     */
    private HashMap<Integer, HashMap<String, Object>> info = new HashMap<>();
}
