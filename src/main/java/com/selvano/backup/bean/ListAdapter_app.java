/*
 * List adapter for installed apps that shows the icon, name and package name of each ApKInfo in
 * the list the constructor takes from the map's info entry. Rows for packages that already have a
 * backup are drawn in red, judged by the size of that package's backup.json under the pback
 * folder.
 */
package com.selvano.backup.bean;

import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selvano.backup.MainActivity;
import com.selvano.backup.R;
import com.selvano.backup.info.ApKInfo;
import com.selvano.backup.util.FileUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * 显示应用程序包名和名字的
 */
public class ListAdapter_app extends BaseAdapter {
    /**
     * The list from the map itself; row positions index it directly.
     */
    public ArrayList<ApKInfo> userList;
    public String path;

    public ListAdapter_app(HashMap<String, ArrayList<ApKInfo>> map) {
        userList = map.get("info");
        path = FileUtil.getSDpath_pback() + "/pback/";
    }

    @Override
    public int getCount() {
        return userList.size();
    }

    public ApKInfo getAppInfo(int position) {
        return userList.get(position);
    }

    @Override
    public Object getItem(int position) {
        return userList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        //ListView刷新时间1毫秒
        try {
            // The pause runs on every getView call, so it adds one millisecond per bound row.
            Thread.sleep(1);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        ViewHolder holder;
        //复用convertView时不再调用findViewById
        if (convertView != null && convertView instanceof LinearLayout) {
            holder = (ViewHolder) convertView.getTag();
        } else {
            convertView = View.inflate(MainActivity.getInstance(), R.layout.layout_apkinfo, null);
            holder = new ViewHolder();
            holder.imageView = (ImageView) convertView.findViewById(R.id.apk_img);
            holder.name = (TextView) convertView.findViewById(R.id.apk_name);
            holder.Packname = (TextView) convertView.findViewById(R.id.apk_packname);
            convertView.setTag(holder);
        }


        ApKInfo apKInfo = userList.get(position);
        holder.imageView.setImageDrawable(apKInfo.getIcon());
        String packname = apKInfo.getPackname();
        File f = new File(path + packname + "/backup.json");
        // More than 2 bytes means more than an empty {} object, so at least one backup is
        // recorded. Both branches set a color because recycled rows keep their last one.
        if (f.exists() && f.length() > 2) {
            holder.name.setTextColor(Color.RED);
            holder.Packname.setTextColor(Color.RED);
        } else {
            holder.name.setTextColor(Color.BLACK);
            holder.Packname.setTextColor(Color.BLACK);
        }
        holder.name.setText(apKInfo.getName());
        holder.Packname.setText(packname);
        return convertView;
    }

    public static class ViewHolder {
        public ImageView imageView;
        public TextView name;
        public TextView Packname;
    }
}
