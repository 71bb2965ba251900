/*
 * Base for login-style screens. initView looks up whichever of the standard fields and buttons the
 * layout has, and registers this activity as their click, focus and text listener. Every text edit
 * rechecks the subclass's isValid to enable or disable Next. Back or Cancel finishes with
 * RESULT_CANCELED, and a RESULT_CODE_LOGIN_SUCCESS from any child activity is passed up before
 * finishing, so nested screens close together.
 */
package com.altero.market.enduser.ui;

import android.app.Activity;
import android.content.Intent;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.altero.market.enduser.R;

public abstract class AbsLoginActivity extends Activity implements UIConstants, View.OnClickListener,
        View.OnFocusChangeListener, TextWatcher {

    /**
     * Case-insensitive: a word character first, then word characters, underscores, hyphens or
     * dots; with matches(), "a.b-c" passes and ".ab" fails.
     */
    protected static final String USER_REGEX = "(?i)[\\w]+[\\w_\\-\\.]*";

    /**
     * Any text free of &, $, #, %, = and whitespace; the trailing * lets an empty string match.
     */
    protected static final String NICK_REGEX = "(?i)[^&$#%=\\s]*";

    protected static final String EMAIL_REGEX = "(?i)[\\w]+[\\w_\\-\\.]*@[\\w]+[\\w\\-\\.]*\\.([a-z]{2,4}|museum|travel|store)";

    protected View mBackButton;

    protected View mCancelButton;

    protected View mCompleteButton;

    protected View mNextButton;

    protected EditText mPasswordText;

    protected View mRetryButton;

    protected EditText mUserText;

    private TextView mAgreementTextView;

    @Override
    public void afterTextChanged(Editable s) {
        if (mNextButton != null) {
            if (isValid()) {
                // Next stays focusable in both branches; only its enabled state follows isValid.
                mNextButton.setFocusable(true);
                mNextButton.setEnabled(true);
            } else {
                mNextButton.setFocusable(true);
                mNextButton.setEnabled(false);
            }
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    protected void initView() {
        final View textview = findViewById(android.R.id.text1);
        if (textview != null) {
            textview.setSelected(true);
        }
        mUserText = (EditText) findViewById(R.id.user);
        if (mUserText != null) {
            mUserText.setOnFocusChangeListener(this);
            mUserText.addTextChangedListener(this);
        }
        mPasswordText = (EditText) findViewById(R.id.password);
        if (mPasswordText != null) {
            mPasswordText.setOnFocusChangeListener(this);
            mPasswordText.addTextChangedListener(this);
        }
        mBackButton = findViewById(R.id.backbutton);
        if (mBackButton != null) {
            mBackButton.setOnClickListener(this);
        }
        mNextButton = findViewById(R.id.nextbutton);
        if (mNextButton != null) {
            mNextButton.setOnClickListener(this);
        }
        mCompleteButton = findViewById(R.id.completebutton);
        if (mCompleteButton != null) {
            mCompleteButton.setOnClickListener(this);
        }
        mCancelButton = findViewById(R.id.cancelbutton);
        if (mCancelButton != null) {
            mCancelButton.setOnClickListener(this);
        }
        mRetryButton = findViewById(R.id.retrybutton);
        if (mRetryButton != null) {
            mRetryButton.setOnClickListener(this);
        }
        // Runs after all lookups so the subclass sees every view that the layout provides.
        initButtonStatus();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Checked whatever the requestCode, so any child screen that reports login success closes
        // this one too.
        if (resultCode == RESULT_CODE_LOGIN_SUCCESS) {
            setResult(RESULT_CODE_LOGIN_SUCCESS);
            finish();
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.backbutton:
            case R.id.cancelbutton:
                this.setResult(RESULT_CANCELED);
                finish();
                break;

            default:
                break;
        }
    }

    protected abstract void initButtonStatus();

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    protected abstract boolean isValid();
}
