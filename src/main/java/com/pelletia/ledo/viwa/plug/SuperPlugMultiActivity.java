/*
 * Shows three embedded activities (a chart page, a switch page and a notify page) as swipeable
 * pages, with three tab labels and a cursor image that slides under the selected tab. onCreate
 * registers a broadcast receiver and reads the plug ID and data info from the launching intent. It
 * then sets up the tab labels, the cursor and the pager in that order: InitImageView styles the
 * labels that initTextView found, and the page listener reads offset and bmpW when initPagerViewer
 * creates it. Leaving the screen goes through a "save_chart_data" broadcast, and the activity
 * finishes only when "save_chart_data_finish" arrives. The embedded activities run under a
 * LocalActivityManager, which is passed the create, resume and destroy steps of this activity.
 */
package com.pelletia.ledo.viwa.plug;

import android.app.Activity;
import android.app.Dialog;
import android.app.LocalActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.selmemex.nikkeiluxxus.R;
import com.pelletia.ledo.util.Parameter;
import com.pelletia.ledo.util.SysTool;
import com.pelletia.ledo.widget.MyViewPager;
import com.pelletia.viwa.provider.PlugDataInfo;
import com.pelletia.viwa.provider.ViwaManager;

import java.util.ArrayList;
import java.util.List;

public class SuperPlugMultiActivity extends Activity implements OnClickListener {
    /**
     * Set to this activity in onCreate before initPagerViewer uses it to build the page intents.
     */
    private Context context = null;
    private LocalActivityManager manager = null;
    private MyViewPager pager = null;
    private ImageView cursor;
    /**
     * Width in pixels of the roller bitmap, set in InitImageView and used to place the cursor.
     */
    private int bmpW;
    private IntentFilter filter;
    private MyReceiver receiver;
    private PlugDataInfo plugDataInfo;
    /**
     * Loading dialog shown by the receiver for "load_chart_data"; onDestroy dismisses it.
     */
    private Dialog mDialog;
    /**
     * These tags double as pager indexes, so they must match the order in which initPagerViewer
     * adds the pages: chart 0, switch 1, notify 2.
     */
    private final int CHART_TAG = 0, SWITCH_TAG = 1, NOTIFY_TAG = 2;

    /**
     * Left inset of the cursor under the first tab, computed in InitImageView.
     */
    private int offset = 0;
    /**
     * Index of the page last selected; onPageSelected uses it to pick where the cursor animation
     * starts.
     */
    private int currIndex = 0;

    private String plugID = "";
    private TextView title, chartTxt, switchTxt, notifyTxt;

    /**
     * Text color of the selected tab label; unselected labels are black.
     */
    private final String TEXT_COLOR = "#ffa500";
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.super_plug_multi_view);
        filter = new IntentFilter();
        filter.addAction("save_chart_data_finish");
        filter.addAction("load_chart_data");
        filter.addAction("load_chart_data_finish");
        receiver = new MyReceiver();
        // The receiver is registered first and unregistered in onDestroy, so each registration has
        // a matching unregistration.
        registerReceiver(receiver, filter);
        
        ImageButton btn_return = (ImageButton) findViewById(R.id.super_plug_multi_return);
        btn_return.setOnClickListener(this);
        
        context = SuperPlugMultiActivity.this;
        // The true argument puts the manager in single mode. dispatchCreate must run before any
        // page activity is started in initPagerViewer.
        manager = new LocalActivityManager(this, true);
        manager.dispatchCreate(savedInstanceState);
        
        // The launching intent must carry extras with "viwaid" and the plug data info, or
        // getExtras() returns null and onCreate throws.
        plugID = getIntent().getExtras().getString("viwaid");
        plugDataInfo = (PlugDataInfo) getIntent().getExtras().getSerializable(Parameter.LAMP_DATA_INFO);
        
        ImageButton rename = (ImageButton) findViewById(R.id.super_plug_multi_rename);
        rename.setOnClickListener(this);

        title = (TextView) findViewById(R.id.super_plug_multi_title);
        title.setText(ViwaManager.getViwaNameWithID(this, plugID));
        
        // Order matters: InitImageView sets backgrounds on the labels found by initTextView, and
        // the page listener built in initPagerViewer copies offset and bmpW when it is created.
        initTextView();
        InitImageView();
        initPagerViewer();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Only the back key is intercepted here; every other key takes the normal dispatch path.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            Log.d("qjp", "----superplugmulti---------xx1-----dispatchKeyEvent keyCode:" + event.getKeyCode());
            // If soft input mode is still unspecified, the first back event only switches it to
            // hidden and is consumed. Later back events ask the chart page to save, and its
            // "save_chart_data_finish" closes this screen. This branch sees both the down and the
            // up event of one press.
            if (getWindow().getAttributes().softInputMode == WindowManager.LayoutParams.SOFT_INPUT_STATE_UNSPECIFIED) {
                Log.d("qjp", "-------keyboad isActive do nothing");
                getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
                return true;
            } else {
                sendBroadcast(new Intent("save_chart_data"));
                return true;
            }
        }
        return super.dispatchKeyEvent(event);
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        // Resumes the embedded page activities along with this one.
        manager.dispatchResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Passes whether this activity is finishing, so the manager can destroy the embedded
        // activities along with it.
        manager.dispatchDestroy(isFinishing());
        Log.d("qjp", "---------------multi activity destroy!");
        // Dismissing the dialog here keeps it from outliving its window.
        if (mDialog != null) {
            mDialog.dismiss();
            mDialog = null;
        }
        if (receiver != null) {
            unregisterReceiver(receiver);
            receiver = null;
        }
    }
    
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.super_plug_multi_return:
                Log.d("qjp", "-------super_plug_multi_return");
                // Return does not finish directly; the activity closes once the
                // "save_chart_data_finish" broadcast comes back.
                sendBroadcast(new Intent("save_chart_data"));
                break;
            case R.id.super_plug_multi_rename:
                    // Passes the current gateway ID, the plug ID and the title view to the shared
                    // rename dialog.
                    SysTool.showRenameDialog(this, SysTool.getCurrentGatewayID(this), plugID, title);
                break;
            default:
                break;
        }
    }
    
    private void initTextView() {
        chartTxt = (TextView) findViewById(R.id.text1);
        switchTxt = (TextView) findViewById(R.id.text2);
        notifyTxt = (TextView) findViewById(R.id.text3);

        chartTxt.setOnClickListener(new MyOnClickListener(CHART_TAG));
        // The chart label starts highlighted to match the pager, which opens on CHART_TAG.
        chartTxt.setTextColor(Color.parseColor(TEXT_COLOR));
        switchTxt.setOnClickListener(new MyOnClickListener(SWITCH_TAG));
        notifyTxt.setOnClickListener(new MyOnClickListener(NOTIFY_TAG));
    }

    /**
     * Starts the three page activities under the local manager and uses their window decor views
     * as the pager's pages.
     */
    private void initPagerViewer() {
        pager = (MyViewPager) findViewById(R.id.viewpage);
        ArrayList<View> list = new ArrayList<View>();
        
        Intent intent0 = new Intent(context, PlugChartActivity.class);
        Bundle bundle0 = new Bundle();
        bundle0.putString(Parameter.DRAG_MODEL, "light model");
        bundle0.putString("viwaid", plugID);
        bundle0.putSerializable(Parameter.LAMP_DATA_INFO, plugDataInfo);
        intent0.putExtras(bundle0);
        // The ID string keys the embedded activity in the manager, so each page uses a distinct
        // ID.
        list.add(getView("PlugChartActivity", intent0));
        
        Intent intent1 = new Intent(context, PlugActivity.class);
        // A one-element list holding this plug's ID, shared by the switch and notify pages.
        ArrayList<String> viwaList = new ArrayList<String>();
        viwaList.add(plugID);
        Bundle bundle1 = new Bundle();
        bundle1.putString(Parameter.DRAG_MODEL, "light model");
        bundle1.putStringArrayList("viwaid_list", viwaList);
        bundle1.putSerializable(Parameter.LAMP_DATA_INFO, plugDataInfo);
        // Only the switch page is flagged as a super plug.
        bundle1.putBoolean(Parameter.IS_SUPER_PLUG, true);
        intent1.putExtras(bundle1);
        list.add(getView("PlugActivity", intent1));

        Intent intent2 = new Intent(context, PlugNotifyActivity.class);
        Bundle bundle2 = new Bundle();
        bundle2.putString(Parameter.DRAG_MODEL, "light model");
        bundle2.putStringArrayList("viwaid_list", viwaList);
        bundle2.putSerializable(Parameter.LAMP_DATA_INFO, plugDataInfo);
        intent2.putExtras(bundle2);
        list.add(getView("PlugNotifyActivity", intent2));
        
        pager.setAdapter(new MyPagerAdapter(list));
        // The pager opens on the chart page. The cursor and label styling for it were set by
        // InitImageView and initTextView, not by the listener, because the listener is attached
        // after this call.
        pager.setCurrentItem(CHART_TAG);
        // Creating the listener here fixes its one and two positions from the current offset and
        // bmpW.
        pager.setOnPageChangeListener(new MyOnPageChangeListener());
    }

    /** Adapter that shows the embedded activity views in the viewpager */
    public class MyPagerAdapter extends PagerAdapter {
        /**
         * Holds every page view for the adapter's lifetime; pages removed from the pager stay here
         * and are added again later.
         */
        List<View> list = new ArrayList<View>();

        public MyPagerAdapter(ArrayList<View> list) {
            this.list = list;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            ViewPager pViewPager = ((ViewPager) container);
            pViewPager.removeView(list.get(position));
        }

        @Override
        public int getCount() {
            return list.size();
        }

        @Override
        public boolean isViewFromObject(View arg0, Object arg1) {
            // Each page's key object is its own view, as returned by instantiateItem.
            return arg0 == arg1;
        }

        @Override
        public Object instantiateItem(View container, int position) {
            ViewPager pViewPager = ((ViewPager) container);
            // Adds the stored view rather than building a new one, so page state lives in the
            // embedded activity's views.
            pViewPager.addView(list.get(position));
            return list.get(position);
        }

        @Override
        public void restoreState(Parcelable arg0, ClassLoader arg1) {
        }

        @Override
        public Parcelable saveState() {
            // Returns null, so the adapter has no state of its own to save or restore.
            return null;
        }

        @Override
        public void startUpdate(View arg0) {
        }
    }

    public class MyOnPageChangeListener implements OnPageChangeListener {
        // cursor x positions of the second and third tab
        int one = offset * 2 + bmpW;
        int two = one * 2;

        @Override
        public void onPageSelected(int arg0) {
            // The cursor animation is chosen from the new page and the previous currIndex. All
            // moves are horizontal, since both y values are 0.
            Animation animation = null;
            switch (arg0) {
                case CHART_TAG:
                    if (currIndex == SWITCH_TAG) {
                        animation = new TranslateAnimation(one, 0, 0, 0);
                    } else if (currIndex == NOTIFY_TAG) {
                        animation = new TranslateAnimation(two, 0, 0, 0);
                    }
                    chartTxt.setBackgroundResource(R.drawable.super_tab_select);
                    switchTxt.setBackgroundResource(R.drawable.super_tab_uselect);
                    notifyTxt.setBackgroundResource(R.drawable.super_tab_uselect);
                    chartTxt.setTextColor(Color.parseColor(TEXT_COLOR));
                    switchTxt.setTextColor(Color.BLACK);
                    notifyTxt.setTextColor(Color.BLACK);
                    break;
                case SWITCH_TAG:
                    // Leaving for the switch or notify page hides the soft keyboard, but only
                    // while the window's soft input mode is still unspecified.
                    if (getWindow().getAttributes().softInputMode == WindowManager.LayoutParams.SOFT_INPUT_STATE_UNSPECIFIED) {
                        InputMethodManager inputManager =
                                (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                        if (inputManager != null && getCurrentFocus() != null) {
                            inputManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
                        }
                    }
                    if (currIndex == CHART_TAG) {
                        animation = new TranslateAnimation(offset, one, 0, 0);
                    } else if (currIndex == NOTIFY_TAG) {
                        animation = new TranslateAnimation(two, one, 0, 0);
                    }
                    chartTxt.setBackgroundResource(R.drawable.super_tab_uselect);
                    switchTxt.setBackgroundResource(R.drawable.super_tab_select);
                    notifyTxt.setBackgroundResource(R.drawable.super_tab_uselect);
                    chartTxt.setTextColor(Color.BLACK);
                    switchTxt.setTextColor(Color.parseColor(TEXT_COLOR));
                    notifyTxt.setTextColor(Color.BLACK);
                    break;
                case NOTIFY_TAG:
                    if (getWindow().getAttributes().softInputMode == WindowManager.LayoutParams.SOFT_INPUT_STATE_UNSPECIFIED) {
                        InputMethodManager inputManager =
                                (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                        if (inputManager != null && getCurrentFocus() != null) {
                            inputManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
                        }
                    }
                    if (currIndex == CHART_TAG) {
                        animation = new TranslateAnimation(offset, two, 0, 0);
                    } else if (currIndex == SWITCH_TAG) {
                        animation = new TranslateAnimation(one, two, 0, 0);
                    }
                    chartTxt.setBackgroundResource(R.drawable.super_tab_uselect);
                    switchTxt.setBackgroundResource(R.drawable.super_tab_uselect);
                    notifyTxt.setBackgroundResource(R.drawable.super_tab_select);
                    chartTxt.setTextColor(Color.BLACK);
                    switchTxt.setTextColor(Color.BLACK);
                    notifyTxt.setTextColor(Color.parseColor(TEXT_COLOR));
                    break;
            }
            // Updated before the animation starts, so the next selection animates from this page.
            currIndex = arg0;
            // setFillAfter keeps the cursor at its end position once the 300 ms slide finishes.
            animation.setFillAfter(true);
            animation.setDuration(300);
            cursor.startAnimation(animation);
        }

        @Override
        public void onPageScrollStateChanged(int arg0) {
        }

        @Override
        public void onPageScrolled(int arg0, float arg1, int arg2) {
        }
    }

    private void InitImageView() {
        cursor = (ImageView) findViewById(R.id.cursor);
        // The roller bitmap is decoded only to read its width.
        bmpW = BitmapFactory.decodeResource(getResources(), R.drawable.roller)
                .getWidth();
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        int screenW = dm.widthPixels;
        // center the cursor under the first of three tabs
        offset = (screenW / 3 - bmpW) / 2;
        Matrix matrix = new Matrix();
        // The image matrix shifts where the cursor image is drawn inside its view by offset.
        matrix.postTranslate(offset, 0);
        cursor.setImageMatrix(matrix);
        chartTxt.setBackgroundResource(R.drawable.super_tab_select);
        switchTxt.setBackgroundResource(R.drawable.super_tab_uselect);
        notifyTxt.setBackgroundResource(R.drawable.super_tab_uselect);
    }

    /** Switches the pager to the page of the clicked tab */
    public class MyOnClickListener implements OnClickListener {
        private int index = 0;

        public MyOnClickListener(int i) {
            // index is the pager page this label selects, one of the three tags.
            index = i;
        }

        @Override
        public void onClick(View v) {
            pager.setCurrentItem(index);
        }
    }
    
    class MyReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The filter admits only the three actions tested below, so every broadcast received
            // matches one branch.
            if (intent.getAction().equals("save_chart_data_finish")) {
                Log.d("qjp", "---------------SAVE_CHART_DATA_FINISH");
                if (mDialog != null) {
                    mDialog.dismiss();
                }
                // Finishing after the save completes lets onDestroy unregister this receiver and
                // clean up the embedded activities.
                finish();
            } else if (intent.getAction().equals("load_chart_data")) {
                Log.d("qjp", "---------------LOAD_CHART_DATA");
                if (mDialog != null) {
                    mDialog.dismiss();
                }
                // Any earlier dialog is dismissed first, so only one loading dialog is shown at a
                // time; this one stays in mDialog until dismissed.
                mDialog = SysTool.CreateDialog(SuperPlugMultiActivity.this, getString(R.string.loading_data));
                mDialog.show();
            } else if (intent.getAction().equals("load_chart_data_finish")) {
                Log.d("qjp", "---------------LOAD_CHART_DATA_FINISH");
                if (mDialog != null) {
                    mDialog.dismiss();
                }
            }
        }
    }

    private View getView(String id, Intent intent) {
        // Starts or reuses the embedded activity under the given ID and returns its window's decor
        // view, which becomes a pager page.
        return manager.startActivity(id, intent).getDecorView();
    }
}
