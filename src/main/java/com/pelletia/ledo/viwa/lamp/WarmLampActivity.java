/*
 * Shows a control screen for one or more lamps given in the "viwaid_list" extra, with a brightness
 * bar, a flicker bar, a warm color picker and an on/off button. Brightness and flicker are kept as
 * two-character hex strings and color as a six-character one. Each user action writes the new
 * value into the SendQueue's first buffer (brightness or color) or second buffer (flicker) and
 * starts a LooperThread. Only one such thread sends at a time: it drains both buffers through
 * ViwaHandle and posts each result code to the UI handler, which shows a toast or the key dialog.
 * On back, the current state is saved through LampGroupManager in group mode or ViwaManager in
 * light mode, and is otherwise handed back to the caller as the activity result.
 */
package com.pelletia.ledo.viwa.lamp;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.selmemex.nikkeiluxxus.R;
import com.pelletia.ledo.CustomInterface;
import com.pelletia.ledo.setting.ExpandTabView;
import com.pelletia.ledo.timetask.TimeTaskListActivity;
import com.pelletia.ledo.util.Parameter;
import com.pelletia.ledo.util.SendQueue;
import com.pelletia.ledo.util.SysTool;
import com.pelletia.ledo.util.UserEvent;
import com.pelletia.ledo.widget.CustomToast;
import com.pelletia.ledo.widget.WarmPickerView;
import com.pelletia.viwa.ViwaHandle;
import com.pelletia.viwa.ViwaLib;
import com.pelletia.viwa.provider.LampDataInfo;
import com.pelletia.viwa.provider.LampGroupManager;
import com.pelletia.viwa.provider.ViwaManager;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

/**
 * Acts as the listener for both seek bars, the buttons and the picker, so each callback below
 * dispatches on the view id.
 */
public class WarmLampActivity extends Activity implements SeekBar.OnSeekBarChangeListener, View.OnClickListener,
        WarmPickerView.OnColorPositionChangeListener {
    private WarmPickerView mPicker;
    /**
     * Current brightness as two hex digits, in the form sent to the lamp; it equals
     * Parameter.LAMP_OFF while the lamp is switched off.
     */
    private String mSeekBarValue = Parameter.LAMP_ON;
    /**
     * Last flicker level as two hex digits. The on/off button leaves it unchanged when switching
     * off, so the level comes back on switch-on, and saveViwaConfig stores it.
     */
    private String recordFlicker = Parameter.LAMP_OFF;// 修改的判断依据
    /**
     * Last brightness the user chose, kept through an off switch so that switching on restores it;
     * if it equals LAMP_OFF, LAMP_ON is used instead.
     */
    private String recordBright = Parameter.LAMP_ON;
    private ImageButton lampSwitchBtn;
    private ImageButton timerBtn;
    private ImageView brightIcon;
    private ImageView flickerIcon;
    private TextView dragtitle;
    private SeekBar flickerBar;
    private SeekBar mSeekBar;
    private ExpandTabView nameBtn;
    private String mGateWayID;
    private ArrayList<String> mViwaList = null;
    private String model;
    private SendQueue sendMsg;
    /**
     * Static hook that onPause reports to with the first id, brightness and color, so any instance
     * of this activity calls whatever is set here.
     */
    public static CustomInterface.ICallBack callBack = null;
    private LampDataInfo lampInfoConfig = null;
    private String groupName;
    /**
     * Stays -1 unless the model is "group model"; it is passed on to the name button and to
     * LampGroupManager.
     */
    private int groupID = -1;
    private boolean isMaster;
    /**
     * Set while one LooperThread is draining the send buffers; it is read and written only inside
     * blocks synchronized on this activity.
     */
    private boolean lockThread;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.warm_light_view);
        sendMsg = new SendQueue();

        dragtitle = (TextView) findViewById(R.id.warm_title);

        mGateWayID = SysTool.getCurrentGatewayID(this);
        ((ImageButton) findViewById(R.id.warm_return_btn)).setOnClickListener(this);
        timerBtn = (ImageButton) findViewById(R.id.warm_view_timer_button);
        timerBtn.setOnClickListener(this);
        // The intent must carry "viwaid_list" with at least one id and a DRAG_MODEL string,
        // because both are dereferenced below without a null check.
        mViwaList = getIntent().getStringArrayListExtra("viwaid_list");
        Bundle bundle = getIntent().getExtras();
        model = bundle.getString(Parameter.DRAG_MODEL);
        isMaster = bundle.getBoolean(Parameter.IS_MASTER);
        nameBtn = (ExpandTabView) findViewById(R.id.warm_rename_btn);
        if (model.equals("group model")) {
            groupID = bundle.getInt(Parameter.GROUP_ID);
            groupName = bundle.getString(Parameter.GROUP_NAME);
            dragtitle.setText(groupName);
        } else {
            // Scene mode hides the timer and rename controls and leaves only the lamp controls.
            if (model.equals("scene model")) {
                timerBtn.setVisibility(View.GONE);
                nameBtn.setVisibility(View.GONE);
            }
            dragtitle.setText(ViwaManager.getViwaNameWithID(this, mViwaList.get(0)));
        }

        // The first two characters of the first id are read as a decimal number and passed as the
        // type argument; a non-digit prefix makes parseInt throw and stops onCreate.
        nameBtn.setCtlModeAndDevType(groupID, model,
                Integer.parseInt(mViwaList.get(0).substring(0, 2)), mGateWayID, mViwaList, isMaster);
        nameBtn.setOnButtonClickListener(new ExpandTabView.OnButtonClickListener() {

            @Override
            public void onClick(int selectPosition) {
                // Hands over brightness and color joined into one eight-character string, for
                // example "80" and "ffffff" giving "80ffffff".
                nameBtn.setContentValue(model, mGateWayID, mViwaList, mSeekBarValue
                        + mPicker.getCurrentColor(), dragtitle);
            }
        });
        mPicker = (WarmPickerView) findViewById(R.id.picker_view);
        mPicker.setColorPostionChangeListener(this);

        lampSwitchBtn = (ImageButton) findViewById(R.id.warm_view_lamp_button);
        lampSwitchBtn.setOnClickListener(this);

        mSeekBar = (SeekBar) findViewById(R.id.warm_lamp_bright_seekbar);
        mSeekBar.setOnSeekBarChangeListener(this);

        flickerBar = (SeekBar) findViewById(R.id.warm_lamp_flicker_seekbar);
        flickerBar.setOnSeekBarChangeListener(this);

        brightIcon = (ImageView) findViewById(R.id.warm_lamp_bright_icon);
        flickerIcon = (ImageView) findViewById(R.id.warm_lamp_flicker_icon);

        // The saved lamp state is optional and initUI falls back to defaults when it is absent, so
        // initUI must run after all views are bound.
        lampInfoConfig = (LampDataInfo) bundle.getSerializable(Parameter.LAMP_DATA_INFO);
        initUI();
    }

    private void initUI() {
        if (lampInfoConfig != null) {
            recordFlicker = lampInfoConfig.getLampFlicker();
            mSeekBarValue = lampInfoConfig.getLampBright();
            // 亮度
            mSeekBar.setProgress(Integer.valueOf(mSeekBarValue, 16));
            recordBright = mSeekBarValue;
            if (mSeekBarValue.equals(Parameter.LAMP_OFF)) {
                brightIcon.setBackgroundResource(R.drawable.sun_off);
            } else {
                brightIcon.setBackgroundResource(R.drawable.sun_on);
            }
            mPicker.initColorPickerView(lampInfoConfig.getLampColor());
            mPicker.setPoitViewPosition(lampInfoConfig.getLampX() + 0.0f, lampInfoConfig
                    .getLampY() + 0.0f);
        } else {
            // With no saved state, the bar shows recordBright, which starts as LAMP_ON, and the
            // picker starts at mInitialColor at position 0,0.
            mSeekBar.setProgress(Integer.valueOf(recordBright, 16));
            brightIcon.setBackgroundResource(R.drawable.sun_on);
            mPicker.initColorPickerView(mInitialColor);
            mPicker.setPoitViewPosition(0.0f, 0.0f);
        }
        if (recordFlicker.equals(Parameter.LAMP_OFF)) {
            flickerIcon.setBackgroundResource(R.drawable.thunder_off);
        } else {
            flickerIcon.setBackgroundResource(R.drawable.thunder_on);
        }
        // Flicker comes from the saved state or from the LAMP_OFF default, and is applied after
        // both branches.
        flickerBar.setProgress(Integer.valueOf(recordFlicker, 16));
    }

    /**
     * Field initializers run when the activity is constructed, before onCreate, so initUI sees
     * this value even though it is declared later.
     */
    private String mInitialColor = "ffffff";

    // 转的时候填写颜色值
    @Override
    public void onColorPositionChanged(int state, String contractColor, String OriginColor, float x, float y) {
        // The picker's contract color is a six-character RGB string, and the sender's length
        // switch pairs it with the current brightness.
        sendMsg.first_buffer = contractColor;
        // Only state 1 records an analytics event, split by LAN or remote network mode; every
        // change still queues a send.
        if (1 == state) {
            if (!UserEvent.EVENT_DEBUG_MODE) {
                if (ViwaLib.ViwaGetNetMode() == Parameter.IntraNetModel) {
                    MobclickAgent.onEvent(this, "warmlamp_lan_color_control");
                } else {
                    MobclickAgent.onEvent(this, "warmlamp_wlan_color_control");
                }
            }
        }
        new LooperThread().start();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.warm_return_btn:
                // Sending a synthetic back key runs dispatchKeyEvent, which saves the current
                // state before finish; in scene mode, saveViwaConfig itself already sets the
                // result and finishes.
                KeyEvent keyEvent = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
                dispatchKeyEvent(keyEvent);
                finish();
                break;
            case R.id.warm_view_timer_button:
                Intent mintent = new Intent();
                mintent.putExtra(Parameter.TIME_TASK_MODE, model);
                mintent.putExtra("GATEWAY_ID", mGateWayID);
                mintent.putStringArrayListExtra("VIWA_LIST", mViwaList);
                // The timer screen gets the remembered flicker level, plus the group name in group
                // mode.
                mintent.putExtra("FLICKER", recordFlicker);
                if (model.equals("group model")) {
                    mintent.putExtra(Parameter.GROUP_NAME, groupName);
                }
                mintent.setClass(this, TimeTaskListActivity.class);
                startActivity(mintent);
                break;
            case R.id.warm_view_lamp_button:
                // The lamp counts as off only when brightness equals LAMP_OFF; in that case the
                // button switches it on, and otherwise off.
                if (mSeekBarValue.equals(Parameter.LAMP_OFF)) {
                    if (recordBright.equals(Parameter.LAMP_OFF)) {
                        recordBright = Parameter.LAMP_ON;
                        mSeekBarValue = Parameter.LAMP_ON;// 开灯时亮度缺省值
                    } else {
                        mSeekBarValue = recordBright; // 回到开灯前的亮度级别
                    }
                    // Switching on re-sends a remembered flicker level through the second buffer,
                    // in addition to the brightness queued below.
                    if (!recordFlicker.equals(Parameter.LAMP_OFF)) {
                        flickerIcon.setBackgroundResource(R.drawable.thunder_on);
                        flickerBar.setProgress(Integer.parseInt(recordFlicker, 16));
                        sendMsg.second_buffer = recordFlicker;
                    }
                    mSeekBar.setProgress(Integer.valueOf(mSeekBarValue, 16));
                } else {
                    // Switching off resets the flicker bar and icon but keeps recordFlicker and
                    // recordBright, so the next switch-on restores both.
                    mSeekBarValue = Parameter.LAMP_OFF;
                    flickerIcon.setBackgroundResource(R.drawable.thunder_off);// 关闭闪烁
                    flickerBar.setProgress(Integer.parseInt(Parameter.LAMP_OFF, 16));
                    mSeekBar.setProgress(Integer.valueOf(mSeekBarValue, 16));
                }
                if (mSeekBarValue.equals(Parameter.LAMP_OFF)) {
                    brightIcon.setBackgroundResource(R.drawable.sun_off);
                } else {
                    brightIcon.setBackgroundResource(R.drawable.sun_on);
                }
                // Either way, the new brightness goes out through the first buffer; with flicker
                // on, the sender follows it with a flicker command unless the brightness is
                // LAMP_OFF.
                sendMsg.first_buffer = mSeekBarValue;
                new LooperThread().start();
                break;
            default:
                break;
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Saving runs for each back key event that reaches the activity, whether it comes from the
        // hardware key or from the return button.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            saveViwaConfig();
        }
        return super.dispatchKeyEvent(event);
    }

    private void saveViwaConfig() {
        // Builds the record from what the screen shows now: the picker point and color, the
        // current brightness, and the remembered flicker level even when the lamp is off.
        LampDataInfo info = new LampDataInfo();
        info.setViwaid(mViwaList.get(0));
        info.setImagePath("");
        info.setLampX(mPicker.getLocationPoint().x);
        info.setLampY(mPicker.getLocationPoint().y);
        info.setLampColor(mPicker.getCurrentColor());
        info.setLampBright(mSeekBarValue);
        info.setLampFlicker(recordFlicker);
        // Group mode updates the group record by groupID, and light mode updates the single lamp
        // under its current name; any other model returns the record to the caller with RESULT_OK
        // and closes.
        if (model.equals("group model")) {
            LampGroupManager.updataLampGroup(this, groupID, info, 27);
        } else if (model.equals("light model")) {
            ViwaManager.updateViwaNameOrAdd(this, mGateWayID, mViwaList.get(0),
                    ViwaManager.getViwaNameWithID(this, mViwaList.get(0)), info,
                    27);
        } else {
            Intent intent = new Intent();
            Bundle bundle = new Bundle();
            bundle.putSerializable(Parameter.LAMP_DATA_INFO, info);
            intent.putExtras(bundle);
            setResult(Activity.RESULT_OK, intent);
            this.finish();
        }

    }

    /**
     * Created with the no-argument constructor during activity construction, so it is bound to the
     * main thread's looper; LooperThread posts result codes here so toasts and dialogs run on that
     * thread.
     */
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {

            // Codes 1, 2 and 4 show a toast, and 3 opens the key dialog unless
            // SysTool.showPwdDialog is already set; any other code does nothing.
            switch (msg.what) {
                case 1:
                    CustomToast.showToast(WarmLampActivity.this, R.string.set_scene_busy, 3000);
                    break;
                case 2:
                    CustomToast.showToast(WarmLampActivity.this, R.string.set_scene_error, 3000);
                    break;
                case 3:
                    if (!SysTool.showPwdDialog) {
                        SysTool.showSetKeyDialog(WarmLampActivity.this, mGateWayID, false, false,
                                false, false);
                    }
                    break;
                case 4:
                    CustomToast.showToast(WarmLampActivity.this, R.string.net_exception, 3000);
                    break;

            }
            super.handleMessage(msg);
        }
    };

    /**
     * Sends the queued lamp commands off the UI thread with pauses between calls; it is started
     * after every queued change and relies on lockThread to keep a single sender.
     */
    class LooperThread extends Thread {
        @Override
        public void run() {

            // Only one sender drains the queue at a time. A later start returns at once, and the
            // running loop still picks up the new value because it re-checks both buffers on every
            // pass and once more after it releases the lock.
            synchronized (WarmLampActivity.this) {
                if (!lockThread) {
                    lockThread = true;
                } else {
                    return;
                }
            }

            String ColorBuffer = "";
            String BrightBuffer = "";
            int result;
            int bufData;
            boolean setStatus;// true--设置灯状态, false--设置闪烁
            // The first buffer is served before the second, so a pending brightness or color
            // change goes out before a pending flicker change.
            while (sendMsg.first_buffer != null || sendMsg.second_buffer != null) {

                if (sendMsg.first_buffer != null) {
                    // The buffer's length tells brightness from color: two characters mean
                    // brightness, paired with the picker's current color, and six mean color,
                    // paired with the current brightness. Any other length keeps the values from
                    // the previous pass, which are empty strings on the first pass.
                    switch (sendMsg.first_buffer.length()) {
                        case 2:// 亮度pwm值
                            ColorBuffer = mPicker.getCurrentColor();
                            BrightBuffer = sendMsg.first_buffer;
                            break;
                        case 6:// Rgb颜色值
                            ColorBuffer = sendMsg.first_buffer;
                            BrightBuffer = mSeekBarValue;
                            break;
                        default:
                            break;
                    }
                    // Clearing the buffer before the network call lets a value written during that
                    // call be picked up on the next pass.
                    sendMsg.first_buffer = null;

                    result = ViwaHandle.SetLampState(mGateWayID, mViwaList, ColorBuffer,
                            BrightBuffer);
                    setStatus = true;// 设置灯状态
                    try {
                        Thread.sleep(300);
                    } catch (InterruptedException e1) {
                        e1.printStackTrace();
                    }
                    // Flicker is sent again after every state change while flicker is on and the
                    // lamp is not off, with a 300 ms gap after the state call.
                    if (!recordFlicker.equals(Parameter.LAMP_OFF)
                            && !BrightBuffer.equals(Parameter.LAMP_OFF)) {
                        setStatus = false;// 设置闪烁
                        result = ViwaHandle.ViwaSetFlickerVstate(mGateWayID, mViwaList, Integer
                                .valueOf(recordFlicker, 16), mSeekBarValue
                                + mPicker.getCurrentColor());
                    }

                } else {
                    // The flicker level is parsed from hex, so "0a" gives 10.
                    bufData = Integer.valueOf(sendMsg.second_buffer, 16);
                    sendMsg.second_buffer = null;
                    // A level of zero turns flicker off by sending brightness "00" and then, 100
                    // ms later, the current brightness again. A nonzero level goes to
                    // ViwaSetFlickerVstate with brightness and color joined, for example 10 with
                    // "80ffffff".
                    if (0 == bufData) {
                        ViwaHandle.SetLampState(mGateWayID, mViwaList, mPicker.getCurrentColor(),
                                "00");
                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        result = ViwaHandle.SetLampState(mGateWayID, mViwaList, mPicker
                                .getCurrentColor(), mSeekBarValue);
                        setStatus = true;// 设置灯状态
                    } else {
                        result = ViwaHandle.ViwaSetFlickerVstate(mGateWayID, mViwaList, bufData,
                                mSeekBarValue + mPicker.getCurrentColor());
                        setStatus = false;// 设置闪烁
                    }

                }

                // Result 3 first retries with the key stored for the default gateway. The dialog
                // and the event are raised only when that setKeyForGateway call returns nonzero.
                // Otherwise the command is sent once more with the current values.
                if (result == 3) {
                    long mKey = SysTool.getKeyFromDefaultGateway(WarmLampActivity.this, mGateWayID);
                    if (SysTool.setKeyForGateway(WarmLampActivity.this, mGateWayID, String.valueOf(mKey)) != 0) {
                        if (!UserEvent.EVENT_DEBUG_MODE) {
                            // setStatus records which call produced the 3, so the event name and
                            // the resend below match that call; a stored key of 0 picks the NOPWD
                            // event names.
                            if (setStatus) {
                                if (0 == mKey) {
                                    MobclickAgent.onEvent(WarmLampActivity.this, "PWDDEBUG_SetLampState_NOPWD"); // 设置灯状态无PWD
                                } else {
                                    MobclickAgent.onEvent(WarmLampActivity.this, "PWDDEBUG_SetLampState_HASPWD"); // 设置灯状态有PWD
                                }
                            } else {
                                if (0 == mKey) {
                                    MobclickAgent.onEvent(WarmLampActivity.this, "PWDDEBUG_SetFlickerVstate_NOPWD"); // 闪烁无PWD
                                } else {
                                    MobclickAgent.onEvent(WarmLampActivity.this, "PWDDEBUG_SetFlickerVstate_HASPWD"); // 闪烁有PWD
                                }
                            }
                        }
                        handler.sendEmptyMessage(3);
                    } else if (setStatus) {
                        // The resend's code goes straight to the handler, so a second 3 opens the
                        // key dialog without another key retry.
                        handler.sendEmptyMessage(ViwaHandle.SetLampState(mGateWayID, mViwaList,
                                mPicker.getCurrentColor(), mSeekBarValue));
                    } else {
                        handler.sendEmptyMessage(ViwaHandle.ViwaSetFlickerVstate(mGateWayID,
                                mViwaList, Integer.valueOf(recordFlicker, 16), mSeekBarValue
                                + mPicker.getCurrentColor()));
                    }
                } else {
                    // Every other result is passed on unchanged for the handler to report.
                    handler.sendEmptyMessage(result);
                }
                try {
                    // The 300 ms pause between passes paces commands, and because each buffer
                    // holds only its newest value, a fast drag sends only the value present at
                    // each pass.
                    Thread.sleep(300);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            synchronized (WarmLampActivity.this) {
                lockThread = false;
            }
            if (sendMsg.first_buffer != null || sendMsg.second_buffer != null) {
                new LooperThread().start();
            }
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Only drags by the user send live updates, and only in LAN mode; in the other network
        // mode the value goes out once, from onStopTrackingTouch.
        if (fromUser) {
            switch (seekBar.getId()) {
                case R.id.warm_lamp_bright_seekbar:
                    // Progress becomes two lowercase hex digits, for example 5 becomes "05" and
                    // 255 becomes "ff". Values up to 255 keep the two-character length that the
                    // sender uses to recognise brightness.
                    mSeekBarValue = String.format("%02x", progress);
                    if (progress == 0) {
                        // 开关icon视觉反馈
                        brightIcon.setBackgroundResource(R.drawable.sun_off);
                    } else {
                        brightIcon.setBackgroundResource(R.drawable.sun_on);
                    }
                    // Every drag is remembered here, so switching off and on again returns to the
                    // last dragged level.
                    recordBright = mSeekBarValue;
                    if (Parameter.IntraNetModel == ViwaLib.ViwaGetNetMode()) {
                        sendMsg.first_buffer = mSeekBarValue;
                        new LooperThread().start();
                    }
                    break;
                case R.id.warm_lamp_flicker_seekbar:
                    if (progress == 0) {
                        flickerIcon.setBackgroundResource(R.drawable.thunder_off);
                    } else {
                        flickerIcon.setBackgroundResource(R.drawable.thunder_on);
                    }
                    // Flicker uses the same two-digit hex form and goes through the second buffer,
                    // which the sender parses back to a number.
                    recordFlicker = String.format("%02x", progress);
                    if (Parameter.IntraNetModel == ViwaLib.ViwaGetNetMode()) {
                        sendMsg.second_buffer = recordFlicker;
                        new LooperThread().start();
                    }
                    break;
                default:
                    break;
            }

        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // Releasing either bar always queues its final value and logs an analytics event, whatever
        // the network mode, so the last level is sent even when live updates were skipped.
        switch (seekBar.getId()) {
            case R.id.warm_lamp_bright_seekbar:
                mSeekBarValue = String.format("%02x", seekBar.getProgress());
                if (seekBar.getProgress() == 0) {
                    // 开关icon视觉反馈
                    brightIcon.setBackgroundResource(R.drawable.sun_off);
                } else {
                    brightIcon.setBackgroundResource(R.drawable.sun_on);
                }
                if (!UserEvent.EVENT_DEBUG_MODE) {
                    if (ViwaLib.ViwaGetNetMode() == Parameter.IntraNetModel) {
                        MobclickAgent.onEvent(this, "warmlamp_lan_bright_control"); 
                    } else {
                        MobclickAgent.onEvent(this, "warmlamp_wlan_bright_control");
                    }
                }
                recordBright = mSeekBarValue;
                sendMsg.first_buffer = mSeekBarValue;
                new LooperThread().start();
                break;
            case R.id.warm_lamp_flicker_seekbar:
                if (seekBar.getProgress() == 0) {
                    flickerIcon.setBackgroundResource(R.drawable.thunder_off);
                } else {
                    flickerIcon.setBackgroundResource(R.drawable.thunder_on);
                }
                if (!UserEvent.EVENT_DEBUG_MODE) {
                    if (ViwaLib.ViwaGetNetMode() == Parameter.IntraNetModel) {
                        MobclickAgent.onEvent(this, "warmlamp_lan_flicker_control"); 
                    } else {
                        MobclickAgent.onEvent(this, "warmlamp_wlan_flicker_control");
                    }
                }
                recordFlicker = String.format("%02x", seekBar.getProgress());
                sendMsg.second_buffer = recordFlicker;
                new LooperThread().start();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Reports the first lamp's brightness and color to the static callback each time the
        // activity pauses, including when the timer screen opens over it.
        if (callBack != null) {
            callBack.CallBack(27, mViwaList.get(0), mSeekBarValue, mPicker
                    .getCurrentColor());
        }
    }
}
