/*
 * List adapter for network diagnosis items that shows each item's name together with either a
 * spinning loading icon or a colored status text. getView maps the item's status code to a string
 * and a color. startSpinning and stopSpinning turn the rotation on and off as recycled rows move
 * between the in-progress and finished states. The caller supplies the list with setItems and must
 * notify the adapter afterwards.
 */
package com.alnovia.netadmin.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.alnovia.netadmin.R;
import com.alnovia.netadmin.diagnose.DiagnoseInfo;

import java.util.List;

/**
 * @Description: 网络诊断项列表适配器
 */
public class DiagnoseListAdapter extends BaseAdapter {

    private Context context;

    private List<DiagnoseInfo> items;

    private LayoutInflater inflater;

    public DiagnoseListAdapter(Context context) {
        this.context = context;
    }

    public void setItems(List<DiagnoseInfo> items) {
        this.items = items;
    }

    @Override
    public int getCount() {
        // A null list shows no rows, so getView is not reached until setItems provides a list.
        return items != null ? items.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        DiagnoseViewHolder viewHolder;
        // Recycled rows carry their holder in the tag. The status text and the loading visibility
        // are both set again below on every bind, so stale state from a reused row does not carry
        // over.
        if (convertView == null) {
            viewHolder = new DiagnoseViewHolder();
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.na_diagnose_list, null);
            viewHolder.nameView = convertView.findViewById(R.id.name);
            viewHolder.statusView = convertView.findViewById(R.id.status_view);
            viewHolder.loadingView = convertView.findViewById(R.id.loading_view);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (DiagnoseViewHolder) convertView.getTag();
        }
        viewHolder.nameView.setText(items.get(position).getName());
        int status = items.get(position).getStatus();
        // Green is the default color; the cases that report a problem replace it with orange
        // before it is applied.
        int color = context.getResources().getColor(R.color.diagn_text_green);
        // Status 0 shows the spinner in place of the status text.
        if (status == 0) {
            viewHolder.loadingView.setVisibility(View.VISIBLE);
            viewHolder.statusView.setVisibility(View.GONE);
            startSpinning(viewHolder.loadingView);
        } else {
            // Any other status first stops a rotation that a recycled row may still carry, then
            // hides the icon.
            stopSpinning(viewHolder.loadingView);
            viewHolder.loadingView.setVisibility(View.GONE);
            viewHolder.statusView.setVisibility(View.VISIBLE);

            String statusStr = "";
            // Statuses 1 and 4 keep green, while 2, 3, 5 and 6 turn orange. Status 7 may show a
            // count, and any other code shows empty green text.
            switch (status) {
                case 4:
                    statusStr = context.getString(R.string.na_diagn_status_signal_good);
                    break;
                case 5:
                    statusStr = context.getString(R.string.na_diagn_status_signal_ordinary);
                    color = context.getResources().getColor(R.color.diagn_text_orange);
                    break;
                case 6:
                    statusStr = context.getString(R.string.na_diagn_status_signal_bad);
                    color = context.getResources().getColor(R.color.diagn_text_orange);
                    break;
                case 3:
                    statusStr = context.getString(R.string.na_diagn_status_latency_high);
                    color = context.getResources().getColor(R.color.diagn_text_orange);
                    break;
                case 2:
                    statusStr = context.getString(R.string.na_diagn_status_abnormal);
                    color = context.getResources().getColor(R.color.diagn_text_orange);
                    break;
                case 1:
                    statusStr = context.getString(R.string.na_diagn_status_normal);
                    break;
                case 7:
                    int num = items.get(position).getNum();
                    // For status 7, a count of zero or less leaves the text empty; a count of 3
                    // fills the na_diagn_load_num format with 3, shown in green.
                    if (num > 0) {
                        statusStr = context.getString(R.string.na_diagn_load_num, num);
                    }
                    break;
                default:
                    break;
            }

            viewHolder.statusView.setText(statusStr);
            viewHolder.statusView.setTextColor(color);
        }
        return convertView;
    }

    class DiagnoseViewHolder {
        TextView nameView;
        TextView statusView;
        ImageView loadingView;
    }

    private void startSpinning(View iv) {
        // Starts only when no animation is attached, so rebinding a row that is still in progress
        // does not restart its rotation from 0 degrees.
        if (iv.getAnimation() == null) {
            // Rotates from 0 to 360 degrees about the view's center, 780 ms per turn at constant
            // speed, repeating until stopSpinning clears it.
            Animation rotatingAnimation = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF,
                    0.5f, Animation.RELATIVE_TO_SELF, 0.5f);

            rotatingAnimation.setRepeatCount(Animation.INFINITE);
            rotatingAnimation.setDuration(780);
            rotatingAnimation.setInterpolator(new LinearInterpolator());
            iv.startAnimation(rotatingAnimation);
        }
    }

    private void stopSpinning(View iv) {
        if (iv.getAnimation() != null) {
            iv.clearAnimation();
        }
    }
}
