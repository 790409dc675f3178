package com.alnovia.netadmin.callback;

import com.alnovia.netadmin.diagnose.DiagnoseInfo;

import java.util.List;

/**
 * What DiagnoseService reports to the screen that runs a diagnosis.
 */
public interface NetworkCallback {

    /** The items of a new pass, in the order of the na_diagn_item array. */
    void onItemsLoaded(List<DiagnoseInfo> resultList);

    /** A finished step (StateNames' DIAGNOSE codes) with its result, or a Wi-Fi change (39, 40). */
    void onProgress(int category, int state);

    /** The score, the tip and the items once every step is done. */
    void onResultReady(String score, String desc, List<DiagnoseInfo> resultList);

    /** The connected network's SSID. */
    void onMessage(String ssid);
}
