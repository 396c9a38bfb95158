/*
 * Lists nearby camera Wi-Fi networks and connects to the chosen one. While the screen is resumed,
 * a timer scans every five seconds on a background thread and keeps only networks whose SSID
 * contains one of two fixed markers, sorted strongest first. It posts that list to the main-thread
 * handler, which swaps it into wifiList and refreshes the selection, title and password field. The
 * connect button or a scanned QR code hands the SSID and typed password to the application's
 * shared WifiConnector. Its callback stores the credentials and closes the screen on success, or
 * shows a dialog on failure.
 */
package com.zalvenix.wificam;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.location.LocationManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zalvenix.tf023.R;
import com.zalvenix.wificam.listener.ItemClickListener;
import com.zalvenix.wificam.utils.PrefsUtils;
import com.zalvenix.wificam.utils.StatusBarUtil;
import com.zalvenix.wificam.utils.ToastUtils;
import com.zalvenix.wificam.widget.ConfirmDialog;
import com.zalvenix.wificam.widget.DividerItemDecoration;
import com.zalvenix.wificam.widget.WifiConnector;
import com.zalvenix.wificam.widget.WifiViewHolder;
import com.uuzuche.lib_zxing.activity.CaptureActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * wifi列表界面
 *
 */
public class WifiListActivity extends BaseActivity implements View.OnClickListener {
    /**
     * 界面控件
     */
    private LinearLayout gobackButton;//返回
    private LinearLayout refreshButton;//刷新
    private LinearLayout connectCancelButton;//取消连接
    private ImageView scanButton;//二维码
    private TextView connectButton;//确定连接
    private TextView titleText;
    private EditText passwordEdit;
    private RecyclerView recyclerView;
    /**
     * Overlay with the loading animation, shown from the connect request until the connector
     * reports back or the user cancels.
     */
    private LinearLayout connectingLayout;//屏蔽
    private ImageView loadingImage;//屏蔽
    private AnimationDrawable loadingAnimation;
    private WifiConnector wifiConnector;
    private ConfirmDialog connectDialog;
    private TextView helpButton;
    private Timer scanTimer;
    private WifiListAdapter adapter;
    /**
     * wifi信息
     */
    private WifiManager wifiManager;
    /**
     * Row drawn as checked by the adapter; refreshList and row clicks keep it in step with
     * selectedSsid.
     */
    private int selectedIndex;
    /**
     * SSID the connect button uses; null until the first non-empty scan or row click, so
     * connectWithPassword does nothing before then.
     */
    private String selectedSsid;
    /**
     * Ties the QR scanner launched from onClick to its result in onActivityResult.
     */
    private final int requestCode = 512;
    /**
     * Replaced whole by each scan on the main thread and never edited in place; the adapter reads
     * it directly for its count and rows.
     */
    private List<ScanResult> wifiList = new ArrayList<>();
    /**
     * Read once when the screen is created, so turning GPS on later is not noticed until the
     * screen is created again.
     */
    private boolean gpsEnabled = false;
    /**
     * Lets the GPS hint toast appear at most once while the list is empty.
     */
    private boolean gpsTipPending = true;
    /**
     * Set on the scan thread and cleared by refreshList on the main thread, so a new scan starts
     * only after the previous result has been shown.
     */
    private boolean scanning = false;

    @Override
    protected void onInit() {

    }

    /**
     * 初始化对话框
     * @param context
     */
    private void initDialog(Context context)
    {
        // One dialog is reused for every failure; the callback only changes its text before
        // showing it.
        connectDialog = new ConfirmDialog(context, "");
        connectDialog.setListener(new ConfirmDialog.OnConfirmListener() {
            @Override
            public void onConfirm()
            {
                connectDialog.dismiss();
            }
        });
    }
    /**
     * 添加进列表
     * @param list
     * @param result
     */
    private void addSortedResult(List<ScanResult> list, ScanResult result)
    {
        /***
         * 按信号强度找到位置插入，保持列表有序
         * 如果SSID相同直接返回
         * */
        for( ScanResult item : list ) {
            // A network broadcast by several access points appears once per access point; only the
            // first entry seen for an SSID is kept, whatever its signal.
            if (item.SSID.equals(result.SSID)) {
                //check objects using equals() method if they are same then return
                return;
            }
        }
        //object not found so add to list try to keep list are sorted
        if (list.size() == 0) {
            list.add(result);
        }
        else if (result.level >= list.get(0).level) { //add at first
            // A tie with the current strongest entry goes in front of it.
            list.add(0, result);
        }
        else if (result.level <= list.get(list.size()-1).level) { //add as last item
            list.add(result);
        }
        else { //find proper place and insert item
            // The list is ordered strongest first, so the new entry goes before the first
            // weaker-or-equal one. With levels -40, -60, -70, a result at -65 fails both shortcuts
            // and lands at index 2, giving -40, -60, -65, -70.
            for (int i = 0; i < list.size(); i++) {
                if (result.level >= list.get(i).level) {
                    list.add(i, result);
                    break;
                }
            }
        }
    }

    private void initBase()
    {
        gobackButton = (LinearLayout) findViewById(R.id.btn_wifi_goback);
        refreshButton = (LinearLayout) findViewById(R.id.btn_refresh_wifi);
        scanButton = (ImageView) findViewById(R.id.btn_scan_wifi);
        connectButton = (TextView) findViewById(R.id.btn_add_wifi);
        connectCancelButton = (LinearLayout) findViewById(R.id.btn_connect_cancal);
        titleText = (TextView) findViewById(R.id.wifi_title);
        passwordEdit = (EditText) findViewById(R.id.wifi_password);
        recyclerView = (RecyclerView) findViewById(R.id.wifi_list_view);
        connectingLayout = (LinearLayout) findViewById(R.id.wait_wifi_connecting);
        loadingImage = (ImageView) findViewById(R.id.wait_wifi_anim);
        // The loading image's background must be an AnimationDrawable in the layout, or this cast
        // throws.
        loadingAnimation = (AnimationDrawable) loadingImage.getBackground();
        helpButton = (TextView) findViewById(R.id.wifi_help);
    }

    private void setClickListeners()
    {
        gobackButton.setOnClickListener(this);
        refreshButton.setOnClickListener(this);
        scanButton.setOnClickListener(this);
        connectButton.setOnClickListener(this);
        connectCancelButton.setOnClickListener(this);
        helpButton.setOnClickListener(this);
    }

    private void initWifiManager()
    {
        // Taken from the application context so the service is not tied to this activity's
        // lifetime.
        wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        LocationManager locationManager= (LocationManager)getSystemService(Context.LOCATION_SERVICE);
        // Only the GPS provider is checked; its state decides whether the empty-list hint about
        // GPS is shown.
        if(!locationManager.isProviderEnabled(android.location.LocationManager.GPS_PROVIDER)){
            gpsEnabled = false;
        }
        else{
            gpsEnabled = true;
        }
        gpsTipPending = true;
        scanning = false;
        selectedIndex = 0;
        passwordEdit.setSelection(passwordEdit.getText().length());
        // The connector belongs to the application and outlives this screen; registering the
        // secondary listener routes its results to WifiConnectCallback.
        wifiConnector = app.getWifiConnector();
        wifiConnector.setSecondaryListener(new WifiConnectCallback());
        initDialog(this);
    }

    private void initRecycler()
    {
        adapter = new WifiListAdapter();
        adapter.setItemListener(new WifiItemClickListener());
        recyclerView.setLayoutManager(new GridLayoutManager(this, 1));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(adapter);
        recyclerView.addItemDecoration(new DividerItemDecoration(this));
    }

    private void scanWifi() {
        if (!scanning) {
            // getScanResults returns the last completed scan, not the one just requested, so each
            // pass can show results from an earlier tick.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    scanning = true;
                    wifiManager.startScan();
                    List<ScanResult> scanResults = wifiManager.getScanResults();
                    List<ScanResult> wifis = new ArrayList<>();
                    for (int i = 0; i < scanResults.size(); i++){
                        ScanResult result = scanResults.get(i);
                        // Only networks whose names contain one of these two markers are treated
                        // as cameras; QR results get the same test.
                        if (result.SSID.contains("DVR18Y-") || result.SSID.contains("MyDVR-"))
                            addSortedResult(wifis, result);
                    }
                    // The filtered list goes to the main thread through the handler, because views
                    // may only be touched there.
                    Message msg = new Message();
                    msg.what = 1;
                    msg.obj = wifis;
                    handler.sendMessage(msg);
                }
            }).start();
        }
    }
    private void refreshList()
    {
        // On an empty list the previous selection is left as it was; only the title changes.
        if (wifiList.size() == 0)
        {
            titleText.setText(R.string.not_check_dvr_nearly);
            if (!gpsEnabled && gpsTipPending) {
                gpsTipPending = false;
                ToastUtils.showToastById(getApplicationContext(), R.string.try_open_gps, 5000);
            }
        }
        else
        {
            if (selectedSsid != null)
            {
                // Keeps the selected network if it is still present, otherwise falls back to the
                // strongest entry on the last pass. With list A, B, C and selectedSsid D, i
                // reaches 2 without a match, so the selection becomes A and the password is
                // refilled.
                for (int i=0;i<wifiList.size();++i)
                {
                    if (selectedSsid.equals(wifiList.get(i).SSID))
                    {
                        selectedIndex = i;
                        selectedSsid = wifiList.get(selectedIndex).SSID;
                        titleText.setText(selectedSsid);
                        break;
                    }
                    if (i == wifiList.size()-1)
                    {
                        selectedIndex = 0;
                        selectedSsid = wifiList.get(selectedIndex).SSID;
                        titleText.setText(selectedSsid);
                        // The fixed default password is replaced by the stored one only when this
                        // SSID is the one the application last saved.
                        passwordEdit.setText("123456789");
                        if (app.getDvrSsid().equals(selectedSsid))
                        {
                            passwordEdit.setText(app.getDvrPassword());
                        }
                        // Moves the cursor to the end of the filled text.
                        passwordEdit.setSelection(passwordEdit.getText().length());
                    }
                }
            }
            else
            {
                selectedIndex = 0;
                selectedSsid = wifiList.get(selectedIndex).SSID;
                titleText.setText(selectedSsid);
                passwordEdit.setText("123456789");
                if (app.getDvrSsid().equals(selectedSsid))
                {
                    passwordEdit.setText(app.getDvrPassword());
                }
                passwordEdit.setSelection(passwordEdit.getText().length());
            }
        }
        adapter.notifyDataSetChanged();
        // Cleared here rather than on the scan thread, which keeps later timer ticks from starting
        // a scan before this result is displayed.
        scanning = false;
    }
    private void connectWithPassword()
    {
        // Nothing is chosen until a scan has produced at least one network.
        if (selectedSsid == null || wifiList.size() == 0)
        {
            return;
        }
        // WPA2 passphrases need at least eight characters, so shorter input is rejected with a
        // toast before any connect attempt.
        if (passwordEdit.getText().toString().length() < 8)
        {
            ToastUtils.showToastById(context, R.string.password_8_num, 1000);
        }
        else
        {
            hideKeyboard();
            showConnecting();
            // The application is asked to forget its earlier camera network before the connector
            // joins the new one; the outcome arrives later in WifiConnectCallback.
            app.forgetCameraNetwork();
            wifiConnector.connect(selectedSsid, passwordEdit.getText().toString());
        }
    }

    private void hideKeyboard()
    {
        InputMethodManager imm = (InputMethodManager)getSystemService(context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(passwordEdit.getWindowToken(), 0);
    }

    private void showConnecting()
    {
        // Returns quietly if the views were never bound.
        if (loadingAnimation == null || connectingLayout == null)
        {
            return;
        }
        connectingLayout.setVisibility(View.VISIBLE);
        loadingAnimation.start();
    }

    private void hideConnecting()
    {
        if (loadingAnimation == null || connectingLayout == null)
        {
            return;
        }
        loadingAnimation.stop();
        connectingLayout.setVisibility(View.GONE);
    }

    private void stopScanTimer()
    {
        if (scanTimer != null)
        {
            // A cancelled Timer cannot be scheduled again, so startScanTimer creates a new one
            // each time.
            scanTimer.cancel();
            scanTimer = null;
        }
    }

    private void startScanTimer()
    {
        stopScanTimer();
        scanTimer = new Timer();
        // The first run is immediate, then every 5000 ms on the timer's own thread; scanWifi then
        // hands off to a further thread.
        scanTimer.schedule(new TimerTask() {
            @Override
            public void run()
            {
                scanWifi();
            }
        }, 0, 5000);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only results from the QR scanner launched with requestCode are handled.
        if (requestCode == this.requestCode){
            if (data == null){
                return;
            }
            Bundle bundle = data.getExtras();
            if (bundle != null){
                // The scanner reports 1 with the decoded text in result_string, or 2 when decoding
                // failed.
                if (bundle.getInt("result_type") == 1){
                    String resultString = bundle.getString("result_string");
                    Log.i("WifiListActivity", "onActivityResult: " + resultString);
                    if (resultString == null)
                        return;
                    if (!(resultString.contains("DVR18Y-") || resultString.contains("MyDVR-"))){
                        ToastUtils.showToastById(context, R.string.er_wei_ma_not_ssid, 2000);
                    } else {
                        // Requires a non-empty scan list, even though the scanned text rather than
                        // selectedSsid is used as the network name.
                        if (wifiList.size() == 0)
                        {
                            return;
                        }
                        if (passwordEdit.getText().toString().length() < 8)
                        {
                            ToastUtils.showToastById(context, R.string.password_8_num, 1000);
                        }
                        else
                        {
                            hideKeyboard();
                            showConnecting();
                            app.forgetCameraNetwork();
                            // The whole scanned text is passed as the SSID; the password still
                            // comes from the field.
                            wifiConnector.connect(resultString, passwordEdit.getText().toString());
                        }
                    }
                } else if (bundle.getInt("result_type") == 2){
                    ToastUtils.showToastById(context, R.string.er_wei_ma_scan_fail, 2000);
                }
            }
        }
    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.btn_wifi_goback:
                finish();
                break;
            case R.id.btn_refresh_wifi:
                // startScanTimer already stops the old timer and its first tick runs at once, so
                // the scanning flag decides whether that tick or the direct scanWifi call actually
                // scans.
                stopScanTimer();
                startScanTimer();
                scanWifi();
                break;
            case R.id.wifi_help:
                Intent intent = new Intent(context, WifiHelpActivity.class);
                // CLEAR_TOP brings an existing help screen in the back stack to the front instead
                // of stacking a second one.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                break;
            case R.id.btn_scan_wifi:
                startActivityForResult(new Intent(this, CaptureActivity.class), requestCode);
                break;
            case R.id.btn_add_wifi:
                connectWithPassword();
                break;
            case R.id.btn_connect_cancal:
                // Cancelling hides the overlay at once, without waiting for a callback from the
                // connector.
                if (wifiConnector != null)
                {
                    wifiConnector.cancelConnect();
                }
                hideConnecting();
                break;
            default:
                break;
        }
    }


    /**
     * 重载函数
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wifi_list);
        StatusBarUtil.setColor(this, getResources().getColor(R.color.wifi_activity_color));
        // Set before onResume, where BaseActivity sends it to the application; WifiConnectCallback
        // compares against this same string.
        pageName = "wifi_list_activity";
        initBase();
        setClickListeners();

        // Must run after initBase because it reads passwordEdit, and after super.onCreate because
        // it uses app.
        initWifiManager();

        initRecycler();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // New scans stop while the screen is not in front and restart in onResume.
        stopScanTimer();
    }

    @Override
    protected void onResume() {
        super.onResume();
        startScanTimer();
    }

    private class WifiItemClickListener implements ItemClickListener
    {
        @Override
        public void onItemClick(View itemView, int position)
        {
            // Guards against a click on a row whose index is past the current list after a refresh
            // replaced it, or not known (-1) until the list is laid out again.
            if (position >= 0 && position < wifiList.size())
            {
                selectedIndex = position;
                selectedSsid = wifiList.get(selectedIndex).SSID;
                titleText.setText(selectedSsid);
                passwordEdit.setText("123456789");
                if (app.getDvrSsid().equals(selectedSsid))
                {
                    passwordEdit.setText(app.getDvrPassword());
                }
                passwordEdit.setSelection(passwordEdit.getText().length());
                adapter.notifyDataSetChanged();
            }
        }

        @Override
        public void onItemLongClick(View itemView, int position)
        {

        }
    }
    /**
     * Created on the main thread with that thread's looper, so handleMessage runs there; what 1
     * carries a scan list and is the only message handled.
     */
    Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg){
            super.handleMessage(msg);
            switch (msg.what){
                case 1:
                    // The list built on the scan thread becomes the displayed list as it is.
                    wifiList = (List<ScanResult>) msg.obj;
                    refreshList();
                    break;
            }
        }
    };

    private class WifiConnectCallback implements WifiConnector.ConnectListener
    {
        @Override
        public void onResult(int stateCode){
            //连接wifi时的返回点
            if (app.getTopActivityName().equals("wifi_list_activity"))
            {
                hideConnecting();
                // Codes other than 1, 2 and 4 only hide the overlay.
                switch (stateCode)
                {
                    case 1:
                        // On code 1 the SSID is read back from the system connection with the
                        // surrounding quotes removed. It is stored with the typed password in the
                        // application and in preferences before the screen closes.
                        String ssid = wifiManager.getConnectionInfo().getSSID().replace("\"", "");
                        String password = passwordEdit.getText().toString();
                        app.setDvrSsid(ssid);
                        app.setDvrPassword(password);
                        PrefsUtils.saveString(WifiListActivity.this, "wifi_ssid", ssid);
                        PrefsUtils.saveString(WifiListActivity.this, "wifi_password", password);
                        finish();
                        break;
                    case 2:
                        if (connectDialog != null)
                        {
                            connectDialog.setMessage(getString(R.string.connect_fail_check_other_connect));
                            connectDialog.show();
                        }
                        break;
                    case 4:
                        if (connectDialog != null)
                        {
                            connectDialog.setMessage(getString(R.string.connect_wifi_error));
                            connectDialog.show();
                        }
                        break;
                }
            }
        }
    }

    private class WifiListAdapter extends RecyclerView.Adapter
    {
        private ItemClickListener itemListener;

        @Override
        public int getItemCount()
        {
            // Reads the activity's current list, so replacing wifiList and then calling
            // notifyDataSetChanged is enough to redraw.
            return wifiList.size();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createItemView(parent, viewType);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindItem((WifiViewHolder)holder, position);
        }

        public void setItemListener(ItemClickListener listener)
        {
            this.itemListener = listener;
        }
        public void bindItem(final WifiViewHolder holder, int position)
        {
            holder.setName(wifiList.get(position).SSID);
            // Only the row at selectedIndex is checked; other rows are reset explicitly because
            // holders are recycled.
            if (position == selectedIndex) {
                holder.setChecked(true);
            } else {
                holder.setChecked(false);
            }
            if (itemListener != null)
            {
                // Listeners are set again on each bind. The row's position is looked up at click
                // time, because the position passed to bindItem goes stale once the list changes.
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int position = holder.getAdapterPosition();
                        itemListener.onItemClick(holder.itemView, position);
                    }
                });
                holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        int position = holder.getAdapterPosition();
                        itemListener.onItemLongClick(holder.itemView, position);
                        return true;
                    }
                });
            }
        }

        public WifiViewHolder createItemView(ViewGroup parent, int type)
        {
            // attachToRoot false lets the RecyclerView add the row itself, while the parent still
            // supplies the layout params.
            return new WifiViewHolder(LayoutInflater.from(WifiListActivity.this).inflate(R.layout.wifi_list_item, parent, false));
        }
    }
}
