package com.pelletia.ledo.wheel;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Scroller;

import java.util.ArrayList;
import java.util.List;

/**
 * A vertical wheel picker drawn on a canvas. The item in the middle band is the current one; a
 * drag moves the items with the finger, a fling keeps them turning, and when they stop the wheel
 * settles on the nearest item. Every change of the current item goes to the changing listeners,
 * and the scrolling listeners hear when a scroll starts and when the wheel has settled.
 */
public class WheelView extends View {

	/** Rows the view asks room for when its height is not fixed. */
	private static final int DEF_VISIBLE_ITEMS = 5;

	/** Text size in sp until setTextSize is called. */
	private static final int DEF_TEXT_SIZE = 20;

	/** Duration in ms of a settling or programmatic scroll. */
	private static final int SCROLL_DURATION = 400;

	/** Delay in ms between two steps of a scroll, about one frame. */
	private static final int FRAME_DELAY = 16;

	private static final int VALUE_TEXT_COLOR = 0xFF00B7EE;
	private static final int ITEMS_TEXT_COLOR = 0xFF888888;
	private static final int LINE_COLOR = 0xFF00B7EE;

	private WheelAdapter adapter = null;
	private int currentItem = 0;
	private int visibleItems = DEF_VISIBLE_ITEMS;
	private int textSize;
	private String label;
	private boolean isCyclic = false;

	private Paint itemsPaint;
	private Paint valuePaint;
	private Paint labelPaint;
	private Paint linePaint;

	/** How far, in pixels, the items are drawn below their resting place. */
	private int scrollingOffset;
	private boolean isScrollingPerformed;
	private boolean isJustifying;

	private GestureDetector gestureDetector;
	private Scroller scroller;
	private int lastScrollY;

	private List<OnWheelChangedListener> changingListeners = new ArrayList<OnWheelChangedListener>();
	private List<OnWheelScrollListener> scrollingListeners = new ArrayList<OnWheelScrollListener>();

	public WheelView(Context context, AttributeSet attrs) {
		super(context, attrs);

		textSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, DEF_TEXT_SIZE,
				getResources().getDisplayMetrics());

		itemsPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		itemsPaint.setTextAlign(Paint.Align.CENTER);
		itemsPaint.setColor(ITEMS_TEXT_COLOR);

		valuePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		valuePaint.setTextAlign(Paint.Align.CENTER);
		valuePaint.setColor(VALUE_TEXT_COLOR);

		labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		labelPaint.setTextAlign(Paint.Align.LEFT);
		labelPaint.setColor(VALUE_TEXT_COLOR);

		linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		linePaint.setColor(LINE_COLOR);
		linePaint.setStrokeWidth(2);

		applyTextSize();

		gestureDetector = new GestureDetector(context, gestureListener);
		gestureDetector.setIsLongpressEnabled(false);
		scroller = new Scroller(context);
	}

	/**
	 * Sets the text size in pixels. Rows are one and a half text sizes high.
	 */
	public void setTextSize(int size) {
		textSize = size;
		applyTextSize();
		requestLayout();
		invalidate();
	}

	private void applyTextSize() {
		itemsPaint.setTextSize(textSize);
		valuePaint.setTextSize(textSize);
		labelPaint.setTextSize(textSize);
	}

	public WheelAdapter getAdapter() {
		return adapter;
	}

	public void setAdapter(WheelAdapter adapter) {
		this.adapter = adapter;
		scrollingOffset = 0;
		requestLayout();
		invalidate();
	}

	/**
	 * Sets the text drawn to the right of the current item.
	 */
	public void setLabel(String label) {
		this.label = label;
		requestLayout();
		invalidate();
	}

	/**
	 * A cyclic wheel follows its last item with its first one again.
	 */
	public void setCyclic(boolean isCyclic) {
		this.isCyclic = isCyclic;
		invalidate();
	}

	/**
	 * Sets how many rows the view asks room for when its height is not fixed by the layout.
	 */
	public void setVisibleItems(int count) {
		visibleItems = count;
		requestLayout();
		invalidate();
	}

	public void addChangingListener(OnWheelChangedListener listener) {
		changingListeners.add(listener);
	}

	public void addScrollingListener(OnWheelScrollListener listener) {
		scrollingListeners.add(listener);
	}

	public void setCurrentItem(int index) {
		setCurrentItem(index, false);
	}

	/**
	 * Makes the item at index the current one. An index outside the items wraps round on a
	 * cyclic wheel and is ignored on any other. With animated set, the wheel turns there, the
	 * short way round on a cyclic wheel, and the changing listeners hear the items it reaches on
	 * the way.
	 */
	public void setCurrentItem(int index, boolean animated) {
		if (adapter == null || adapter.getItemsCount() == 0) {
			return;
		}
		int count = adapter.getItemsCount();
		if (index < 0 || index >= count) {
			if (!isCyclic) {
				return;
			}
			index %= count;
			if (index < 0) {
				index += count;
			}
		}
		if (index == currentItem) {
			return;
		}
		if (animated) {
			int itemsToScroll = index - currentItem;
			if (isCyclic) {
				int otherWay = itemsToScroll > 0 ? itemsToScroll - count : itemsToScroll + count;
				if (Math.abs(otherWay) < Math.abs(itemsToScroll)) {
					itemsToScroll = otherWay;
				}
			}
			// Items below come up as the offset falls, so moving forward scrolls up.
			startScroller(-itemsToScroll * getItemHeight() - scrollingOffset, false);
		} else {
			int old = currentItem;
			currentItem = index;
			scrollingOffset = 0;
			for (OnWheelChangedListener listener : changingListeners) {
				listener.onChanged(this, old, currentItem);
			}
			invalidate();
		}
	}

	/** The height in pixels of one row. */
	private int getItemHeight() {
		return Math.max(1, textSize * 3 / 2);
	}

	/**
	 * The adapter index drawn at the given position, wrapped round on a cyclic wheel, or -1 where
	 * a non-cyclic wheel has no item.
	 */
	private int getItemIndex(int position) {
		int count = adapter.getItemsCount();
		if (isCyclic) {
			position %= count;
			return position < 0 ? position + count : position;
		}
		return (position < 0 || position >= count) ? -1 : position;
	}

	/** The width of the widest item text. */
	private float getMaxTextWidth() {
		float max = 0;
		if (adapter != null) {
			for (int i = 0; i < adapter.getItemsCount(); i++) {
				String text = adapter.getItem(i);
				if (text != null) {
					max = Math.max(max, valuePaint.measureText(text));
				}
			}
		}
		return max;
	}

	/** The room the label takes, including the gap in front of it. */
	private float getLabelWidth() {
		if (label == null || label.length() == 0) {
			return 0;
		}
		return textSize / 3 + labelPaint.measureText(label);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = (int) Math.ceil(getMaxTextWidth() + getLabelWidth()) + textSize
				+ getPaddingLeft() + getPaddingRight();
		int height = getItemHeight() * visibleItems + getPaddingTop() + getPaddingBottom();
		setMeasuredDimension(resolveSize(Math.max(width, getSuggestedMinimumWidth()), widthMeasureSpec),
				resolveSize(Math.max(height, getSuggestedMinimumHeight()), heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		int itemHeight = getItemHeight();
		int left = getPaddingLeft();
		int right = getWidth() - getPaddingRight();
		int top = getPaddingTop();
		int bottom = getHeight() - getPaddingBottom();
		float center = (top + bottom) / 2f;

		// The band that holds the current item.
		canvas.drawLine(left, center - itemHeight / 2f, right, center - itemHeight / 2f, linePaint);
		canvas.drawLine(left, center + itemHeight / 2f, right, center + itemHeight / 2f, linePaint);

		if (adapter == null || adapter.getItemsCount() == 0) {
			return;
		}

		float textWidth = getMaxTextWidth();
		float labelWidth = getLabelWidth();
		// Item texts and label are centred together.
		float textLeft = left + (right - left - textWidth - labelWidth) / 2f;
		float textCenterX = textLeft + textWidth / 2f;
		float baselineShift = -(valuePaint.ascent() + valuePaint.descent()) / 2f;
		float halfHeight = Math.max(1, (bottom - top) / 2f);

		canvas.save();
		canvas.clipRect(left, top, right, bottom);

		int rows = (int) (halfHeight / itemHeight) + 2;
		for (int i = -rows; i <= rows; i++) {
			int index = getItemIndex(currentItem + i);
			if (index < 0) {
				continue;
			}
			String text = adapter.getItem(index);
			if (text == null) {
				continue;
			}
			float y = center + i * itemHeight + scrollingOffset;
			float distance = Math.abs(y - center);
			Paint paint = distance < itemHeight / 2f ? valuePaint : itemsPaint;
			// Rows fade towards the top and bottom edges.
			int alpha = 255 - (int) (distance * 200 / halfHeight);
			paint.setAlpha(Math.max(40, Math.min(255, alpha)));
			canvas.drawText(text, textCenterX, y + baselineShift, paint);
		}

		if (labelWidth > 0) {
			canvas.drawText(label, textLeft + textWidth + textSize / 3, center + baselineShift,
					labelPaint);
		}

		canvas.restore();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (adapter == null || adapter.getItemsCount() == 0) {
			return true;
		}
		if (event.getAction() == MotionEvent.ACTION_MOVE && getParent() != null) {
			// Keeps scrolling parents from taking over the drag.
			getParent().requestDisallowInterceptTouchEvent(true);
		}
		gestureDetector.onTouchEvent(event);
		int action = event.getAction();
		if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)
				&& scroller.isFinished()) {
			// Released without a fling: settle on the nearest item.
			justify();
		}
		return true;
	}

	private GestureDetector.SimpleOnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {
		@Override
		public boolean onDown(MotionEvent e) {
			// A finger on a turning wheel stops it where it is.
			if (!scroller.isFinished()) {
				scroller.forceFinished(true);
				removeCallbacks(scrollStep);
				isJustifying = false;
			}
			return true;
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			startScrolling();
			doScroll((int) -distanceY);
			return true;
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			startScrolling();
			removeCallbacks(scrollStep);
			lastScrollY = 0;
			isJustifying = false;
			scroller.fling(0, 0, 0, (int) velocityY, 0, 0, -Integer.MAX_VALUE / 2,
					Integer.MAX_VALUE / 2);
			postDelayed(scrollStep, FRAME_DELAY);
			return true;
		}
	};

	/**
	 * One step of a fling, a settling or an animated scroll: moves the wheel by what the scroller
	 * advanced since the last step.
	 */
	private final Runnable scrollStep = new Runnable() {
		public void run() {
			boolean running = scroller.computeScrollOffset();
			int currY = scroller.getCurrY();
			int delta = currY - lastScrollY;
			lastScrollY = currY;
			boolean blocked = false;
			if (delta != 0) {
				blocked = doScroll(delta);
			}
			if (running && !blocked && !scroller.isFinished()) {
				postDelayed(this, FRAME_DELAY);
			} else {
				scroller.forceFinished(true);
				if (isJustifying) {
					finishScrolling();
				} else {
					justify();
				}
			}
		}
	};

	/**
	 * Moves the items down by delta pixels (up when negative). Whole rows passed change the
	 * current item. A non-cyclic wheel stops half a row past its first or last item, and then
	 * returns true.
	 */
	private boolean doScroll(int delta) {
		int count = adapter.getItemsCount();
		int itemHeight = getItemHeight();
		scrollingOffset += delta;

		int items = scrollingOffset / itemHeight;
		int pos = currentItem - items;
		if (isCyclic) {
			pos %= count;
			if (pos < 0) {
				pos += count;
			}
		} else if (pos < 0) {
			items = currentItem;
			pos = 0;
		} else if (pos >= count) {
			items = currentItem - count + 1;
			pos = count - 1;
		}

		int offset = scrollingOffset;
		if (pos != currentItem) {
			setCurrentItem(pos, false);
		}
		scrollingOffset = offset - items * itemHeight;

		boolean blocked = false;
		if (!isCyclic) {
			int limit = itemHeight / 2;
			if (currentItem == 0 && scrollingOffset > limit) {
				scrollingOffset = limit;
				blocked = true;
			} else if (currentItem == count - 1 && scrollingOffset < -limit) {
				scrollingOffset = -limit;
				blocked = true;
			}
		}
		invalidate();
		return blocked;
	}

	/**
	 * Turns the wheel to rest on the nearest item; the scroll ends there.
	 */
	private void justify() {
		int itemHeight = getItemHeight();
		int target = 0;
		if (Math.abs(scrollingOffset) > itemHeight / 2) {
			boolean canMove = scrollingOffset > 0 ? currentItem > 0
					: currentItem < adapter.getItemsCount() - 1;
			if (isCyclic || canMove) {
				target = scrollingOffset > 0 ? itemHeight : -itemHeight;
			}
		}
		if (target == scrollingOffset) {
			finishScrolling();
			return;
		}
		startScroller(target - scrollingOffset, true);
	}

	/** Starts the scroller on a move of distance pixels. */
	private void startScroller(int distance, boolean justifying) {
		scroller.forceFinished(true);
		removeCallbacks(scrollStep);
		if (!justifying) {
			startScrolling();
		}
		isJustifying = justifying;
		lastScrollY = 0;
		scroller.startScroll(0, 0, 0, distance, SCROLL_DURATION);
		postDelayed(scrollStep, FRAME_DELAY);
	}

	private void startScrolling() {
		if (!isScrollingPerformed) {
			isScrollingPerformed = true;
			for (OnWheelScrollListener listener : scrollingListeners) {
				listener.onScrollingStarted(this);
			}
		}
	}

	private void finishScrolling() {
		isJustifying = false;
		if (isScrollingPerformed) {
			isScrollingPerformed = false;
			for (OnWheelScrollListener listener : scrollingListeners) {
				listener.onScrollingFinished(this);
			}
		}
		invalidate();
	}
}
