/*
 * List adapter for security detection results: setItems supplies the DetectInfo rows, and getView
 * renders each row's summary plus a status label and color chosen from its status code. The list
 * always shows one extra blank row after the last item. setItems only stores the list, so the
 * caller must notify the adapter for the view to refresh.
 */
package com.alnovia.netadmin.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.alnovia.netadmin.R;
import com.alnovia.netadmin.diagnose.DetectInfo;

import java.util.List;

/**
 * @Description: 安全诊断列表适配器
 */
public class DetectListAdapter extends BaseAdapter {

    private Context context;

    private List<DetectInfo> items;

    private LayoutInflater inflater;

    public DetectListAdapter(Context context) {
        this.context = context;
    }

    @Override
    public int getCount() {
        // 末尾多出一项,不填充检测内容
        return items != null ? items.size() + 1 : 0;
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
        ViewHolder viewHolder;
        // Rows are recycled through the view tag, and a reused row keeps its old text and color
        // until they are set below; this is why the trailing row clears both fields.
        if (convertView == null) {
            viewHolder = new ViewHolder();
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.na_detect_item, null);
            viewHolder.summaryView = convertView.findViewById(R.id.item_summary);
            viewHolder.statusView = convertView.findViewById(R.id.item_status);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // Position items.size() is the extra trailing row, so only real items get summary and
        // status text; the trailing row is cleared.
        if (position != items.size()) {
            DetectInfo item = items.get(position);
            viewHolder.summaryView.setText(item.getSummary());
            int status = item.getStatus();
            // Status 0 shows the detecting label, 1 the safe label, and 2 one of two warning
            // labels.
            if (status == 0) {
                viewHolder.statusView.setText(R.string.na_detecting);
                viewHolder.statusView.setTextColor(context.getResources().getColor(R.color.black_40));
            } else if (1 == status) {
                viewHolder.statusView.setText(R.string.na_detect_safe);
                viewHolder.statusView.setTextColor(context.getResources().getColor(R.color.detect_safe));
            } else if (2 == status) {
                String security = context.getResources().getString(R.string.na_detect_security);
                // Status 2 is split by summary text. The row whose summary equals the
                // na_detect_security string gets the security-none label in the risk color; any
                // other row gets the dangerous label and color.
                if (security.equals(item.getSummary())) {
                    viewHolder.statusView.setText(R.string.na_detect_security_none);
                    viewHolder.statusView.setTextColor(context.getResources().getColor(R.color.detect_risk));
                } else {
                    viewHolder.statusView.setText(R.string.na_detect_dangerous);
                    viewHolder.statusView.setTextColor(context.getResources().getColor(R.color.detect_dangerous));
                }
            }
        } else {
            viewHolder.summaryView.setText("");
            viewHolder.statusView.setText("");
        }
        return convertView;
    }

    public void setItems(List<DetectInfo> items) {
        this.items = items;
    }

    public List<DetectInfo> getItems() {
        return items;
    }

    class ViewHolder {
        TextView summaryView;
        TextView statusView;
    }
}
