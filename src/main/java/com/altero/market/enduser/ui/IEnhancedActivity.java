/*
 * Declares the activity operations that shared UI helpers call: starting activities, showing
 * dialogs, running numbered actions, starting login, and getting or setting the last XML error.
 */
package com.altero.market.enduser.ui;

import android.content.Context;
import android.content.Intent;

import com.altero.market.enduser.data.xml.XMLDataFactory;

public interface IEnhancedActivity {
    Context getApplicationContext();

    void startActivity(Intent intent);

    void showDialog(int id);

    void dismissDialog(int id);

    void doExecutory(int id);

    void startLoginActivity();

    XMLDataFactory.XMLError getError();

    void setError(XMLDataFactory.XMLError error);

    void startActivityForResult(Intent intent, int requestCode);
}
