/*
 * Loads XML data in the background for a list of request descriptions and reports to an
 * XMLDataAdapter on the UI thread. onPreExecute calls onStart, then doInBackground fetches each
 * request in turn through DataRequestHandler. onPostExecute hands each non-null result to
 * onGotData and collects the failed requests into a single onFinished call. A cancelled task calls
 * onCancelled instead of the result path. The adapter may be null, in which case loading still
 * runs and nothing is reported.
 */
package com.altero.market.enduser.utils;

import android.content.Context;
import android.os.AsyncTask;

import com.altero.market.enduser.data.DataRequestHandler;
import com.altero.market.enduser.data.xml.XMLData;

import java.util.ArrayList;

public class XMLDataLoadingTask extends AsyncTask<DataLoadingTaskInfo, Integer, DataLoadingTaskResult[]> {
    private final XMLDataAdapter mAdapter;
    private final Context mContext;

    public XMLDataLoadingTask(Context context, XMLDataAdapter adapter) {
        mContext = context;
        mAdapter = adapter;
    }

    /**
     * Results keep the order of params, and a request whose fetch returns null keeps a null mData.
     */
    protected DataLoadingTaskResult[] doInBackground(DataLoadingTaskInfo... params) {
        final int count = params.length;
        final DataLoadingTaskResult[] result = new DataLoadingTaskResult[count];
        for (int i=0; i<count; i++) {
            final DataRequestHandler dataHandler = DataRequestHandler.getInstance(mContext);
            final XMLData data = dataHandler.getXmlData(params[i].mUri,
            		params[i].mAuthLevel,params[i].mType,params[i].mPostValues);
            result[i] = new DataLoadingTaskResult(params[i], data);

        }
        return result;
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        if (mAdapter != null) {
            mAdapter.onCancelled();
        }
    }

    @Override
    protected void onPostExecute(DataLoadingTaskResult[] result) {
        super.onPostExecute(result);
        if (mAdapter != null) {
            final ArrayList<DataLoadingTaskInfo> tFailTask = new ArrayList<DataLoadingTaskInfo>();
            for (int i=0; i<result.length; i++) {
                final XMLData data = result[i].mData;
                // null data (no answer) is not handed to the adapter but counts as failed.
                if (data == null || !mAdapter.onGotData(data, result[i].mInfo)) {
                    tFailTask.add(result[i].mInfo);
                }
            }
            // onFinished is skipped when every request succeeded, so adapters must do their
            // success work in onGotData.
            if (tFailTask.size() != 0) {
                final DataLoadingTaskInfo[] failTask = new DataLoadingTaskInfo[tFailTask.size()];
                tFailTask.toArray(failTask);
                mAdapter.onFinished(failTask);
            }
        }
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        if (mAdapter != null) {
            mAdapter.onStart();
        }
    }

}
