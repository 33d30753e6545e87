/*
 * Shows a full-width popup with a seek bar and a label; the constructor's maxNum selects one of
 * three scales (0 tenths of a second, 1 a 28-step minute scale, 2 brightness 0 to 255) and sets
 * the range, start position and label. The label is rebuilt as the bar moves; the listener gets
 * (type, progress) on each move only for brightness, and for every type when the touch ends.
 */
package com.pelletia.ledo.widget;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;

import com.selmemex.nikkeiluxxus.R;

import java.text.DecimalFormat;

public class SeekBarPopuwindow extends PopupWindow implements
		OnSeekBarChangeListener {

	private PopSeekBarChangeListener listener = null;
	/**
	 * Holds maxNum, which picks the scale and label format; values other than 0, 1 or 2 leave the
	 * max and label untouched.
	 */
	private int type;
	private final int BrightMaxValue = 255;
	private TextView valueTxt;
	private SeekBar seekBarView;

	public SeekBarPopuwindow(Context context, int maxNum, float initValue,
			PopSeekBarChangeListener listener) {

		super(context);
		this.listener = listener;
		this.type = maxNum;

		View mView = LayoutInflater.from(context).inflate(
				R.layout.popwindow_layout, null);
		seekBarView = (SeekBar) mView.findViewById(R.id.popuwindow_seekbar);

		if (maxNum == 0) {
			// 20 steps of 0.1 second each, so the bar spans 0.0 to 2.0 seconds.
			seekBarView.setMax(200 / 10);
		} else if (maxNum == 1) {
			seekBarView.setMax(28);
		} else if (maxNum == 2) {
			seekBarView.setMax(BrightMaxValue);
		}

		// Set before this popup registers as listener, so the starting position triggers no
		// callback.
		seekBarView.setProgress((int) initValue);
		seekBarView.setOnSeekBarChangeListener(this);

		valueTxt = (TextView) mView.findViewById(R.id.tvPop);

		switch (maxNum) {
		case 0:
			valueTxt.setText(new DecimalFormat("0.0"). format(
					initValue * 0.1)+ "Sec");
			break;

		case 1:
			// The minute scale is piecewise: steps up to 10 are one minute each, 11 to 20 add five
			// minutes (20 gives 60), and 21 to 28 add fifteen, so 28 gives 60+8*15 = 180.
			if (initValue <= 10) {
				valueTxt.setText(String.valueOf(initValue + "Min"));
			} else if (initValue <= 20){
				valueTxt.setText(String.valueOf((10 + ((int) initValue - 10) * 5) + "Min"));
			}else{
				valueTxt.setText(String.valueOf((60 + ((int) initValue - 20) * 15) + "Min"));
			}
			break;

		case 2:
			// Shows brightness as a percentage: 128 gives 128/255*100 = 50.19, truncated to 50.
			valueTxt.setText(String.valueOf((int) (initValue * 1.0
					/ BrightMaxValue * 100))
					+ "\nBright");
			break;
		}

		setContentView(mView);
		setWidth(LayoutParams.FILL_PARENT);
		setHeight(LayoutParams.WRAP_CONTENT);
		setFocusable(true);
		// Fully transparent, so only the inflated layout is visible.
		ColorDrawable dw = new ColorDrawable(0x00000000);

		setBackgroundDrawable(dw);

	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {

		switch (type) {

		case 0:
			valueTxt.setText(new DecimalFormat("0.0"). format(
					seekBar.getProgress() * 0.1) + "Sec");
			break;
		case 1:
			if (progress <= 10) {
				valueTxt.setText(String.valueOf(progress + "Min"));
			} else if (progress <= 20){
				valueTxt.setText(String.valueOf((10 + (progress - 10) * 5) + "Min"));
			}else{
				valueTxt.setText(String.valueOf((60 + (progress - 20) * 15) + "Min"));
			}
			break;
		case 2:
			valueTxt.setText(String.valueOf((int) (progress * 1.0
					/ BrightMaxValue * 100))
					+ "\nBright");
			// Only brightness is reported live while dragging, and fromUser is not checked; the
			// other types report once, in onStopTrackingTouch.
			if (listener != null) {
				listener.onPopuSeekBarChange(type, seekBar.getProgress());
			}
			break;

		}

	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {

	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		switch (type) {

		case 0:
			valueTxt.setText(new DecimalFormat("0.0"). format(
					seekBar.getProgress() * 0.1) + "Sec");
			break;

		case 1:
			if (seekBar.getProgress() <= 10) {
				valueTxt.setText(String.valueOf(seekBar.getProgress() + "Min"));
			} else if (seekBar.getProgress() <= 20){
				valueTxt.setText(String.valueOf((10 + (seekBar.getProgress() - 10) * 5) + "Min"));
			}else{
				valueTxt.setText(String.valueOf((60 + (seekBar.getProgress() - 20) * 15) + "Min"));
			}
			break;
		case 2:
			valueTxt.setText(String.valueOf((int) (seekBar.getProgress() * 1.0
					/ BrightMaxValue * 100))
					+ "\nBright");
			break;
		}

		// Sent for every type when the finger lifts, so brightness reaches the listener once more
		// with its final value.
		if (listener != null) {
			listener.onPopuSeekBarChange(type, seekBar.getProgress());
		}

	}

	public interface PopSeekBarChangeListener {
		public void onPopuSeekBarChange(int type, int value);
	}

}
