package com.pelletia.ledo.wheel;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The wheel picker of the timer's sunrise/sunset choices and AM/PM. It scrolls and draws as
 * WheelView does, takes its items from a SunWheelAdapter and reports changes to
 * OnSunWheelChangedListeners.
 */
public class SunSetWheelView extends WheelView {

	public SunSetWheelView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setAdapter(final SunWheelAdapter adapter) {
		super.setAdapter(new WheelAdapter() {
			@Override
			public int getItemsCount() {
				return adapter.getItemsCount();
			}

			@Override
			public String getItem(int index) {
				return adapter.getItem(index);
			}

			@Override
			public int getMaximumLength() {
				return adapter.getMaximumLength();
			}
		});
	}

	public void addChangingListener(final OnSunWheelChangedListener listener) {
		super.addChangingListener(new OnWheelChangedListener() {
			@Override
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				listener.onChanged(SunSetWheelView.this, oldValue, newValue);
			}
		});
	}
}
