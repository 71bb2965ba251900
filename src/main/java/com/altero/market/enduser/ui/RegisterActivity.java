/*
 * Collects an email, a password, its repeat and a nickname for a new account, checks them, and on
 * Next starts SigningActivity for a result with REQUEST_CODE_SIGNING. isValid requires an email
 * matching EMAIL_REGEX, a password of at least six characters equal to its repeat, and a nickname
 * matching NICK_REGEX when that field exists. Leaving a field sets an inline error on it. Until a
 * key event reaches the nickname field, UserTextWacther keeps the nickname equal to the part of
 * the email before '@'.
 */
package com.altero.market.enduser.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

import com.altero.market.enduser.R;

import java.util.regex.Pattern;

public class RegisterActivity extends AbsLoginActivity implements View.OnKeyListener {
	/**
	 * Set by the first key event on the nickname field and not reset after onCreate; once true the
	 * email watcher stops overwriting the nickname.
	 */
	private boolean mNicknameChanged;
	private EditText mNicknameText;
	private EditText mPasswordRepeatText;

	/**
	 * Passes the raw field text; the email is not trimmed here, although validation trims it.
	 */
	private void startSigningActivity() {
		Intent intent = new Intent(this, SigningActivity.class);
		intent.putExtra(SigningActivity.KEY_SIGNING_TYPE, SigningActivity.TYPE_REGISTER);
		intent.putExtra(SigningActivity.KEY_SIGNING_USER, mUserText.getText().toString());
		intent.putExtra(SigningActivity.KEY_SIGNING_NICK, mNicknameText.getText().toString());
		intent.putExtra(SigningActivity.KEY_SIGNING_PASSWD, mPasswordText.getText().toString());
		startActivityForResult(intent, REQUEST_CODE_SIGNING);
	}
	
	@Override
	protected void initButtonStatus() {
		if (mNextButton != null) {
			mNextButton.setEnabled(false);
			mNextButton.setFocusable(false);
			mNextButton.setVisibility(View.VISIBLE);
		}
		if (mBackButton != null) {
			mBackButton.setEnabled(true);
			mBackButton.setFocusable(true);
			mBackButton.setVisibility(View.VISIBLE);
		}
		if (mCompleteButton != null) {
			mCompleteButton.setEnabled(false);
			mCompleteButton.setFocusable(false);
			mCompleteButton.setVisibility(View.GONE);
		}
	}

	@Override
	protected void initView() {
		super.initView();
		mPasswordRepeatText = (EditText)findViewById(R.id.password_repeat);
		if (mPasswordRepeatText != null) {
			mPasswordRepeatText.setOnFocusChangeListener(this);
			mPasswordRepeatText.addTextChangedListener(this);
		}
		mNicknameText = (EditText) findViewById(R.id.nickname);
		if (mNicknameText != null) {
			mNicknameText.setOnKeyListener(this);
			mNicknameText.setOnFocusChangeListener(this);
			mNicknameText.addTextChangedListener(this);
		}
		if (mUserText != null) {
			UserTextWacther uw = new UserTextWacther(this);
			mUserText.addTextChangedListener(uw);
		}
	}

	@Override
	protected boolean isValid() {

		boolean bResult = false;

		if (mUserText != null) {
			boolean bPass = false;
			boolean bUser;
			// Trimming first means surrounding spaces do not fail the email match.
			bUser = Pattern.matches(EMAIL_REGEX, mUserText.getText().toString().trim());
			if (bUser) {
				// Length counts untrimmed characters: "secret" (6) passes, "abc12" (5) fails.
				if (mPasswordText != null && mPasswordText.getText().length() >= 6) {
					if (mPasswordRepeatText != null) {
						if (TextUtils.equals(mPasswordRepeatText.getText(), mPasswordText.getText())) {
							bPass = true;
						}
					}
				}
			}
			// bPass can only be true when bUser is, so this equals bPass.
			bResult = bUser & bPass;		
			// When the layout has no nickname field, no nickname is required.
			if (bResult && mNicknameText != null) {
				bResult &= Pattern.matches(NICK_REGEX, mNicknameText.getText().toString().trim()); 
			}
		} 

		return bResult;
	}


	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		case R.id.nextbutton:
			startSigningActivity();
			break;
		default:
			super.onClick(v);
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mNicknameChanged = false;
		setContentView(R.layout.activity_register);
		findViewById(R.id.btn_search).setVisibility(View.INVISIBLE);
		initView();
	}

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		switch (v.getId()) {
		case R.id.password:
		case R.id.password_repeat:
			EditText et = (EditText) v;
			// The length check wins: a five-character entry gets the short error and the match
			// test is skipped.
			if (!hasFocus && et.getText().length() < 6) {
				et.setError(getString(R.string.error_msg_short_passwd));
			} else if (!hasFocus && mPasswordRepeatText != null) {
				// The focused field is compared with mPasswordText, so leaving the first password
				// field compares it with itself and clears its error.
				if (mPasswordText != null && 
						!TextUtils.equals(et.getText(), mPasswordText.getText()))	
					et.setError(getString(R.string.error_msg_repeatpassword_notsame));
				else et.setError(null);
			}
			break;
		case R.id.user:
			et = (EditText) v;
			String etText = et.getText().toString().trim();
			if (!hasFocus) {
				// Blank text, after trimming, gets the blank-field error; other text failing the
				// pattern gets the invalid-email error.
				if (TextUtils.isEmpty(etText)) {
					et.setError(getString(R.string.error_msg_black_field));
				} else if (!Pattern.matches(EMAIL_REGEX, etText)) {
					et.setError(getString(R.string.error_msg_invalid_email));
				}
			}
			break;
		case R.id.nickname:
			et = (EditText) v;
			if (!hasFocus && !Pattern.matches(NICK_REGEX, et.getText().toString().trim())) {
				String nicknameError = getString(R.string.error_msg_invalid_nickname);
				et.setError(nicknameError);
			}
			break;
		default:
			break;
		}
	}

	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		// Any key event, down or up, marks the nickname as user-edited; returning false lets the
		// field still handle the key.
		mNicknameChanged = true;
		return false;
	}

	class UserTextWacther implements TextWatcher {
		final RegisterActivity activity;

		public UserTextWacther(RegisterActivity registerActivity) {
			activity = registerActivity;
		}

		@Override
		public void afterTextChanged(Editable s) {
			int i = TextUtils.indexOf(s, '@'); 
			String nickname = null;
			if (i >= 0) {
				nickname = TextUtils.substring(s, 0, i);
			}
			if (!activity.mNicknameChanged)
				activity.mNicknameText.setText(nickname);
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
		}
	}
}
