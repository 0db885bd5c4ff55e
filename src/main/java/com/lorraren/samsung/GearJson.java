/*
 * Holds one Gear message as an id, index, action and JSON data object, converting it to and from a
 * JSONObject under the keys "id", "index", "action" and "data". Fields not filled default to -1,
 * an empty action and an empty data object.
 */
package com.lorraren.samsung;

import org.json.JSONException;
import org.json.JSONObject;

public class GearJson {
    private final static String ID = "id";
    private final static String INDEX = "index";
    private final static String ACTION = "action";
    private final static String DATA = "data";

    int mId = -1;
    int mIndex = -1;
    String mAction = "";
    JSONObject mData = new JSONObject();

    GearJson() {}

    GearJson(int id, int index, String action, JSONObject json) {
        mId = id;
        mIndex = index;
        mAction = action;
        mData = json;
    }

    @Override
    public String toString() {
        // Only the action and index are shown, not the id or data.
        return mAction + " " + mIndex;
    }

    void fromJSON(JSONObject json) throws JSONException {
        // getInt and getString throw JSONException for a missing key, and fields are assigned in
        // order, so a failure leaves the earlier ones already replaced.
        mId = json.getInt(ID);
        mIndex = json.getInt(INDEX);
        mAction = json.getString(ACTION);
        // The cast throws ClassCastException when "data" holds a non-object value.
        mData = (JSONObject) json.get(DATA);
    }

    Object toJSON() throws JSONException {
        JSONObject json = new JSONObject();
        json.put(ID, mId);
        json.put(INDEX, mIndex);
        json.put(ACTION, mAction);
        json.put(DATA, mData);

        return json;
    }
}
