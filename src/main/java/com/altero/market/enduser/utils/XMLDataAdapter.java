/*
 * Callbacks from XMLDataLoadingTask; onGotData returning false marks that request as failed.
 */
package com.altero.market.enduser.utils;

import com.altero.market.enduser.data.xml.XMLData;

public interface XMLDataAdapter {
    void onCancelled();

    void onFinished(DataLoadingTaskInfo[] taskinfos);

    boolean onGotData(XMLData data, DataLoadingTaskInfo info);

    void onStart();
}
