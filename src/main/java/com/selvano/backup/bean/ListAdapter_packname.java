/*
 * Lists the backups recorded in one package's backup.json, one row per backup name with its stored
 * time, and tracks one selected row. The constructor builds map_p so that row positions 0, 1, 2
 * and so on map to backup names in the map's key order, and getItem and getView read through it.
 * select toggles the selection. The next bind of that row then turns it red and opens the
 * menu_back popup once.
 */
package com.selvano.backup.bean;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.PopupMenu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.selvano.backup.MainActivity;
import com.selvano.backup.R;
import com.selvano.backup.util.FileUtil;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class ListAdapter_packname extends BaseAdapter {
    private Context context = MainActivity.getInstance();
    public Map map;
    public Map map_p;
    /**
     * Selected row position, or -1 when none.
     */
    public int selected = -1;
    // True from a new selection until its popup menu is shown.
    private boolean popup_due = false;

    /**
     * Selecting the current row again clears the selection. The old position is returned so the
     * caller can redraw that row, e.g. select(2) twice leaves -1 and returns 2.
     */
    public int select(int position) {
        int previous = selected;
        if (position == selected)
            selected = -1;
        else selected = position;
        popup_due = selected != -1;
        return previous;
    }

    public ListAdapter_packname(String packname) {
        // A missing or empty backup.json gives an empty list.
        String str = FileUtil.readToString(FileUtil.getSDpath_pback() + "/pback/" + packname + "/backup.json");
        if (str == null || str.length() < 1) {
            str = "{}";
        }
        map = JSON.parseObject(str);
        map_p = JSON.parseObject("{}");
        Set set = map.keySet();
        Iterator it = set.iterator();
        int i = 0;
        while (it.hasNext()) {
            String key = it.next().toString();
            // Keys are the position as a string, e.g. the third backup name is under "2".
            map_p.put(i + "", key);
            i++;
        }
    }


    @Override
    public int getCount() {
        return map.size();
    }

    @Override
    public String getItem(int position) {
        return map_p.get(position + "").toString();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (position == -1) {
            return null;
        }
        ViewHolder holder;
        //复用convertView时不再调用findViewById
        if (convertView != null) {
            // Any non-null recycled view is taken to carry a ViewHolder.
            holder = (ViewHolder) convertView.getTag();
        } else {
            convertView = View.inflate(context, R.layout.list_c, null);
            holder = new ViewHolder();
            holder.name = (TextView) convertView.findViewById(R.id.back_name);
            holder.name.setX(5);
            holder.data = (TextView) convertView.findViewById(R.id.back_data);
            convertView.setTag(holder);
        }
        String key = map_p.get(position + "").toString();
        // The popup is shown on the first bind of a new selection only, so binding the row again
        // opens no second menu.
        if (selected == position) {
            holder.name.setTextColor(Color.RED);
            holder.data.setTextColor(Color.RED);
            if (popup_due) {
                popup_due = false;
                // The popup is anchored to the row's date view.
                PopupMenu popup = new PopupMenu(MainActivity.getInstance(),holder.data);
                MenuInflater inflater = popup.getMenuInflater();
                inflater.inflate(R.menu.menu_back, popup.getMenu());
                popup.show();
            }
        }
        else {
            holder.name.setTextColor(Color.BLACK);
            holder.data.setTextColor(Color.BLACK);
        }
        holder.name.setText(key);
        // The value is the time string that Apkback stored for this backup name.
        holder.data.setText(map.get(key).toString());
        return convertView;
    }

    private static class ViewHolder {
        public TextView name;
        public TextView data;
    }
}
