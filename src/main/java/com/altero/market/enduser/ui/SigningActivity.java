/*
 * Drives a login, registration or password change as a two-step network exchange, then saves the
 * returned account and finishes with a success result. onCreate checks the launching intent's
 * extras, and initData starts the first task to fetch a KeyItem. SecurityDataAdapter posts that
 * key to SigningHandle, which calls sendRequest to post the credentials. SendDataAdapter then
 * posts the AccountItem back, and receiveToken stores it. Every failure goes through the handler's
 * MSG_MEET_ERROR case, which restarts from the key fetch up to MAX_RETRY times before showing the
 * error or no-network panel.
 */
package com.altero.market.enduser.ui;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.altero.market.enduser.MarketConstants;
import com.altero.market.enduser.R;
import com.altero.market.enduser.data.AccountItem;
import com.altero.market.enduser.data.IDataItem;
import com.altero.market.enduser.data.KeyItem;
import com.altero.market.enduser.data.xml.XMLData;
import com.altero.market.enduser.data.xml.XMLDataFactory;
import com.altero.market.enduser.data.xml.XMLType;
import com.altero.market.enduser.provider.Accounts;
import com.altero.market.enduser.utils.DataLoadingTaskInfo;
import com.altero.market.enduser.utils.NetworkHelpers;
import com.altero.market.enduser.utils.UIUtility;
import com.altero.market.enduser.utils.XMLDataAdapter;
import com.altero.market.enduser.utils.XMLDataLoadingTask;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class SigningActivity
  extends AbsLoginActivity
  implements MarketConstants
{
  /**
   * Number of automatic restarts after MSG_MEET_ERROR. Because the check is mRetryTimes <
   * MAX_RETRY, the flow can run up to four times before the user sees an error.
   */
  private static final int MAX_RETRY = 3;
  /**
   * Shared description of the key-fetch request. It carries no parameters (null), so every attempt
   * sends the same request.
   */
  private static final DataLoadingTaskInfo sSecurityRequestInfo = new DataLoadingTaskInfo("http://anmarket.altero.com/mk/sdk/user/action/q/fetch_secret", 1, XMLType.COMMON, null);
  /**
   * Checked against the KEY_SIGNING_TYPE extra. Any other value, including 0 when the extra is
   * missing, makes isValid false and the activity finishes at once.
   */
  public static final int TYPE_CHANGEPASSWD = 3;
  public static final int TYPE_LOGIN = 1;
  public static final int TYPE_REGISTER = 2;
  /**
   * Intent extra keys, prefixed with PACKAGE_NAME. The caller puts them in the launching intent,
   * and isValid, sendRequest and receiveToken read them from getIntent().
   */
  public static final String KEY_SIGNING_NICK = PACKAGE_NAME + ".SIGNING_NICK";
  public static final String KEY_SIGNING_OLDPASSWD = PACKAGE_NAME + ".SIGNING_OLDPASSWD";
  public static final String KEY_SIGNING_PASSWD = PACKAGE_NAME + ".SIGNING_PASSWD";
  public static final String KEY_SIGNING_TYPE = PACKAGE_NAME + ".SIGNING_TYPE";
  public static final String KEY_SIGNING_USER = PACKAGE_NAME + ".SIGNING_USER";
  public static final String KEY_SIGNING_USERID = PACKAGE_NAME + ".SIGNING_USERID";
  private View mErrorPanel;
  /**
   * A Handler built with the no-argument constructor binds to the looper of the thread that builds
   * the activity. Adapter callbacks therefore reach the views only through messages handled on
   * that thread.
   */
  private Handler mHandler = new SigningHandle();
  private View mNonetworkPanel;
  /**
   * Counts restarts since the last reset. onCreate and the retry button set it to 0.
   */
  private int mRetryTimes = 0;
  private View mSettingButton;
  private View mSigningPanel;
  /**
   * Both task fields are kept so a running task can be cancelled when it is replaced, on the
   * cancel button, or in onDestroy.
   */
  private XMLDataLoadingTask mSecurityTask = null;
  private XMLDataLoadingTask mSendTask = null;

  /**
   * First step of each attempt. A still-running key task is cancelled before the new one starts,
   * so a retry never leaves two key fetches in flight.
   */
  private void getSecurityKey()
  {
    KeyItem.registor();
    if ((mSecurityTask != null) && (mSecurityTask.getStatus() == AsyncTask.Status.RUNNING))
      mSecurityTask.cancel(true);
    mSecurityTask = new XMLDataLoadingTask(getApplicationContext(), new SecurityDataAdapter());
    mSecurityTask.execute(sSecurityRequestInfo);
  }

  /**
   * Starts one attempt. With no connection it shows the no-network panel directly, without posting
   * MSG_MEET_ERROR, so no retry is used up.
   */
  private void initData()
  {
    if (NetworkHelpers.isNetworkAvailable(this))
      getSecurityKey();
    else
      showNoNetwork();
  }

  /**
   * Final step. The user name and nickname come from the launching intent, and the id and token
   * come from the server's AccountItem. The caller then receives RESULT_CODE_LOGIN_SUCCESS.
   */
  private void receiveToken(AccountItem item)
  {
    Intent intent = getIntent();
    Accounts.getInstance(this).saveUserInfo(intent.getStringExtra(KEY_SIGNING_USER), item.mId, item.mToken, intent.getStringExtra(KEY_SIGNING_NICK));
    setResult(RESULT_CODE_LOGIN_SUCCESS);
    finish();
  }

  /**
   * A null msg means a connection failure: it shows the connect-failed text, reveals cancel and
   * hides back. A non-null msg is a server message: it hides next and shows retry. The handler
   * only ever passes non-null messages here.
   */
  private void showError(String msg)
  {
    if (this.mSigningPanel != null)
      this.mSigningPanel.setVisibility(View.GONE);
    if (this.mNonetworkPanel != null)
      this.mNonetworkPanel.setVisibility(View.GONE);
    if (this.mErrorPanel != null)
      this.mErrorPanel.setVisibility(View.VISIBLE);
    if ((this.mCancelButton != null) && (msg == null))
      this.mCancelButton.setVisibility(View.VISIBLE);
    if (msg == null)
    {
      msg = getString(R.string.label_connect_failed);
      if (this.mBackButton != null)
        this.mBackButton.setVisibility(View.GONE);
    }
    else
    {
      if (this.mNextButton != null)
        this.mNextButton.setVisibility(View.GONE);
      if (this.mRetryButton != null)
        this.mRetryButton.setVisibility(View.VISIBLE);
    }
    TextView errorMsgView = (TextView) findViewById(R.id.label_error_msg);
    if (errorMsgView != null)
      errorMsgView.setText(msg);
  }

  private void sendRequest(KeyItem key)
  {
    AccountItem.registor();
    Intent intent = getIntent();
    String password = intent.getStringExtra(KEY_SIGNING_PASSWD);
    // Posting the error instead of showing it sends this case through the handler's retry path. An
    // empty session id therefore triggers a fresh key fetch.
    if ((TextUtils.isEmpty(password)) || (TextUtils.isEmpty(key.mSessionId)))
    {
      this.mHandler.obtainMessage(MSG_MEET_ERROR, getString(R.string.label_server_error)).sendToTarget();
      return;
    }
    List<NameValuePair> params = new ArrayList<NameValuePair>();
    params.add(new BasicNameValuePair("sessionId", key.mSessionId));
    // Any type other than register keeps this default endpoint, because only the TYPE_REGISTER
    // branch sets another one.
    String uri = "http://anmarket.altero.com/mk/sdk/user/action/q/login";
    switch (intent.getIntExtra(KEY_SIGNING_TYPE, 0))
    {
    case TYPE_LOGIN:
      params.add(new BasicNameValuePair("username", intent.getStringExtra(KEY_SIGNING_USER)));
      params.add(new BasicNameValuePair("password", intent.getStringExtra(KEY_SIGNING_PASSWD)));
      uri = "http://anmarket.altero.com/mk/sdk/user/action/q/login";
      break;
    case TYPE_REGISTER:
      params.add(new BasicNameValuePair("username", intent.getStringExtra(KEY_SIGNING_USER)));
      params.add(new BasicNameValuePair("password", intent.getStringExtra(KEY_SIGNING_PASSWD)));
      params.add(new BasicNameValuePair("nickname", intent.getStringExtra(KEY_SIGNING_NICK)));
      uri = "http://anmarket.altero.com/mk/sdk/user/action/q/register";
      break;
    case TYPE_CHANGEPASSWD:
      params.add(new BasicNameValuePair("user_id", intent.getStringExtra(KEY_SIGNING_USERID)));
      params.add(new BasicNameValuePair("password", intent.getStringExtra(KEY_SIGNING_PASSWD)));
      // Only the old password is passed through the fetched key's encode. The new password and
      // user id are sent exactly as they appear in the intent.
      String oldPassword = key.encode(intent.getStringExtra(KEY_SIGNING_OLDPASSWD));
      params.add(new BasicNameValuePair("oldpassword", oldPassword));
      break;
    default:
      break;
    }
    // This fixed parameter is appended for every request type after the type-specific fields.
    params.add(new BasicNameValuePair("oem", "11111"));
    DataLoadingTaskInfo requestInfo = new DataLoadingTaskInfo(uri, 1, XMLType.COMMON, params);
    // A previous send that is still running is cancelled, so only the newest request's adapter is
    // expected to report a token.
    if ((this.mSendTask != null) && (this.mSendTask.getStatus() == AsyncTask.Status.RUNNING))
      this.mSendTask.cancel(true);
    this.mSendTask = new XMLDataLoadingTask(getApplicationContext(), new SendDataAdapter());
    this.mSendTask.execute(requestInfo);
  }

  /**
   * Shown when there is no connection at start, or when retries run out on an error that carries
   * no message. Retry and cancel are the only actions offered.
   */
  private void showNoNetwork()
  {
    if (this.mSigningPanel != null)
      this.mSigningPanel.setVisibility(View.GONE);
    if (this.mNonetworkPanel != null)
      this.mNonetworkPanel.setVisibility(View.VISIBLE);
    if (this.mErrorPanel != null)
      this.mErrorPanel.setVisibility(View.GONE);
    if (this.mCancelButton != null)
      this.mCancelButton.setVisibility(View.VISIBLE);
    if (this.mBackButton != null)
      this.mBackButton.setVisibility(View.GONE);
    if (this.mRetryButton != null)
      this.mRetryButton.setVisibility(View.VISIBLE);
    if (this.mNextButton != null)
      this.mNextButton.setVisibility(View.GONE);
  }

  /**
   * The in-progress state set when the key task starts. Retry is INVISIBLE rather than GONE, so it
   * keeps its place in the layout.
   */
  private void showSigning()
  {
    if (this.mSigningPanel != null)
      this.mSigningPanel.setVisibility(View.VISIBLE);
    if (this.mNonetworkPanel != null)
      this.mNonetworkPanel.setVisibility(View.GONE);
    if (this.mErrorPanel != null)
      this.mErrorPanel.setVisibility(View.GONE);
    if (this.mCancelButton != null)
      this.mCancelButton.setVisibility(View.VISIBLE);
    if (this.mBackButton != null)
      this.mBackButton.setVisibility(View.GONE);
    if (this.mRetryButton != null)
      this.mRetryButton.setVisibility(View.INVISIBLE);
    if (this.mNextButton != null)
      this.mNextButton.setVisibility(View.GONE);
  }

  /**
   * Only cancel is offered, and back stays hidden for the whole flow.
   */
  protected void initButtonStatus()
  {
    if (this.mCancelButton != null)
      this.mCancelButton.setVisibility(View.VISIBLE);
    if (this.mBackButton != null)
      this.mBackButton.setVisibility(View.GONE);
  }

  protected void initView()
  {
    super.initView();
    this.mSettingButton = findViewById(R.id.settingbutton);
    if (this.mSettingButton != null)
      this.mSettingButton.setOnClickListener(this);
    this.mSigningPanel = findViewById(R.id.signing_panel);
    this.mNonetworkPanel = findViewById(R.id.nonetwork_panel);
    this.mErrorPanel = findViewById(R.id.error_panel);
  }

  /**
   * Each type needs its own extras to be non-empty. Login needs user and password, register also
   * needs a nickname, and password change needs user id, new password and old password.
   */
  protected boolean isValid()
  {
    Intent intent = getIntent();
    boolean valid = false;
    switch (intent.getIntExtra(KEY_SIGNING_TYPE, 0))
    {
    case TYPE_LOGIN:
      if ((!TextUtils.isEmpty(intent.getStringExtra(KEY_SIGNING_USER)))
          && (!TextUtils.isEmpty(intent.getStringExtra(KEY_SIGNING_PASSWD))))
        valid = true;
    case TYPE_REGISTER:
      if ((!TextUtils.isEmpty(intent.getStringExtra(KEY_SIGNING_USER)))
          && (!TextUtils.isEmpty(intent.getStringExtra(KEY_SIGNING_NICK)))
          && (!TextUtils.isEmpty(intent.getStringExtra(KEY_SIGNING_PASSWD))))
        valid = true;
      break;
    case TYPE_CHANGEPASSWD:
      if ((!TextUtils.isEmpty(intent.getStringExtra(KEY_SIGNING_USERID)))
          && (!TextUtils.isEmpty(intent.getStringExtra(KEY_SIGNING_PASSWD)))
          && (!TextUtils.isEmpty(intent.getStringExtra(KEY_SIGNING_OLDPASSWD))))
        valid = true;
      break;
    default:
      break;
    }
    return valid;
  }

  /**
   * Cases are matched by view id. Ids not handled here fall back to the parent's click handling.
   */
  public void onClick(View view)
  {
    switch (view.getId())
    {
    default:
      super.onClick(view);
      return;
    case R.id.settingbutton:
      UIUtility.startNetworkSetting(this);
      return;
    // Only tasks in the RUNNING state are cancelled. The result is RESULT_CANCELED whatever stage
    // the exchange had reached.
    case R.id.cancelbutton:
      if ((this.mSecurityTask != null) && (this.mSecurityTask.getStatus() == AsyncTask.Status.RUNNING))
      {
        this.mSecurityTask.cancel(true);
        this.mSecurityTask = null;
      }
      if ((this.mSendTask != null) && (this.mSendTask.getStatus() == AsyncTask.Status.RUNNING))
      {
        this.mSendTask.cancel(true);
        this.mSendTask = null;
      }
      setResult(RESULT_CANCELED);
      finish();
      return;
    // This case has no body, so control leaves the switch and runs the restart below.
    case R.id.retrybutton:
    }
    // A manual retry gets the full MAX_RETRY budget again.
    this.mRetryTimes = 0;
    initData();
  }

  public void onFocusChange(View view, boolean hasFocus)
  {
  }

  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    // The check runs before setContentView, so a bad intent finishes with RESULT_CANCELED and no
    // layout is ever inflated.
    if (!isValid())
    {
      setResult(RESULT_CANCELED);
      finish();
      return;
    }
    this.mRetryTimes = 0;
    setContentView(R.layout.activity_signing);
    // The shared layout's search button has no use on this screen.
    findViewById(R.id.btn_search).setVisibility(View.INVISIBLE);
    initView();
    initData();
  }

  /**
   * Running tasks are cancelled so they stop posting messages to a handler whose activity is going
   * away.
   */
  protected void onDestroy()
  {
    if ((this.mSecurityTask != null) && (this.mSecurityTask.getStatus() == AsyncTask.Status.RUNNING))
    {
      this.mSecurityTask.cancel(true);
      this.mSecurityTask = null;
    }
    if ((this.mSendTask != null) && (this.mSendTask.getStatus() == AsyncTask.Status.RUNNING))
    {
      this.mSendTask.cancel(true);
      this.mSendTask = null;
    }
    super.onDestroy();
  }

  /**
   * Handles the key-fetch result. It only posts messages, apart from onStart, which switches to
   * the signing panel.
   */
  public class SecurityDataAdapter
    implements XMLDataAdapter
  {
    public SecurityDataAdapter()
    {
    }

    public void onCancelled()
    {
    }

    public void onFinished(DataLoadingTaskInfo[] failedTasks)
    {
      // An error message with no text. Once the retries run out, this leads to showNoNetwork
      // rather than showError.
      if (failedTasks.length > 0)
        mHandler.obtainMessage(MSG_MEET_ERROR).sendToTarget();
    }

    public boolean onGotData(XMLData data, DataLoadingTaskInfo info)
    {
      if ((data instanceof XMLDataFactory.CommonData))
      {
        // Only the first KeyItem is used. If there are none, this returns false and posts nothing.
        IDataItem[] items = ((XMLDataFactory.CommonData)data).getDataItems("KeyItem");
        if (items != null)
        {
          mHandler.obtainMessage(MSG_GOT_SECURITYKEY, items[0]).sendToTarget();
          return true;
        }
      }
      else
      {
        if ((data instanceof XMLDataFactory.XMLError))
        {
          // The server's own error text is passed on, so if this is the last allowed try the user
          // sees it in showError.
          mHandler.obtainMessage(MSG_MEET_ERROR, ((XMLDataFactory.XMLError)data).getMessage()).sendToTarget();
          return false;
        }
        mHandler.obtainMessage(MSG_MEET_ERROR, getString(R.string.label_server_error)).sendToTarget();
      }
      return false;
    }

    public void onStart()
    {
      showSigning();
    }
  }

  /**
   * Handles the credential request's result. Unlike SecurityDataAdapter, onGotData returns true on
   * every path.
   */
  public class SendDataAdapter
    implements XMLDataAdapter
  {
    public SendDataAdapter()
    {
    }

    public void onCancelled()
    {
    }

    public void onFinished(DataLoadingTaskInfo[] failedTasks)
    {
      if (failedTasks.length > 0)
        mHandler.obtainMessage(MSG_MEET_ERROR).sendToTarget();
    }

    public boolean onGotData(XMLData data, DataLoadingTaskInfo info)
    {
      if ((data instanceof XMLDataFactory.CommonData))
      {
        // The first AccountItem becomes the token message. A missing list is reported as a generic
        // server error.
        IDataItem[] items = ((XMLDataFactory.CommonData)data).getDataItems("AccountItem");
        if (items != null)
          mHandler.obtainMessage(MSG_GOT_TOKEN, items[0]).sendToTarget();
        else
          mHandler.obtainMessage(MSG_MEET_ERROR, getString(R.string.label_server_error)).sendToTarget();
      }
      else
      {
        if ((data instanceof XMLDataFactory.XMLError))
        {
          mHandler.obtainMessage(MSG_MEET_ERROR, ((XMLDataFactory.XMLError)data).getMessage()).sendToTarget();
          return true;
        }
        mHandler.obtainMessage(MSG_MEET_ERROR, getString(R.string.label_server_error)).sendToTarget();
      }
      return true;
    }

    public void onStart()
    {
    }
  }

  public class SigningHandle extends Handler
  {
    public SigningHandle()
    {
    }

    /**
     * Runs the message sequence: MSG_GOT_SECURITYKEY leads to sendRequest, MSG_GOT_TOKEN leads to
     * receiveToken, and MSG_MEET_ERROR retries or shows the failure.
     */
    public void handleMessage(Message msg)
    {
      switch (msg.what)
      {
      case MSG_GOT_SECURITYKEY:
        sendRequest((KeyItem)msg.obj);
        break;
      case MSG_GOT_TOKEN:
        receiveToken((AccountItem)msg.obj);
        break;
      case MSG_MEET_ERROR:
        Log.e("SigningActivity", "Signing failed. Times=");
        // Trace: errors arriving with mRetryTimes at 0, 1 and 2 each restart and raise the count.
        // The fourth error arrives with 3, which is not below MAX_RETRY, so it falls through to
        // the panels below.
        if (mRetryTimes < MAX_RETRY)
        {
          initData();
          mRetryTimes++;
          break;
        }
        // The message object picks the panel: a server message goes to showError, and no object
        // goes to showNoNetwork.
        Object obj = msg.obj;
        if (obj != null)
        {
          showError(obj.toString());
          break;
        }
        showNoNetwork();
        break;
      default:
        break;
      }
      super.handleMessage(msg);
    }
  }
}
