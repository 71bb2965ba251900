/*
 * Login screen built on AbsLoginActivity, from which it takes the user and password fields, the
 * wizard buttons and the name regexes. Its buttons lead to registration, a password login run by
 * SigningActivity, a trial login and two OAuth login activities, each started for a result. Trial
 * mode is a one-shot flag: the confirmation dialog sets it, and startSigningActivity reads it and
 * clears it. Focus changes and isValid check the typed credentials against the same rules.
 */
package com.altero.market.enduser.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.altero.market.enduser.R;
import com.altero.market.enduser.provider.Accounts;

import java.util.regex.Pattern;

public class LoginActivity extends AbsLoginActivity{
    
    private View mCreateAccountButton;
    private View mTrymeButton;
    /**
     * Fixed credentials sent in place of the typed ones when a trial login is confirmed.
     */
    private final String mTryUser = "trial";
    private final String mTryPass = "<TRIAL_PASSWORD>";
    private View mSinaButton;
    private View mTencentButton;
    private boolean mTryMode = false;
    
    private void startRegisterActivity(){
        Intent intent = new Intent(this, RegisterActivity.class);
        startActivityForResult(intent, REQUEST_CODE_REGISTER);
    }
    
    /**
     * Both OAuth activities use REQUEST_CODE_SIGNING, the same code as password login, so their
     * results cannot be told apart by request code.
     */
    private void startSinaOAuthActivity(){
        Intent intent = new Intent(this, SinaLoginActivity.class);
        startActivityForResult(intent, REQUEST_CODE_SIGNING);
    }
    
    private void startTencetOAuthActivity(){
        Intent intent = new Intent(this, TencentLoginActivity.class);
        startActivityForResult(intent, REQUEST_CODE_SIGNING);
    }
    
    /**
     * Sends the trimmed user name and the untrimmed password, or the trial pair when mTryMode is
     * set. The flag is cleared before the activity starts, so the next login uses the typed fields
     * again.
     */
    private void startSigningActivity(){
        Intent intent = new Intent(this, SigningActivity.class);
        intent.putExtra(SigningActivity.KEY_SIGNING_TYPE, SigningActivity.TYPE_LOGIN);
        intent.putExtra(SigningActivity.KEY_SIGNING_USER, mTryMode ? mTryUser : mUserText.getText().toString().trim());
        intent.putExtra(SigningActivity.KEY_SIGNING_PASSWD, mTryMode ? mTryPass : mPasswordText.getText().toString());
        mTryMode = false; 
        startActivityForResult(intent, REQUEST_CODE_SIGNING);
    }
    
    @Override
    protected void initButtonStatus(){
        if (mCancelButton != null) {
            mCancelButton.setEnabled(true);
            mCancelButton.setFocusable(true);
            mCancelButton.setVisibility(View.VISIBLE);
        }
        if (mNextButton != null) {
            mNextButton.setEnabled(false);
            mNextButton.setFocusable(false);
            mNextButton.setVisibility(View.VISIBLE);
        }
        if (mBackButton != null) {
            mBackButton.setEnabled(false);
            mBackButton.setFocusable(false);
            mBackButton.setVisibility(View.GONE);
        }
        if (mCompleteButton != null) {
            mCompleteButton.setEnabled(false);
            mCompleteButton.setFocusable(false);
            mCompleteButton.setVisibility(View.GONE);
        }
    }
    
    
    @Override
    protected void initView(){
        // The base class is initialised first, then the extra buttons are looked up in the layout.
        // Any button missing from the layout is skipped.
        super.initView();
        mCreateAccountButton = findViewById(R.id.createbutton);
        if (mCreateAccountButton != null) {
            mCreateAccountButton.setOnClickListener(this);
        }
        mTrymeButton = findViewById(R.id.trybutton);
        if (mTrymeButton != null) {
           // When Accounts reports the trial user invalid, the button is disabled and no listener
           // is attached.
           if (!Accounts.getInstance(this).isTrailUserValid()) {
               mTrymeButton.setEnabled(false);
           } else {
               mTrymeButton.setOnClickListener(this);
           }
        }
        mSinaButton = findViewById(R.id.sinabutton);
        if (mSinaButton != null) {
            mSinaButton.setOnClickListener(this);
        }
        mTencentButton = findViewById(R.id.qqbutton);
        if (mTencentButton != null) {
            mTencentButton.setOnClickListener(this);
        }
    }
    

    
    /**
     * Valid when the trimmed user name matches EMAIL_REGEX or USER_REGEX and the password is not
     * empty. The password is not trimmed, so a password of spaces counts as present. A missing
     * user field makes the result false. A missing password field leaves only the name check.
     */
    protected boolean isValid(){
        boolean isName = false;
        boolean isPassEmpty = false;
        String user = null;
        
        if (mUserText != null) {
            user = mUserText.getText().toString().trim();
            if (Pattern.matches(EMAIL_REGEX, user) || Pattern.matches(USER_REGEX, user) ) {
                isName = true;
            } else {
                isName = false;
            }
        }
        
        if (mPasswordText != null) {
            isPassEmpty = TextUtils.isEmpty(mPasswordText.getText());
        }
        
       return  !isPassEmpty & isName;
    }
    
    public void onClick(View v){
        switch (v.getId()) {
            case R.id.nextbutton: {
                startSigningActivity();
                break;
            }
            case R.id.createbutton: {
                startRegisterActivity();
                break;
            }
            case R.id.trybutton: {
                // Trial login is confirmed through a dialog that cannot be cancelled by back or an
                // outside touch. Only its OK button sets try mode and starts signing.
                new AlertDialog.Builder(this)
                .setCancelable(false)
                .setTitle(R.string.btn_try)
                .setMessage(getString(R.string.try_alert))
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener(){
                    public void onClick(DialogInterface dlg, int id) {
                        mTryMode = true;
                        startSigningActivity();
                    }})
                .setNegativeButton(android.R.string.cancel, null)
                .create()
                .show();
                break;
            }
            case R.id.sinabutton: {
                startSinaOAuthActivity();
                break;
            }
            case R.id.qqbutton: {
                startTencetOAuthActivity();
                break;
            }
            // Other ids, such as the base class buttons, go to AbsLoginActivity's handler.
            default: {
                super.onClick(v);
                break;
            }
        }
    }

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before initView runs, because initView finds its buttons in it.
        // INVISIBLE hides the search button but keeps its space in the layout.
        setContentView(R.layout.activity_login);
        findViewById(R.id.btn_search).setVisibility(View.INVISIBLE);
        initView();
    }
    
    /**
     * Checks a field only when it loses focus. An empty user name gets the blank-field error;
     * otherwise a name matching neither regex gets the invalid-login error. An empty password gets
     * the blank-field error.
     */
    public void onFocusChange(View v, boolean hasFocus){
        if (v.getId() == R.id.user) {
            EditText et = (EditText)v;
            if (hasFocus) {
                return;
            } else {
                if (TextUtils.isEmpty(et.getText().toString().trim())) {
                    String errorMsg = getString(R.string.error_msg_black_field);
                    et.setError(errorMsg);
                    return;
                }
                
                if (!Pattern.matches(EMAIL_REGEX, et.getText().toString().trim()) &&
                    !Pattern.matches(USER_REGEX, et.getText().toString().trim()) ) {
                    
                    et.setError(getString(R.string.error_msg_invalid_login));
                    return;
                }
            }            
        }
        
        if (v.getId() == R.id.password) {
            if (hasFocus) {
                return;
            } else {
                if (TextUtils.isEmpty(((EditText)v).getText())) {
                    ((EditText)v).setError(getString(R.string.error_msg_black_field));
                    return;
                }
            }            
        }
    }
}
