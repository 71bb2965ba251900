/*
 * Static helpers that build and configure the app's dialogs, route activity results and run
 * one-off XML requests. Dialogs are made in two steps: a create method builds the dialog with
 * buttons that have no listeners, and the matching setup method later attaches the Messages those
 * buttons send. doRequest hands a shared RequestDataAdapter to an XMLDataLoadingTask. That adapter
 * shows the waiting dialog on start, follows a returned guidepost on success, and otherwise goes
 * through handleError, which stores the error on the activity and shows the network error dialog.
 * setupNetworkErrorDialog picks that dialog's title and text from such an error.
 */
package com.altero.market.enduser.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Message;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.widget.Button;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.altero.market.enduser.MarketConstants;
import com.altero.market.enduser.R;
import com.altero.market.enduser.data.ApplicationItem;
import com.altero.market.enduser.data.GuidepostItem;
import com.altero.market.enduser.data.xml.XMLData;
import com.altero.market.enduser.data.xml.XMLDataFactory;
import com.altero.market.enduser.data.xml.XMLType;
import com.altero.market.enduser.provider.Accounts;
import com.altero.market.enduser.ui.AbsAppHeaderActivity;
import com.altero.market.enduser.ui.AbsAppInfoListActivity;
import com.altero.market.enduser.ui.AbsLoginActivity;
import com.altero.market.enduser.ui.IEnhancedActivity;
import com.altero.market.enduser.ui.UIConstants;

/**
 * Implementing the two constant interfaces lets the code use names like DLG_WAITING_REQUEST and
 * REQUEST_CODE_DOWNLOAD unqualified.
 */
public final class UIUtility implements MarketConstants, UIConstants {

    /**
     * Indeterminate spinner with the waiting text; unlike createWaitingDialog it stays
     * cancellable, so the back key can close it.
     */
    public static final Dialog createActionWaitingDialog(Context context) {
        final String msg = context.getString(R.string.msg_waiting);
        final ProgressDialog dialog = new ProgressDialog(context);
        dialog.setMessage(msg);
        dialog.setIndeterminate(true);
        return dialog;
    }

    public static final Dialog createCommentDialog(Activity owner, int id) {
        return null;
    }

    /**
     * Both buttons have no listeners here; setupConfirmDialog later gives OK the Message it sends,
     * while Cancel only closes the dialog.
     */
    public static final Dialog createConfirmDialog(Context context, int titleRes, CharSequence msg) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setIcon(android.R.drawable.ic_dialog_alert);
        builder.setTitle(titleRes);
        builder.setMessage(msg);
        builder.setNegativeButton(android.R.string.cancel, null);
        builder.setPositiveButton(android.R.string.ok, null);
        return builder.create();
    }

    /**
     * Starts with the fixed network text; setupNetworkErrorDialog later gives both buttons their
     * Messages and may change the title and message for a specific error.
     */
    public static final Dialog createNetworkErrorDialog(Context context) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setIcon(android.R.drawable.ic_dialog_alert);
        builder.setTitle(R.string.title_attention);
        builder.setMessage(R.string.error_msg_network);
        builder.setNegativeButton(android.R.string.cancel, null);
        builder.setPositiveButton(R.string.btn_retry, null);
        return builder.create();
    }

    public static final Dialog createRatingDialog(Activity owner) {
        return null;
    }

    /**
     * Not cancellable, so the back key cannot close it and code must dismiss it.
     */
    public static final Dialog createRequestDialog(Context context) {
        final String msg = context.getString(R.string.msg_requesting);
        final ProgressDialog progressDlg = new ProgressDialog(context);
        progressDlg.setMessage(msg);
        progressDlg.setIndeterminate(true);
        progressDlg.setCancelable(false);
        return progressDlg;
    }

    public static final Dialog createWaitingDialog(Context context) {
        final String msg = context.getString(R.string.msg_waiting);
        final ProgressDialog dialog = new ProgressDialog(context);
        dialog.setMessage(msg);
        dialog.setIndeterminate(true);
        dialog.setCancelable(false);
        return dialog;
    }

    /**
     * Sends one request of type XMLType.REQUEST in the background. The class lock makes the owner
     * swap and the task start one step, because the adapter is a single static object. Each call
     * points it at the newest owner, so callbacks from an earlier task that is still running also
     * go to that newest owner.
     */
    public static final void doRequest(IEnhancedActivity owner, String uri, int authLevel) {
        synchronized (UIUtility.class)
        {
            // auth level 2 needs a signed-in account
            if (authLevel == 2 &&
                    !Accounts.getInstance(owner.getApplicationContext()).isLogin())
            {
                // Returns before any task is created, so no request is sent in this case.
                owner.startLoginActivity();
                return;
            }
            
            sRequestDataAdapter.setOwnerActivity(owner);
            final Context context = owner.getApplicationContext();
            final XMLDataLoadingTask task = new XMLDataLoadingTask(context, sRequestDataAdapter);
            sRequestTask = task;
            task.execute(new DataLoadingTaskInfo(uri, authLevel, XMLType.REQUEST, null));
        }
    }
    
    /**
     * Shows the uri as a toast, then posts a text built from the weibo_text format, with uri
     * filling its first two arguments. Auth level 2 with no login opens the login screen instead.
     * The API class is chosen by the prefix of the latest user id, and an id with neither prefix
     * sends nothing.
     */
    public static final void doWeiboSendMessage(IEnhancedActivity owner, String uri, int authLevel) {
        Toast.makeText(owner.getApplicationContext(), uri, Toast.LENGTH_SHORT).show();
        final Context context = owner.getApplicationContext();
        if (authLevel == 2 &&
                !Accounts.getInstance(context).isLogin())
        {	owner.startLoginActivity();}
        else{
            final String userid=Accounts.getInstance(context).getLatestUserID();
            final String access_key=Accounts.getInstance(context).getWeiboToken();
            final String secret=Accounts.getInstance(context).getWeiboSecret();
            if(userid.startsWith("qq")){
        	QQWeiboAPI qweibo = new QQWeiboAPI();
        	qweibo.setTokenWithSecret(access_key, secret);
        	qweibo.SendTextMessage(String.format(context.getResources().getString(R.string.weibo_text),uri,uri));
        }else if(userid.startsWith("sina")){
        	SinaWeiboAPI sinaweibo=new SinaWeiboAPI();
        	sinaweibo.setTokenWithSecret(access_key, secret);
        	sinaweibo.SendTextMessage(String.format(context.getResources().getString(R.string.weibo_text),uri,uri));
        }
        }
    }

    /**
     * Returns true for the two request codes handled here and false for any other, so the caller
     * can handle the rest. For REQUEST_CODE_PERMISSION, only a download-start result on an app
     * list or app header screen is passed up, and that screen is closed.
     */
    public static boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        boolean bResult = true;
        switch (requestCode) {
        case REQUEST_CODE_PERMISSION:
            if (RESULT_CODE_DOWNLOAD_START == resultCode &&
                    ((activity instanceof AbsAppInfoListActivity) ||
                     (activity instanceof AbsAppHeaderActivity))) {
                activity.setResult(RESULT_CODE_DOWNLOAD_START);
                activity.finish();
            }
            break;
        case REQUEST_CODE_DOWNLOAD:
            // A login success runs doExecutory on an IEnhancedActivity; an activity that is not
            // one breaks out here without being finished.
            if (RESULT_CODE_LOGIN_SUCCESS == resultCode) {
                if (!(activity instanceof IEnhancedActivity)) {
                    break;
                }
                ((IEnhancedActivity) activity).doExecutory(RESULT_CODE_LOGIN_SUCCESS);
            }
            // Reached for every other result code and also after doExecutory: unless the activity
            // is a login screen, it closes with RESULT_CANCELED.
            if (!(activity instanceof AbsLoginActivity)) {
                activity.setResult(Activity.RESULT_CANCELED);
                activity.finish();
            }
            break;
        default:
            bResult = false;
            break;
        }
        return bResult;
    }

    /**
     * Broadcasts ACTION_INSTALL_APK with the Uri as the intent data, so only receivers registered
     * for that action get it.
     */
    public static void sendDownloadComplete(Context context, Uri uri) {
        Intent intent = new Intent(ACTION_INSTALL_APK);
        intent.setData(uri);
        context.sendBroadcast(intent);
    }
    
    /**
     * A cancel clears the dismiss Message set below, so a dismiss after a cancel no longer
     * delivers msg, while a plain dismiss still does.
     */
    public static final void setupActionWaitingDialog(Dialog dlg, Message msg) {
        dlg.setOnCancelListener(new DlgCancelListener());
        dlg.setDismissMessage(msg);
    }

    public static final void setupCommentDialog(Dialog dlg, Message msg, CharSequence text) {
    }

    /**
     * The cast requires an AlertDialog, as createConfirmDialog returns; after this the OK button
     * sends msg when pressed.
     */
    public static final void setupConfirmDialog(Dialog dlg, Message msg) {
        final AlertDialog dialog = (AlertDialog) dlg;
        final String okMsg = dlg.getContext().getString(android.R.string.ok);
        dialog.setButton(AlertDialog.BUTTON_POSITIVE, okMsg, msg);
    }

    /**
     * Retry sends okMsg, while the Cancel button and a back-key cancel both send cancelMsg. A null
     * error means no answer came, so the generic network text is shown. An error with an empty
     * message gets the server-error text. Otherwise the error title is used and the server's
     * message is followed by the handling hint.
     */
    public static final void setupNetworkErrorDialog(Dialog dlg, XMLDataFactory.XMLError error, Message okMsg, Message cancelMsg) {
        final AlertDialog dialog = (AlertDialog) dlg;
        final Context context = dlg.getContext();
        dialog.setButton(AlertDialog.BUTTON_POSITIVE, context.getString(R.string.btn_retry), okMsg);
        dialog.setButton(AlertDialog.BUTTON_NEGATIVE, context.getString(android.R.string.cancel), cancelMsg);
        dialog.setCancelMessage(cancelMsg);
        if (error == null) {
            dialog.setTitle(R.string.title_attention);
            dialog.setMessage(context.getText(R.string.error_msg_network));
        } else if (TextUtils.isEmpty(error.getMessage())) {
            dialog.setTitle(R.string.title_attention);
            dialog.setMessage(context.getText(R.string.error_msg_server));
        } else {
            dialog.setTitle(R.string.title_error);
            dialog.setMessage(error.getMessage()
                    + context.getText(R.string.error_msg_network_handle));
        }
    }

    public static final void setupRatingDialog(Dialog dlg, Message msg, int authorRating) {
    }

    public static void startNetworkSetting(Context context) {
        final Intent intent = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
        context.startActivity(intent);
    }

    /**
     * Maps the result to the error shown in the dialog: null stays null and gives the network
     * text, an XMLError passes as is, and any other data, such as a RequestData without a
     * guidepost, becomes DEFAULT_ERROR. taskinfos is not read.
     */
    public static void handleError(IEnhancedActivity activity, XMLData data, DataLoadingTaskInfo[] taskinfos) {
        XMLDataFactory.XMLError error = null;
        if (data == null) {
            error = null;
        } else if (data instanceof XMLDataFactory.XMLError) {
            error = (XMLDataFactory.XMLError) data;
        } else {
            error = XMLDataFactory.DEFAULT_ERROR;
        }
        activity.setError(error);
        activity.showDialog(DLG_NETWORK_ERROR);
    }

    /**
     * Latest task started by doRequest, replaced on each call.
     */
    private static XMLDataLoadingTask sRequestTask = null;
    /**
     * One adapter shared by all doRequest calls; its owner activity is reset on each call.
     */
    private static final RequestDataAdapter sRequestDataAdapter = new RequestDataAdapter();

    /**
     * Links the request task to the owner activity. Its callbacks come from the AsyncTask on the
     * UI thread, and mOwnerActivity must be set before the task starts, as doRequest does.
     */
    static class RequestDataAdapter implements XMLDataAdapter {

        IEnhancedActivity mOwnerActivity;

        public void onCancelled() {
            mOwnerActivity.dismissDialog(DLG_WAITING_REQUEST);
        }

        public void onFinished(DataLoadingTaskInfo[] taskinfos) {
            mOwnerActivity.dismissDialog(DLG_WAITING_REQUEST);
            // The task calls onFinished only with at least one failed info. Because onGotData
            // below always returns true, a failure here means a request that got no data, so the
            // generic network error is shown.
            if (taskinfos.length > 0) {
                handleError(mOwnerActivity, null, taskinfos);
            }
        }
        
        /**
         * A RequestData with a guidepost is acted on through its onClick, and any other answer is
         * reported as an error. Returning true in both cases keeps the task from also listing the
         * request as failed, so onFinished does not report it a second time.
         */
        public boolean onGotData(XMLData data, DataLoadingTaskInfo taskInfo) {
            if (data instanceof XMLDataFactory.RequestData) {
                GuidepostItem guidepost = ((XMLDataFactory.RequestData) data).getGuidepost();
                if (guidepost != null) {
                    guidepost.onClick(mOwnerActivity);
                    return true;
                }
            }
            DataLoadingTaskInfo[] taskinfos = new DataLoadingTaskInfo[]{taskInfo};
            handleError(mOwnerActivity, data, taskinfos);
            return true;
        }

        public void onStart() {
            mOwnerActivity.showDialog(DLG_WAITING_REQUEST);
        }

        public void setOwnerActivity(IEnhancedActivity activity) {
            mOwnerActivity = activity;
        }
    }

    /**
     * Used by setupActionWaitingDialog; it drops the dismiss Message of the dialog that was
     * cancelled.
     */
    static class DlgCancelListener implements DialogInterface.OnCancelListener {

        public void onCancel(DialogInterface dialog) {
        	((Dialog) dialog).setDismissMessage(null);
        }
    }

    /**
     * Enables the dialog's positive button only while the text has a non-blank character: "  "
     * trims to length 0 and disables it, " a " trims to 1 and enables it. As an inner class, it
     * needs a UIUtility instance to be created.
     */
    public class EditorListener implements TextWatcher{

        private final AlertDialog mDialog;

        public EditorListener(AlertDialog dialog) {
            mDialog = dialog;
        }

        public void afterTextChanged(Editable s) {
            AlertDialog dialog = mDialog;
            Button okButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
            // getButton gives null until the dialog has been created, for example before its first
            // show.
            if (okButton != null) {
                int length = TextUtils.getTrimmedLength(s);
                if (length <= 0) {
                    okButton.setEnabled(false);
                } else {
                    okButton.setEnabled(true);
                }
            }

        }

        public void beforeTextChanged(CharSequence s, int start,
                int count, int after) {
            // nothing to do
        }

        public void onTextChanged(CharSequence s, int start, int before,
                int count) {
            // nothing to do

        }

    }

    /**
     * Any rating change enables the positive button and updates the label text.
     */
    public class RatingChangeListener implements RatingBar.OnRatingBarChangeListener{

        private final AlertDialog mDialog;
        private final TextView mTextLabel;

        public RatingChangeListener(AlertDialog dialog, TextView textLabel) {
            mDialog = dialog;
            mTextLabel = textLabel;
        }

        public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
            AlertDialog dialog = mDialog;
            Button okButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
            if (okButton != null) {
                okButton.setEnabled(true);
            }
            // Doubles the star rating into an integer count of half stars: 3.5 stars gives 7, and
            // 4.2 gives 8.4, which rounds to 8.
            int label = ApplicationItem.getRatingLabelRes(Math.round(rating * 2));
            mTextLabel.setText(label);
        }

    }
}
