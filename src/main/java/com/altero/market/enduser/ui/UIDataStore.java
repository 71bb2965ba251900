/*
 * Holds at most one object per DataKey, the current ApplicationItem and the current
 * XMLDataFactory.AppInfoData. It copies them into and out of Intents and saved state as a nested
 * Bundle under STOREKEY_DATA_STORE, keyed by enum name. Every insert goes through
 * putImportantData, which derives the key from the object's class and notifies the single
 * listener.
 */
package com.altero.market.enduser.ui;

import android.content.Intent;
import android.os.Bundle;

import com.altero.market.enduser.data.ApplicationItem;
import com.altero.market.enduser.data.ClickableItem;
import com.altero.market.enduser.data.IImportantData;
import com.altero.market.enduser.data.xml.XMLDataFactory;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;

public class UIDataStore implements UIConstants {

    public static enum DataKey {
        APP_ITEM, APP_INFO
    }

    public static interface OnDataChangeListener {
        void onDataChanged(DataKey key, Object data);
    }

    public UIDataStore() {
    }

    private ClickableItem mExecutoryItem = null;

    private OnDataChangeListener mListener = null;

    public String mSysUpdate = null;

    /**
     * Since keys come from the object's class, a second object of the same class replaces the
     * first, so the map holds two entries at most.
     */
    private final HashMap<DataKey, IImportantData> mMap = new HashMap<DataKey, IImportantData>();

    /**
     * For example, an ApplicationItem maps to APP_ITEM; null or any other class maps to null,
     * which makes putImportantData drop the object.
     */
    private DataKey getKey(IImportantData data) {
        DataKey ret = null;
        if (data != null) {
            if (data instanceof ApplicationItem) {
                ret = DataKey.APP_ITEM;
            } else if (data instanceof XMLDataFactory.AppInfoData) {
                ret = DataKey.APP_INFO;
            }
        }
        return ret;
    }

    public IImportantData getData(DataKey key) {
        return mMap.get(key);
    }

    /**
     * Returns the pending item and empties the slot, so a second call returns null.
     */
    public ClickableItem getExecutoryItem() {
        ClickableItem clickitem = mExecutoryItem;
        mExecutoryItem = null;
        return clickitem;
    }

    /**
     * The Bundle's own keys are ignored and each value's key is recomputed from its class; a
     * missing extra loads nothing, and a value that is not IImportantData throws
     * ClassCastException.
     */
    public void loadFromIntent(Intent intent) {
        Bundle bundle = intent.getBundleExtra(STOREKEY_DATA_STORE);
        if (bundle != null) {
            Iterator<String> iter = bundle.keySet().iterator();
            while (iter.hasNext()) {
                String key = iter.next();
                IImportantData data = (IImportantData) bundle.getSerializable(key);
                putImportantData(data);
            }
        }
    }

    /**
     * Expects state written by onSaveInstanceState: unlike loadFromIntent, there is no null check,
     * so the nested Bundle must be present.
     */
    public void onRestoreInstanceState(Bundle state) {
        Bundle bundle = state.getBundle(STOREKEY_DATA_STORE);
        Iterator<String> iter = bundle.keySet().iterator();
        while (iter.hasNext()) {
            putImportantData((IImportantData) bundle.getSerializable(iter.next().toString()));
        }
    }

    /**
     * Each entry is saved under its enum name, e.g. "APP_ITEM"; assigning the stored value to
     * Serializable compiles only because IImportantData is Serializable.
     */
    public void onSaveInstanceState(Bundle state) {
        Bundle bundle = new Bundle();
        DataKey dataKey;
        String key;
        Serializable data;
        Iterator<DataKey> iter = mMap.keySet().iterator();
        while (iter.hasNext()) {
            dataKey = iter.next();
            key = dataKey.name();
            data = mMap.get(dataKey);
            bundle.putSerializable(key, data);
        }
        state.putBundle(STOREKEY_DATA_STORE, bundle);
    }

    /**
     * The listener fires only for accepted data, including each object added by loadFromIntent and
     * onRestoreInstanceState.
     */
    public void putImportantData(IImportantData data) {
        DataKey key = getKey(data);
        if (key != null) {
            mMap.put(key, data);
            if (mListener != null) {
                mListener.onDataChanged(key, data);
            }
        }
    }

    public void saveToIntent(Intent intent) {
        Bundle bundle = new Bundle();
        DataKey dataKey;
        Serializable data;
        Iterator<DataKey> iter = mMap.keySet().iterator();
        while (iter.hasNext()) {
            dataKey = iter.next();
            data = mMap.get(dataKey);
            bundle.putSerializable(dataKey.name(), data);
        }
        intent.putExtra(STOREKEY_DATA_STORE, bundle);
    }

    /**
     * Holds a single listener: a new one replaces the old, and null stops notifications.
     */
    public void setListener(OnDataChangeListener listener) {
        this.mListener = listener;
    }

}
