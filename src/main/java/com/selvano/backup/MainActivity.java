/*
 * Runs a two-screen backup tool in one container: a list of installed apps and, after one is
 * tapped, that app's saved backups under a header row. Both lists get their data on worker
 * threads, and their adapters are attached on the UI thread by handlers that find each list by its
 * fixed ID. Backup, restore and delete first show the shared progress dialog, then do the work on
 * a worker thread. Progress messages reach mHandler_Startback through pro_setMax, pro_setProgress
 * and pro_setopen, and the finish message reloads the backup list. The toolbar subtitle holds the
 * current package name, and these actions read it back, so the backup screen must be showing
 * first.
 */
package com.selvano.backup;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.constraint.ConstraintLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.selvano.backup.Backup.Apkback;
import com.selvano.backup.Backup.Apkup;
import com.selvano.backup.Backup.deletefile;
import com.selvano.backup.bean.ListAdapter_app;
import com.selvano.backup.bean.ListAdapter_c;
import com.selvano.backup.bean.ListAdapter_packname;
import com.selvano.backup.cmd.LibSuHelper;
import com.selvano.backup.info.ApKInfo;
import com.selvano.backup.info.ApKInfoProvider;
import com.selvano.backup.util.FileUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class MainActivity extends AppCompatActivity {
    /**
     * Set to the newest activity in onCreate and returned by getInstance; the delete dialog and
     * deleteback reach the activity through it.
     */
    private static MainActivity instance = null;
    private static final int REQUEST_EXTERNAL_STORAGE = 1;
    private static String[] PERMISSIONS_STORAGE = {
            "android.permission.WRITE_EXTERNAL_STORAGE",
            "android.permission.READ_EXTERNAL_STORAGE",
            "android.permission.INTERNET"
    };
    /**
     * Fixed IDs for views built in code, so handlers and dialog callbacks can look them up with
     * findViewById.
     */
    int ID_APP_LIST = 10001;
    int ID_BACKUP_LIST = 10002;
    int ID_NAME_FIELD = 10003;
    private LinearLayout Layout_main,Layout_app;
    /**
     * Measured size of the root layout; a width of 0 means the one-time setup in
     * onWindowFocusChanged has not run yet.
     */
    private int Layout_width,Layout_height;
    private Toolbar toolbar;
    private ListAdapter_app adapter_app;
    private ListAdapter_packname adapter_packname;
    /**
     * Progress dialog shared by backup, restore and delete; each action replaces it.
     * mHandler_Startback reads its progress bar, so it must exist before any message reaches that
     * handler.
     */
    public Dialog dialog_pro;
    /**
     * Time of the last back press on the app list, used for the two-second double-press exit.
     */
    private long lastTime = 0;

    /**
     * Shows the R.menu.meun popup anchored at the tapped view; the back item is consumed without
     * further action, and any other item returns false.
     */
    public void meunclick(View view){
        PopupMenu popup = new PopupMenu(MainActivity.this, view);
        MenuInflater inflater = popup.getMenuInflater();
        inflater.inflate(R.menu.meun, popup.getMenu());
        popup.show();
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.back:

                        return true;
                    default:
                        return false;
                }
            }
        });
    }
    public void buttonclick(View v){
    }
    /**
     * Opens the backup screen for the tapped app, fetching its ApKInfo from the list's adapter by
     * position.
     */
    public AdapterView.OnItemClickListener ClickListener=new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            ListAdapter_app madapter = (ListAdapter_app) parent.getAdapter();
            ApKInfo apKInfo=madapter.getAppInfo(position);
            loader_packname(apKInfo.getPackname(),apKInfo.getName());
        }
    };
    /**
     * Created on the UI thread, so it runs there; message 3 from loader_app_ attaches the new app
     * adapter to the list with ID_APP_LIST.
     */
    private Handler mHandler =new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch(msg.what){
                case 3:
                    ListView listView_app= (ListView) findViewById(ID_APP_LIST);
                    listView_app.setAdapter(adapter_app);
                    break;
            }
            super.handleMessage(msg);
        }
    };
    /**
     * Ignores the header row, which is recognised by its label text; any other row becomes the
     * selected backup.
     */
    public AdapterView.OnItemClickListener ClickListener_packname=new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            TextView text_name = (TextView) view.findViewById(R.id.back_name);
            if(text_name != null && !text_name.getText().toString().contains("备份名称")){
                // Subtracts one because the header takes position 0; tapping the first backup row
                // gives position 1, which maps to adapter index 0.
                int p = adapter_packname.select(position-1);
                if( p == -1){
                    adapter_packname.getView(p, null, null);
                }
                if( adapter_packname.selected == -1){
                    adapter_packname.getView(adapter_packname.selected, null, null);
                }
                // Setting the adapter again rebuilds every row, so the new selection is drawn.
                ListView listView_packname= (ListView) findViewById(ID_BACKUP_LIST);
                listView_packname.setAdapter(adapter_packname);
            }

        }
    };
    /**
     * Message 4 from the one-argument loader_packname attaches the backup adapter on the UI
     * thread.
     */
    private Handler mHandler_packname =new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch(msg.what){
                case 4:
                    ListView listView_packname= (ListView) findViewById(ID_BACKUP_LIST);
                    listView_packname.setAdapter(adapter_packname);
                    break;
            }
            super.handleMessage(msg);
        }
    };
    /**
     * Drives the progress dialog. Message 1 sets the maximum and resets the bar to 0, and message
     * 2 adds arg1 to the current value. For example, a maximum of 500 followed by steps of 200 and
     * 300 fills the bar. Message 3 closes the dialog and reloads the backups of the package in the
     * subtitle, using the title as the app name.
     */
    private Handler mHandler_Startback =new Handler(){
        @Override
        public void handleMessage(Message msg) {
            ProgressBar pro = (ProgressBar) dialog_pro.findViewById(R.id.progressBar);
            switch(msg.what){
                case 1:
                    pro.setMax(msg.arg1);
                    pro.setProgress(0);
                    break;
                case 2:
                    int progress = pro.getProgress();
                    progress += msg.arg1;
                    pro.setProgress(progress);
                    break;
                case 3:
                    dialog_pro.dismiss();
                    String Packname =getSupportActionBar().getSubtitle().toString();
                    String Name =getSupportActionBar().getTitle().toString();
                    loader_packname(Packname,Name);
                    break;
            }
            super.handleMessage(msg);
        }
    };
    /**
     * On the backup screen, back returns to the app list, which is recognised by its title. On the
     * app list, a first press shows a toast, and a second press within 2000 ms exits.
     */
    @Override
    public void onBackPressed() {
        long currentTime = System.currentTimeMillis();
        if (getSupportActionBar().getTitle()!="应用列表(红色显示为有备份)") {
            loader_app();
        }else{
            // A press at 10000 ms stores lastTime, and a press at 11500 ms gives a difference of
            // 1500, so the app exits. A press at 13000 ms instead would show the toast again.
            if (currentTime-lastTime>2000){
                Toast.makeText(this, "在点击一次退出", Toast.LENGTH_SHORT).show();
                lastTime=currentTime;
            }else{
                // Closes the root helper before the process ends.
                LibSuHelper.getInstance().close();
                System.exit(0);
                super.onBackPressed();
                this.finish();
            }
        }
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Layout_main = (LinearLayout) getLayoutInflater().inflate(
                R.layout.main_layout, null);
        setContentView(Layout_main);
        Layout_main.setTag(1);
        MainActivity.instance = this;
        verifyStoragePermissions(this);
        LibSuHelper.getInstance().root();
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        // The up arrow returns from the backup screen to the app list; on the app list it does
        // nothing but still consumes the event.
        if (item.getItemId() == android.R.id.home) {
            if (getSupportActionBar().getTitle()!="应用列表(红色显示为有备份)") {
                loader_app();
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
    /**
     * Builds a context for the given package and calls clearApplicationUserData on that context's
     * ActivityManager; any exception, such as one from an unknown package name, is only printed.
     */
    private void clearUserData(String PackName) {
        try {
            ActivityManager am = null;
            Context c= this.createPackageContext(PackName, Context.CONTEXT_INCLUDE_CODE | Context.CONTEXT_IGNORE_SECURITY);
            am = (ActivityManager) c.getSystemService(Context.ACTIVITY_SERVICE);
            am.clearApplicationUserData();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    //检查权限
    private void verifyStoragePermissions(Activity activity) {
        ActivityCompat.requestPermissions(activity, PERMISSIONS_STORAGE, REQUEST_EXTERNAL_STORAGE);
    }
    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        // Runs once, because Layout_width stays nonzero afterwards: it stores the measured sizes,
        // installs the toolbar as the action bar, adds an inset container and fills it with the
        // app list.
        if(hasWindowFocus && Layout_width==0){
            Layout_width=Layout_main.getMeasuredWidth();
            Layout_height=Layout_main.getMeasuredHeight();
            toolbar = (Toolbar) findViewById(R.id.tool_bar);
            setSupportActionBar(toolbar);
            getSupportActionBar().setHomeButtonEnabled(true);
            Layout_app = new LinearLayout(getApplicationContext());
            // Leaves a 10 px margin on each side; a 1080×1920 root with a 168 px toolbar gives a
            // 1060×1732 container.
            ConstraintLayout.LayoutParams btParams = new ConstraintLayout.LayoutParams(Layout_width-20, (Layout_height-toolbar.getHeight()-20));
            Layout_main.addView(Layout_app, btParams);
            Layout_app.setY(10);
            Layout_app.setX(10);
            loader_app();
        }
    }
    /**
     * Switches to the app list by hiding the menu text and clearing the subtitle and up arrow. It
     * also sets the title that onBackPressed and onOptionsItemSelected use to recognise this
     * screen, then replaces the container content with a new empty list.
     */
    public void loader_app(){
        TextView TextView_meun = (TextView) findViewById(R.id.TextView_meun);
        TextView_meun.setVisibility(View.INVISIBLE);
        toolbar.setTitle("应用列表(红色显示为有备份)");
        toolbar.setSubtitle("");
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        Layout_app.removeAllViews();
    ListView listView_app=new ListView(getApplicationContext());
        listView_app.setId(ID_APP_LIST);
        LinearLayout.LayoutParams btParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        Layout_app.addView(listView_app, btParams);
        listView_app.setBackgroundColor(Color.WHITE);
        listView_app.setDivider(new ColorDrawable(Color.parseColor("#EDEDED")));
        listView_app.setDividerHeight(1);
        listView_app.setOnItemClickListener(ClickListener);
        // Collecting app info happens off the UI thread; the list stays empty until mHandler
        // receives message 3.
        new Thread(new Runnable() {
            @Override
            public void run() {
                loader_app_();
            }
        }).start();
    }
    /**
     * Called on the worker thread; it builds the adapter from ApKInfoProvider's map and posts
     * message 3 so the adapter is attached on the UI thread.
     */
    public void loader_app_(){
        ApKInfoProvider apKInfoProvider=new ApKInfoProvider();
        HashMap<String, ArrayList<ApKInfo>> data=apKInfoProvider.getAppInfos(this);
        adapter_app=new ListAdapter_app(data);
        mHandler.sendEmptyMessage(3);
    }
    /**
     * Switches to the backup screen for one package. The subtitle set here is what restore,
     * delete, backup and the post-progress reload later read as the package name.
     */
    public void loader_packname(String Packname,String Name){
        TextView TextView_meun = (TextView) findViewById(R.id.TextView_meun);
        TextView_meun.setVisibility(View.VISIBLE);
        toolbar.setTitle(Name);
        toolbar.setSubtitle(Packname);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        Layout_app.removeAllViews();
        ListView listView_packname=new ListView(getApplicationContext());
        listView_packname.setId(ID_BACKUP_LIST);
        LinearLayout.LayoutParams btParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        Layout_app.addView(listView_packname, btParams);
        listView_packname.setBackgroundColor(Color.WHITE);
        listView_packname.setDivider(new ColorDrawable(Color.parseColor("#EDEDED")));
        listView_packname.setDividerHeight(1);
        listView_packname.setOnItemClickListener(ClickListener_packname);
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Takes the package from the subtitle just set and builds the backup adapter
                // through the one-argument overload.
                String Packname =getSupportActionBar().getSubtitle().toString();
                loader_packname(Packname);
            }
        }).start();
        // Adds the header row, which takes position 0 in the list; ClickListener_packname
        // subtracts that position.
        loader_app_c(listView_packname);
    }
    /**
     * Inflates a list_c row, fills it with fixed column labels for backup name and time, and adds
     * it as a header rather than a data row.
     */
    public void loader_app_c(ListView listView_packname) {
        View view = View.inflate(this,R.layout.list_c, null);
        ListAdapter_c.ViewHolder holder = new ListAdapter_c.ViewHolder();
        holder.name = (TextView) view.findViewById(R.id.back_name);
        holder.name.setX(5);
        holder.data = (TextView) view.findViewById(R.id.back_data);
        holder.name.setText("备份名称");
        holder.data.setText("备份时间");
        listView_packname.addHeaderView(view);
    }
    /**
     * Called on the worker thread; it builds the adapter for the package and posts message 4.
     */
    public void loader_packname(String Packname){
        adapter_packname=new ListAdapter_packname(Packname);
        mHandler_packname.sendEmptyMessage(4);
    }
    /**
     * Asks for a backup name; the callback finds the field again by ID_NAME_FIELD. An empty name
     * is only logged, and any other name starts Start_back.
     */
    public void onClick_back(MenuItem item) {
        EditText editText=new EditText(getApplicationContext());
        editText.setId(ID_NAME_FIELD);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Pre-fills the field with the current time in epoch milliseconds as digits.
        editText.setText(new Date().getTime()+"");
        builder.setTitle("请输入备份名称");
        builder.setView(editText);
        builder.setPositiveButton(android.R.string.ok,  new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which)  {
                Dialog Dia = (Dialog) dialog;
                EditText editText = (EditText) Dia.findViewById(ID_NAME_FIELD);
                if(editText.getText().toString().length()==0){
                    Log.d("调试输出：2223:","备份名称为空");
                }else{
                    Log.d("调试输出：2224:","开始备份");
                    Start_back(editText.getText().toString());
                }
            }
        });
        builder.setNegativeButton(android.R.string.cancel, null);
        builder.create().show();
    }
    /**
     * Shows a non-cancelable progress dialog, then calls Apkup.init with the subtitle package and
     * the selected backup's key. If init returns false, the dialog closes and only a log line is
     * written; otherwise Startup runs on a worker thread.
     */
    public void onClick_up(MenuItem item) {
        AlertDialog.Builder builder_pro=new AlertDialog.Builder(this);
        View convertView = View.inflate(this,R.layout.pro, null);
        ProgressBar pro = (ProgressBar) convertView.findViewById(R.id.progressBar);
        pro.setIndeterminate(false);
        builder_pro.setView(convertView);
        builder_pro.setCancelable(false);
        builder_pro.setTitle("正在还原数据");
        dialog_pro=builder_pro.show();
        dialog_pro.show();
        // map_p is keyed by the selected index as a string, so selection 2 reads key "2".
        if (!Apkup.init(getSupportActionBar().getSubtitle().toString(),adapter_packname.map_p.get(adapter_packname.selected+"").toString())){
            Log.d("调试输出：还原失败:","配置文件出错");
            dialog_pro.dismiss();
        }else{
            new Thread(new Runnable() {
                @Override
                public void run() {
                    Apkup.Startup();
                }
            }).start();
        }
    }
    /**
     * Asks for confirmation with the selected backup's name in the title; OK shows the progress
     * dialog and runs deleteback on a worker thread.
     */
    public void onClick_delete(MenuItem item) {
        TextView textView=new TextView(this);
        textView.setId(ID_NAME_FIELD);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("确定删除备份("+adapter_packname.map_p.get(adapter_packname.selected+"").toString()+")？");
        builder.setView(textView);
        builder.setPositiveButton(android.R.string.ok,  new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which)  {
                // Uses getInstance() as the dialog context, because inside the listener "this" is
                // the listener.
                AlertDialog.Builder builder_pro=new AlertDialog.Builder(getInstance());
                View convertView = View.inflate(getInstance(),R.layout.pro, null);
                ProgressBar pro = (ProgressBar) convertView.findViewById(R.id.progressBar);
                pro.setIndeterminate(false);
                builder_pro.setView(convertView);
                builder_pro.setCancelable(false);
                builder_pro.setTitle("正在删除备份，请稍后......");
                dialog_pro=builder_pro.show();
                dialog_pro.show();
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        deleteback();
                    }
                }).start();
            }
        });
        builder.setNegativeButton(android.R.string.cancel, null);
        builder.create().show();
    }
    /**
     * Runs on a worker thread. It deletes the folder pback/<package>/<key>, removes that key from
     * backup.json in the package folder, and then posts the finish message, which closes the
     * dialog and reloads the list.
     */
    public void deleteback(){
        String PackNamekey= adapter_packname.map_p.get(adapter_packname.selected+"").toString();
        String packname=getSupportActionBar().getSubtitle().toString();
        File todelefile=new File(FileUtil.getSDpath_pback()+"/pback/"+packname+"/"+PackNamekey);
        // Measures the folder size before deleting it, because the size is taken from the files on
        // disk.
        getInstance().pro_setMax(Apkback.getTotalSizeOfFilesInDir(todelefile));
        deletefile.delFolder(FileUtil.getSDpath_pback()+"/pback/"+packname+"/"+PackNamekey);
        //更新记录
        String jsonContent = FileUtil.readToString(FileUtil.getSDpath_pback()+"/pback/"+packname+"/backup.json");
        // Treats a missing or empty record file as an empty JSON object, so the removal still
        // succeeds and the file is rewritten.
        if (jsonContent==null||jsonContent.length()<1){
            jsonContent ="{}";
        }
        Map map = JSON.parseObject(jsonContent);
        map.remove(PackNamekey);
        String Str = JSON.toJSONString(map);
        FileUtil.saveStringToFile(FileUtil.getSDpath_pback()+"/pback/"+packname+"/backup.json",Str);
        getInstance().pro_setopen();
    }
    /**
     * Shows the progress dialog, then calls Apkback.init on the UI thread before Startback starts
     * on the worker thread; the backup relies on init coming first.
     */
    public void Start_back(String backname){
        AlertDialog.Builder builder_pro=new AlertDialog.Builder(this);
        View convertView = View.inflate(this,R.layout.pro, null);
        ProgressBar pro = (ProgressBar) convertView.findViewById(R.id.progressBar);
        pro.setIndeterminate(false);
        builder_pro.setView(convertView);
        builder_pro.setCancelable(false);
        builder_pro.setTitle("正在备份");
        dialog_pro=builder_pro.show();
        dialog_pro.show();

        Apkback.init(getSupportActionBar().getSubtitle().toString(),backname);
        new Thread(new Runnable() {
            @Override
            public void run() {
                Apkback.Startback();
            }
        }).start();
    }
    /**
     * Posts message 3 to close the dialog and reload the backup list; it can be called from any
     * thread because the handler runs on the UI thread.
     */
    public void pro_setopen(){

        Message msg=new Message();
        msg.what = 3;
        mHandler_Startback.sendMessage(msg);
    }
    /**
     * Posts message 1 with Max narrowed to an int in arg1.
     */
    public void pro_setMax(long Max){

        Message msg=new Message();
        msg.what = 1;
        msg.arg1= (int) Max;
        mHandler_Startback.sendMessage(msg);
    }
    /**
     * Posts message 2; the value is added to the current progress rather than set as an absolute
     * position.
     */
    public void pro_setProgress(long Progress){

        Message msg=new Message();
        msg.what = 2;
        msg.arg1= (int) Progress;
        mHandler_Startback.sendMessage(msg);
    }
    /**
     * Returns the activity stored by the latest onCreate, or null before any onCreate.
     */
    public synchronized static MainActivity getInstance(){
        return instance;
    }
}
