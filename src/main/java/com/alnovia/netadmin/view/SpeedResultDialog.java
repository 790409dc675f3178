package com.alnovia.netadmin.view;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;

import com.alnovia.netadmin.R;
import com.alnovia.netadmin.util.NetUtils;

/**
 * The speed test's result: the download speed, the share of users it beats and the broadband
 * bandwidth it matches, with a button that closes it.
 */
public class SpeedResultDialog extends AlertDialog {

    /**
     * @param percent the share in percent, or Float.MIN_VALUE when none was reported
     */
    public SpeedResultDialog(Context context, float percent, String value, String unit) {
        super(context);
        setTitle(R.string.na_speed_test_dialog_summary1);
        StringBuilder message = new StringBuilder(value).append(unit);
        if (percent != Float.MIN_VALUE) {
            message.append('\n').append(context.getString(R.string.na_speed_result_share, Math.round(percent)));
        }
        String bandwidth = NetUtils.formatBandwidth(value, unit);
        if (!TextUtils.isEmpty(bandwidth)) {
            message.append('\n').append(context.getString(R.string.na_speed_result_bandwidth, bandwidth));
        }
        setMessage(message);
        setButton(BUTTON_POSITIVE, context.getString(android.R.string.ok),
                (DialogInterface.OnClickListener) null);
    }
}
