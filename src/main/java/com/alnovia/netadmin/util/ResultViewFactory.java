/*
 * Builds one single-line TextView for a diagnosis result, with the item's name followed by a
 * status text, an icon on the left, and fixed margins, padding, text size and color. The status
 * code chooses both the text and the icon. An unknown status returns null, so no view is made for
 * it.
 */
package com.alnovia.netadmin.util;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alnovia.netadmin.R;
import com.alnovia.netadmin.diagnose.DiagnoseInfo;

public class ResultViewFactory {

    public static TextView createResultView(Context context, DiagnoseInfo resultInfo) {
        Resources res = context.getResources();
        TextView tv = new TextView(context);

        // 设置Result item的布局属性
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.bottomMargin = res.getDimensionPixelOffset(R.dimen.na_diagn_result_list_item_bottom);
        lp.leftMargin = res.getDimensionPixelOffset(R.dimen.na_diagn_result_list_item_start);
        tv.setLayoutParams(lp);

        // 设置Result item的显示内容
        String text = resultInfo.getName();
        int status = resultInfo.getStatus();
        // The abnormal icon is the default; only status 1, status 4 and status 7 with a positive
        // count switch to the normal icon. A null theme means the drawable is loaded without theme
        // attributes.
        Drawable leftIcon = res.getDrawable(R.drawable.na_ic_abnormal, null);

        // Statuses 2, 3, 5 and 6 add only their text and keep the abnormal icon.
        switch (status) {
            case 1:
                text = text
                        + context.getString(R.string.na_diagn_status_normal);
                leftIcon = res.getDrawable(R.drawable.na_ic_normal, null);
                break;
            case 2:
                text = text
                        + context.getString(R.string.na_diagn_status_abnormal);
                break;
            case 3:
                text = text
                        + context.getString(R.string.na_diagn_status_latency_high);
                break;
            case 4:
                text = text
                        + context.getString(R.string.na_diagn_status_signal_good);
                leftIcon = res.getDrawable(R.drawable.na_ic_normal, null);
                break;
            case 5:
                text = text
                        + context.getString(R.string.na_diagn_status_signal_ordinary);
                break;
            case 6:
                text = text
                        + context.getString(R.string.na_diagn_status_signal_bad);
                break;
            case 7:
                int num = resultInfo.getNum();
                // A count of 0 or less reads as abnormal. A count of 3, for example, gives the
                // name, then ": ", then the load-number string formatted with 3, along with the
                // normal icon.
                if (num <= 0) {
                    text = text
                            + context.getString(R.string.na_diagn_status_abnormal);
                } else {
                    text = text
                            + ": "
                            + context.getString(R.string.na_diagn_load_num, num);
                    leftIcon = res.getDrawable(R.drawable.na_ic_normal, null);
                }
                break;
            default:
                // Returns before any text or icon is applied, so the TextView and its layout
                // params are discarded.
                return null;
        }

        tv.setText(text);

        // 设置Result item的左边Icon
        int iconSize = res.getDimensionPixelOffset(R.dimen.na_diagn_result_list_icon_width);
        if (leftIcon != null) {
            // setCompoundDrawables draws using the drawable's own bounds, unlike the
            // WithIntrinsicBounds variant, so the icon must be sized here to an iconSize square or
            // it may not show.
            leftIcon.setBounds(0, 0, iconSize, iconSize);
        }
        tv.setCompoundDrawables(leftIcon, null, null, null);
        // 设置Result item的默认padding
        tv.setCompoundDrawablePadding(res.getDimensionPixelOffset(R.dimen.na_diagn_result_list_icon_padding));
        // 设置Result item的默认字体大小
        tv.setTextSize(14);
        // 设置Result item的字体颜色
        tv.setTextColor(res.getColor(android.R.color.black));
        // 设置Result item为单行
        tv.setSingleLine();
        return tv;
    }

}
