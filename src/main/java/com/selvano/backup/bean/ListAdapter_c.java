/*
 * Adapter for a fixed three-row list; getCount, getItem and getView all index the text array by
 * position.
 */
package com.selvano.backup.bean;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selvano.backup.MainActivity;
import com.selvano.backup.R;

/**
 * Shows three fixed rows, each with its label from text as the name.
 */
public class ListAdapter_c extends BaseAdapter {
    private String[] text = {"名称","IP地址", "类型"};
    /**
     * Captured from MainActivity.getInstance() when the adapter is created, and used to inflate
     * rows.
     */
    private Context context = MainActivity.getInstance();

    @Override
    public int getCount() {
        return text.length;
    }

    @Override
    public Object getItem(int position) {
        return text[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        //复用convertView时不再调用findViewById
        if (convertView != null && convertView instanceof LinearLayout) {
            holder = (ViewHolder) convertView.getTag();
        } else {
            convertView = View.inflate(context, R.layout.list_c, null);
            holder = new ViewHolder();
            holder.name = (TextView) convertView.findViewById(R.id.back_name);
            // Shifts the label 5 pixels right, set only on inflation since recycled rows keep it.
            holder.name.setX(5);
            // The data view is held but never filled by this adapter.
            holder.data = (TextView) convertView.findViewById(R.id.back_data);
            convertView.setTag(holder);
        }
        holder.name.setText(text[position]);
        return convertView;
    }
    public static class ViewHolder {
        public TextView name;
        public TextView data;
    }
}
