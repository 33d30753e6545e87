/*
 * Draws a horizontally scrollable area chart of plug readings. setShowTypeShowPeriodAndData picks
 * one list from the amount info by period and, for the power and cost types, turns each entry into
 * a Y value and an X label while tracking the value range, then adds 10% headroom.
 * calcWidthOffText sizes each column to the widest label and the left margin to the top Y label;
 * calculateLayout uses these to size the view and to start it scrolled to the right end. onDraw
 * paints the filled area and point circles inside a clip, then the Y scale, X labels, grid and
 * zero line over them, all shifted by the drag offset.
 */
package com.pelletia.ledo.viwa.plug;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.pelletia.viwa.superplug.SuperPlugAmountInfo;
import com.pelletia.viwa.superplug.SuperPlugDayInfo;
import com.pelletia.viwa.superplug.SuperPlugHourInfo;
import com.pelletia.viwa.superplug.SuperPlugMinuteInfo;
import com.pelletia.viwa.superplug.SuperPlugMonthInfo;
import com.pelletia.viwa.superplug.SuperPlugWeekInfo;

import java.text.DecimalFormat;
import java.util.ArrayList;

/** 
 * 功率 时分段 记录界面系自定义 View
 */
public class RecordView extends View {

	public final static int RECORD_ZHUXING = 0x04;

	/**
	 * Radius factors, multiplied by density: the ring is drawn at 8 and the solid dot at 6, so a
	 * 2-unit ring shows around each point.
	 */
	private final int circleOutSizeWidth = 8;
	private final int circleInSizeWidth = 6;
	private final String TEXT_COLOR = "#b8860b";

	/**
	 * Horizontal scroll in pixels, added to every column X; kept at or below 0, where 0 shows the
	 * first column at the left edge.
	 */
	private int mDrawOffset = 0;// 文字缓冲 在画布滚动中使用

	private SuperPlugAmountInfo amountInfo;

	private ArrayList<Float> yList =  new ArrayList<Float>();// Y轴数据
	private ArrayList<String> xList =  new ArrayList<String>();// X轴
	private int mLeftPanding;// 柱形图和 Y轴文字的间距
	private int mRightPanding;// 设置柱形图的右边补位
	private int mWidth, mHeight;// 本View的宽和高
	/**
	 * mSingleWidth starts at 0 and only grows to the widest measured label; mCalculateWidth is one
	 * column more than the label count.
	 */
	private int mSingleWidth, mCalculateWidth;// 单个大区的宽度、 计算后的所有大区的宽度
	/**
	 * Never reset, so the widest label of any earlier data set still sets the column width.
	 */
	private float mCalculateSingleWidth;

	private float mTextHeight, mTextHeightOffset;// 文字的高度 /文字的底部距离
	
	private int distance, moveX;// 手指滑动的距离 /点击的X坐标
	private int downX;// 点击的origin坐标
	private DecimalFormat format = new DecimalFormat("0.0");
	private DecimalFormat moneyFormat = new DecimalFormat("0.000");

	private Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	/**
	 * The layout reserves mFieldRows + 1 text heights: one strip for the X labels and one at the
	 * top for the Y maximum label.
	 */
	private int mFieldRows = 1;// 控件字段，默认1行
	/**
	 * Evaluated when the view is constructed, so the static density must already be set by then;
	 * the same holds for TextSize below.
	 */
	private float mMargin = (float) (20 * density / 1.5);// 宽度留白；

	private int showPeriod;// 显示的种类：每小时、每天、每周、每月
	private int showType;// 显示的种类：功率、时长、费用
	/**
	 * yMax includes the 10% headroom added after loading, and for the time type on day, hour and
	 * minute periods it is fixed at 1440.
	 */
	private float yMax,yMin;// Y轴坐标点的最大值和最小值
	private float dollar;// 每度电的钱
	
	/**
	 * Must be set before a view is built and measured: text size, margin, plot height and view
	 * width all read these.
	 */
	public static float density = 0.0f;// 像素比
	public static int fullScreenWidth = 0;// 全屏宽
	public static int fullScreenHeight = 0;// 全屏高
	
	private float defaultDensity = 1.5f;
	private float TextSize = 22 * density / defaultDensity;

	/** 分钟 */
	public final static int SHOW_PERIOD_MIN = -1;
	/** 小时 */
	public final static int SHOW_PERIOD_HOUR = 0;
	/** 日 */
	public final static int SHOW_PERIOD_DAY = 1;
	/** 周 */
	public final static int SHOW_PERIOD_WEEK = 2;
	/** 月 */
	public final static int SHOW_PERIOD_MONTH = 3;
	
	/** 功率 */
	public final static int SHOW_TYPE_USE_POWER = 5;
	/** 时长*/
	public final static int SHOW_TYPE_USE_TIME = 4;
	/** 费用*/
	public final static int SHOW_TYPE_USE_MONEY = 6;
	
	
	public RecordView(Context context) {
		super(context);
	}
	public RecordView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public RecordView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * 设置显示数据
	 *
	 * @param showType 显示功率 /时长 /费用？
	 * @param showPeriod 显示每分钟 /每小时 /每天 /每周 /每月？
	 * @param data 显示数据
	 * @param dollar 每度电费用
	 */
	public void setShowTypeShowPeriodAndData(int showType, int showPeriod, SuperPlugAmountInfo data, float dollar) {
		// yMin and yMax are reset to 0 before the loops, so after loading yMin is never above 0
		// and yMax is never below 0. The lists are emptied, so a second call shows only its data.
		this.showType = showType;
		// Every call rebuilds the lists and the range from the given info; a null info leaves the
		// lists empty, and the view then measures as 0 by 0.
		this.showPeriod = showPeriod;
		this.amountInfo = data;
		this.dollar = dollar;
		this.yMin = 0;
		this.yMax = 0;
		yList.clear();
		xList.clear();
		// The paint must be set up before initData, because calcWidthOffText measures the labels
		// with this text size.
		initPaint();
		initData();
		// The size follows the labels, so a view measured before the data is measured again.
		requestLayout();
		invalidate();
	}

	private void initPaint() {
		mPaint.setTextSize(TextSize);
		mPaint.setColor(Color.BLACK);
		mPaint.setTextAlign(Align.CENTER);
		mPaint.setStyle(Style.FILL);
		// Ascent is negative, so bottom minus ascent is the full line height; bottom alone is the
		// distance to subtract from a line's lower edge to get its baseline.
		mTextHeightOffset = mPaint.getFontMetrics().bottom;
		mTextHeight = mPaint.getFontMetrics().bottom
				- mPaint.getFontMetrics().ascent;
	}

	/**
	 * 根据条件获得数据集
	 */
	private void initData() {
		if (amountInfo!=null) {
			// An unknown period matches no case and loads nothing, but the widths are still
			// recalculated.
			switch (showPeriod) {
			case SHOW_PERIOD_DAY:
				getDataByDayInfo();
				break;
			case SHOW_PERIOD_HOUR:
				getDataByHourInfo();
				break;
			case SHOW_PERIOD_WEEK:
				getDataByWeekInfo();
				break;
			case SHOW_PERIOD_MONTH:
				getDataByMonthInfo();
				break;
			case SHOW_PERIOD_MIN:
				getDataByMinuteInfo();
				break;
			}
			calcWidthOffText();
		}
	}

	/**
	 * 日信息中取数据
	 */
	private void getDataByDayInfo() {
		ArrayList<SuperPlugDayInfo> dayInfos = amountInfo.getDayInfos();
		// On an empty list the method returns before the headroom step, so yMax stays 0.
		if (dayInfos == null || dayInfos.size() <= 0) {
			return;
		}
		/**功率**/
		if (showType == SHOW_TYPE_USE_POWER) {
			for (SuperPlugDayInfo plugDayInfo : dayInfos) {
				yList.add(plugDayInfo.getPower() * 1.0f);
				if (yMax < plugDayInfo.getPower()) {
					yMax = plugDayInfo.getPower();
				}
				if (yMin > plugDayInfo.getPower()) {
					yMin = plugDayInfo.getPower();
				}
				// The surrounding spaces widen the measured label, which leaves a gap between
				// adjacent columns.
				xList.add("  "+twoBitFormat(plugDayInfo.getMonth()) +"-" +twoBitFormat(plugDayInfo.getDay())+"  ");
			}
		}else if(showType == SHOW_TYPE_USE_MONEY){
			/**费用**/
			for (SuperPlugDayInfo plugDayInfo : dayInfos) {
				float money;
				// Cost is power divided by 1000 times the price; a price of 0 uses the fixed
				// factor 0.65/6.5 instead. For example, power 2500 at price 0.5 gives 1.25; at
				// price 0 it gives 0.25.
				if (dollar == 0) {
					money = plugDayInfo.getPower()*1.0f/1000f*0.65f/6.5f;
				}else{
					money = plugDayInfo.getPower()*1.0f/1000f*dollar;
				}
				yList.add(money);
				xList.add("  "+twoBitFormat(plugDayInfo.getMonth()) +"-" +twoBitFormat(plugDayInfo.getDay())+"  ");
				if (yMax < money) {
					yMax = money;
				}
				if (yMin > money) {
					yMin = money;
				}
			}
		}
		// The time type fills no lists, yet gets a fixed top of 60*24; other types get 10%
		// headroom, e.g. a maximum of 200 becomes 220.
		if (showType == SHOW_TYPE_USE_TIME) {
			yMax = 60*24;
		}else{
			yMax = yMax+yMax/10;	
		}
	}

	/**
	 * 小时信息中取数据
	 */
	private void getDataByHourInfo() {
		ArrayList<SuperPlugHourInfo> hourInfos = amountInfo.getHourInfos();
		if (hourInfos == null || hourInfos.size() <= 0) {
			return;
		}
		/**功率**/
		if (showType == SHOW_TYPE_USE_POWER) {
			for (SuperPlugHourInfo plugHourInfo : hourInfos) {
				yList.add(plugHourInfo.getPower() * 1.0f);
				if (yMax < plugHourInfo.getPower()) {
					yMax = plugHourInfo.getPower();
				}
				if (yMin > plugHourInfo.getPower()) {
					yMin = plugHourInfo.getPower();
				}
				// Hourly labels always show minutes as 00.
				xList.add("  "+twoBitFormat(plugHourInfo.getHour()) +":" +twoBitFormat(0)+"  ");
			}
		}else if(showType == SHOW_TYPE_USE_MONEY){
			/**费用**/
			for (SuperPlugHourInfo plugHourInfo : hourInfos) {
				float money;
				if (dollar == 0) {
					money = plugHourInfo.getPower()*1.0f/1000f*0.65f/6.5f;
				}else{
					money = plugHourInfo.getPower()*1.0f/1000f*dollar;
				}
				yList.add(money);
				xList.add("  "+twoBitFormat(plugHourInfo.getHour()) +":" +twoBitFormat(0)+"  ");
				if (yMax < money) {
					yMax = money;
				}
				if (yMin > money) {
					yMin = money;
				}
			}
		}
		if (showType == SHOW_TYPE_USE_TIME) {
			yMax = 60*24;
		}else{
			yMax = yMax+yMax/10;	
		}
	}

	/**
	 * 分钟信息中取数据
	 */
	private void getDataByMinuteInfo() {
		ArrayList<SuperPlugMinuteInfo> minuteInfos = amountInfo
				.getMinuteInfos();
		// Same steps as the day and hour loaders, but labels include the entry's minute.
		if (minuteInfos == null || minuteInfos.size() <= 0) {
			return;
		}
		/**功率**/
		if (showType == SHOW_TYPE_USE_POWER) {
			for (SuperPlugMinuteInfo superPlugMinuteInfo : minuteInfos) {
				float y = superPlugMinuteInfo.getPower() * 1.0f;
				yList.add(y);
				if (yMax < y) {
					yMax = y;
				}
				if (yMin > y) {
					yMin = y;
				}
				xList.add("  "+ twoBitFormat(superPlugMinuteInfo.getHour())
						+ ":"
						+ twoBitFormat(superPlugMinuteInfo.getMinute())+"  ");
			}
		}else if(showType == SHOW_TYPE_USE_MONEY){
			/**费用**/
			for (SuperPlugMinuteInfo plugMinuteInfo : minuteInfos) {
				float money;
				if (dollar == 0) {
					money = plugMinuteInfo.getPower()*1.0f/1000f*0.65f/6.5f;
				}else{
					money = plugMinuteInfo.getPower()*1.0f/1000f*dollar;
				}
				yList.add(money);
				xList.add("  " + twoBitFormat(plugMinuteInfo.getHour()) + ":"	+ twoBitFormat(plugMinuteInfo.getMinute()) + "  ");
				if (yMax < money) {
					yMax = money;
				}
				if (yMin > money) {
					yMin = money;
				}
			}
		}
		if (showType == SHOW_TYPE_USE_TIME) {
			yMax = 60*24;
		}else{
			yMax = yMax+yMax/10;	
		}
	}

	/** 
	 * 单个数字 转成双位符 
	 */
	private String twoBitFormat(int i) {
		// Pads only single-character results: 5 gives "05", 12 stays "12", and -5 is already two
		// characters and stays "-5".
		return String.valueOf(i).length() == 1 ? "0" + i : String
				.valueOf(i);
	}

	/**
	 * 周信息中取数据
	 */
	private void getDataByWeekInfo() {
		ArrayList<SuperPlugWeekInfo> weekInfos = amountInfo.getWeekInfos();
		if (weekInfos == null || weekInfos.size() <= 0) {
			return;
		}
		/**功率**/
		if (showType == SHOW_TYPE_USE_POWER) {
			for (SuperPlugWeekInfo plugWeekInfo : weekInfos) {

				yList.add(plugWeekInfo.getPower() * 1.0f);
				xList.add("  "+plugWeekInfo.getWeek()+"  ");
				if (yMin > plugWeekInfo.getPower()) {
					yMin = plugWeekInfo.getPower();
				}
				if (yMax < plugWeekInfo.getPower()) {
					yMax = plugWeekInfo.getPower();
				}
			}
		}else if(showType == SHOW_TYPE_USE_MONEY){
			/**费用**/
			for (SuperPlugWeekInfo plugWeekInfo : weekInfos) {
				float money;
				if (dollar == 0) {
					money = plugWeekInfo.getPower()*1.0f/1000f*0.65f/6.5f;
				}else{
					money = plugWeekInfo.getPower()*1.0f/1000f*dollar;
				}
				yList.add(money);
				xList.add("  "+ plugWeekInfo.getWeek()+"  ");
				if (yMax < money) {
					yMax = money;
				}
				if (yMin > money) {
					yMin = money;
				}
			}
		}
		// Week and month loaders have no time branch, so for the time type yMax stays 0 and no
		// points are drawn.
		yMax = yMax+yMax/10;
	}

	/**
	 * 月信息中取数据
	 */
	private void getDataByMonthInfo() {
		ArrayList<SuperPlugMonthInfo> monthInfos = amountInfo.getMonthInfos();
		if (monthInfos == null || monthInfos.size() <= 0) {
			return;
		}
		/**功率**/
		if (showType == SHOW_TYPE_USE_POWER) {
			for (SuperPlugMonthInfo plugMonthInfo : monthInfos) {

				yList.add(plugMonthInfo.getPower() * 1.0f);
				// Month labels get three spaces on each side, which makes the columns wider than
				// for the other periods.
				xList.add(  "   "+ plugMonthInfo.getMonth()+"   ");
				if (yMin > plugMonthInfo.getPower()) {
					yMin = plugMonthInfo.getPower();
				}
				if (yMax < plugMonthInfo.getPower()) {
					yMax = plugMonthInfo.getPower();
				}
			}
		}else if(showType == SHOW_TYPE_USE_MONEY){
			/**费用**/
			for (SuperPlugMonthInfo plugMonthInfo : monthInfos) {
				float money;
				if (dollar == 0) {
					money = plugMonthInfo.getPower()*1.0f/1000f*0.65f/6.5f;
				}else{
					money = plugMonthInfo.getPower()*1.0f/1000f*dollar;
				}
				yList.add(money);
				xList.add("   "+plugMonthInfo.getMonth()+"   ");
				if (yMax < money) {
					yMax = money;
				}
				if (yMin > money) {
					yMin = money;
				}
			}
		}
		yMax = yMax+yMax/10;
	}


	/**
	 * 计算宽度补足文字长度
	 */
	private void calcWidthOffText() {
		// measureText is evaluated twice per label; the larger of the stored width and the new one
		// is kept.
		for (String s : xList) {
			if (mCalculateSingleWidth < mPaint.measureText(s)) {
				mCalculateSingleWidth = mPaint.measureText(s);
			}
		}
		if (mCalculateSingleWidth > mSingleWidth) {
			mSingleWidth = (int) mCalculateSingleWidth;
		}

		// With 7 labels measuring at most 60 px, columns are 60 px and the content is 480 px wide;
		// the extra column holds the leftward offset at which the first point sits.
		mCalculateWidth = (xList.size() + 1) * mSingleWidth;

		if (showType == SHOW_TYPE_USE_MONEY) {
			// The left margin fits the unscaled yMax text plus a unit suffix and one density unit,
			// so the top Y label fits centred in it.
			mLeftPanding = (int) (mPaint.measureText(""+moneyFormat.format(yMax) + "$") + 1 * density);
		} else {
			mLeftPanding = (int) (mPaint.measureText("" + yMax
					+ (showType == RecordView.SHOW_TYPE_USE_POWER ? "w" : "h")
					) + 1 * density);
		}

	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Data is drawn first so the grid, scale and labels land on top of the area.
		paintZhuXingData(canvas);
		paintZhuXingLine(canvas);
	}

	/**
	 * 画数据区域和数据点
	 */
	private void paintZhuXingData(Canvas canvas) {
		canvas.save();
		// The clip keeps the area and circles out of the left scale margin and the bottom label
		// strip.
		canvas.clipRect(mLeftPanding, 0, mWidth - mRightPanding, mHeight
				- mTextHeight);

		// After loading yMin is at most 0 and yMax at least 0, so this holds for loaded data.
		if (!(yMin > 0) && !( yMax < 0)) {
			// Points start one column right of the margin, so point i sits on vertical grid line i
			// + 1, above label i.
			float dataoffset = mSingleWidth;
			// ym is the Y of the zero line inside a plot 250 * density / 1.5 px tall; with yMin 0
			// and density 1.5 it is 250, the bottom of the plot.
			float ym = (float) ((yMax / (yMax - yMin) * 250) * density / 1.5);
			Path path1 = new Path();
			/** 画柱形图区域实心 **/
			for (int i = 0; i < xList.size() - 1; i++) {

				// A column is drawn when it straddles the left edge, when its X lies between 0 and
				// the width minus the margin, or when it is the first one past that right limit,
				// so the shape reaching it still shows; every other column is skipped.
				if (!(mLeftPanding + mSingleWidth * i + mDrawOffset
						+ dataoffset < 0 && mLeftPanding + mSingleWidth
						* (i + 1) + mDrawOffset + dataoffset > 0)
						&& (!(mLeftPanding + mSingleWidth * i + mDrawOffset
								+ dataoffset < mWidth - mLeftPanding && mLeftPanding
								+ mSingleWidth * i + mDrawOffset + dataoffset > 0))
						&& !(i != 0
								&& mLeftPanding + mSingleWidth * i
										+ mDrawOffset + dataoffset > mWidth
										- mLeftPanding && mLeftPanding
								+ mSingleWidth * (i - 1) + mDrawOffset
								+ dataoffset < mWidth - mLeftPanding)) {
					continue;
				}

				float y = getZhuXingyH(Float.parseFloat(""
						+ String.valueOf(yList.get(i))));
				float y2 = getZhuXingyH(Float.parseFloat(""
						+ String.valueOf(yList.get(i + 1))));
				// Each step adds a quadrilateral from the zero line up to point i, across to point
				// i + 1 and back down, filling the area under the line.
				mPaint.setColor(Color.parseColor("#fffff5b0"));
				path1.moveTo(mLeftPanding + mSingleWidth * i + mDrawOffset
						+ dataoffset, ym);
				path1.lineTo(mLeftPanding + mSingleWidth * i + mDrawOffset
						+ dataoffset, ym - y);
				path1.lineTo(mLeftPanding + mSingleWidth * (i + 1)
						+ mDrawOffset + dataoffset, ym - y2);
				path1.lineTo(mLeftPanding + mSingleWidth * (i + 1)
						+ mDrawOffset + dataoffset, ym);
				path1.close();
				canvas.drawPath(path1, mPaint);
			}
			/** 画数据点 **/
			for (int i = 0; i < xList.size(); i++) {
				if (!(mLeftPanding + mSingleWidth * i + mDrawOffset
						+ dataoffset < 0 && mLeftPanding + mSingleWidth
						* (i + 1) + mDrawOffset + dataoffset > 0)
						&& (!(mLeftPanding + mSingleWidth * i + mDrawOffset
								+ dataoffset < mWidth - mLeftPanding && mLeftPanding
								+ mSingleWidth * i + mDrawOffset + dataoffset > 0))
						&& !(i != 0
								&& mLeftPanding + mSingleWidth * i
										+ mDrawOffset + dataoffset > mWidth
										- mLeftPanding && mLeftPanding
								+ mSingleWidth * (i - 1) + mDrawOffset
								+ dataoffset < mWidth - mLeftPanding)) {
					continue;
				}

				float y = getZhuXingyH(Float.parseFloat(""
						+ String.valueOf(yList.get(i))));
				// Each point is drawn as a solid dot and then a ring around it; the style is left
				// as STROKE for the next drawing step.
				mPaint.setColor(Color.parseColor("#ffde00"));
				mPaint.setStyle(Style.FILL);
				canvas.drawCircle(mLeftPanding + mSingleWidth * i
						+ mDrawOffset + dataoffset, ym - y, circleInSizeWidth
						* density, mPaint);
				mPaint.setStyle(Style.STROKE);
				mPaint.setStrokeWidth(2 * density);
				canvas.drawCircle(mLeftPanding + mSingleWidth * i
						+ mDrawOffset + dataoffset, ym - y, circleOutSizeWidth
						* density, mPaint);
			}
		}
		canvas.restore();
	}

	/**
	 * 画柱形图的背景格子
	 */
	private void paintZhuXingLine(Canvas canvas) {
		canvas.save();
		// Resets the style and width left over from the point rings, so text and grid lines are
		// drawn filled and one pixel wide.
		mPaint.setShader(null);
		mPaint.setStrokeWidth(1);
		mPaint.setStyle(Style.FILL);
		mPaint.setColor(Color.parseColor(TEXT_COLOR));
		/** 先将可显示部域分成五等份 **/
		int singleY = (int) ((mHeight - (mTextHeight * (mFieldRows + 1))) / 5);
		int count = 5;
		// With yMax 220 and yMin 0 each step is 44, so the labels below the top read 176, 132, 88,
		// 44 and 0.
		float singleNumber = (yMax - yMin) / count;
		/** 展示左侧的字符刻度值(五等份自上向下) **/
		for (int i = 0; i < count; i++) {
			String dd;
			if (showType == SHOW_TYPE_USE_POWER) {
				dd =  format.format((yMax - (i+1) * singleNumber))+"w";
			}else if(showType == SHOW_TYPE_USE_MONEY){
				dd =  moneyFormat.format((yMax - (i+1) * singleNumber))+"$";
			}else{
				// Time values are minutes, shown as hours: a yMax of 1440 reads 24.0h.
				dd =  format.format((yMax - (i+1) * singleNumber)*1.0/60.0)+"h";
			}
			// The bottom label is raised by 2 density units more than the others, keeping it above
			// the X label strip.
			if (i == count-1) {
				canvas.drawText(dd, (float) (mLeftPanding / 2), (float) ((i+1) * singleY
						+ mTextHeight / 2 - 2*density - mTextHeightOffset), mPaint);
			}else{
				canvas.drawText(dd, (float) (mLeftPanding / 2), (float) ((i+1) * singleY
						+ mTextHeight / 2 - mTextHeightOffset), mPaint);
			}
		}

		// The top label is drawn separately with its baseline in the reserved top strip, so its
		// bottom edge lines up with mTextHeight.
		if (showType == SHOW_TYPE_USE_POWER) {
			canvas.drawText(format.format((yMax))+"w", (float) (mLeftPanding / 2),
					 mTextHeight - mTextHeightOffset, mPaint);
		}else if(showType == SHOW_TYPE_USE_MONEY){
			canvas.drawText(""+moneyFormat.format(yMax)+"$", (float) (mLeftPanding / 2),
					 mTextHeight - mTextHeightOffset, mPaint);
		}else{
			canvas.drawText(format.format(yMax *1.0/60.0)+"h", (float) (mLeftPanding / 2),
					 mTextHeight - mTextHeightOffset, mPaint);
		}
		
		/** 展示底部的单个字符信息 **/
		canvas.save();
		for (int i = 0; i < xList.size(); i++) {
			mPaint.setTextSize(TextSize);
			// Labels share the point X positions; a label is skipped when that X minus the margin
			// is negative, and labels are not clipped.
			if (mSingleWidth + mSingleWidth * i + mDrawOffset >= 0) {
				canvas.drawText(xList.get(i), mLeftPanding + mSingleWidth
						+ mSingleWidth * i + mDrawOffset, mHeight - mTextHeight
						* mFieldRows - mTextHeightOffset, mPaint);
			}
		}

		canvas.restore();

		mPaint.setTextAlign(Align.CENTER);
		mPaint.setColor(Color.LTGRAY);

		/** 展示背景的线信息 **/
		for (int i = 1; i <= count; i++) {
			// Horizontal grid lines span the unscrolled content width and ignore mDrawOffset.
			canvas.drawLine(mLeftPanding,
					(float) (i * (mHeight - mTextHeight * 2) / 5), mCalculateWidth
							+ mLeftPanding,
					(float) (i * (mHeight - mTextHeight * 2) / 5), mPaint);
		}

		// xList.size() + 1 vertical lines bound the columns and follow the scroll; a line is
		// skipped once scrolled left of the margin.
		for (int i = 0; i <= xList.size(); i++) {
			if (mSingleWidth * i + mDrawOffset >= 0) {
				canvas.drawLine(mLeftPanding + mSingleWidth * i + mDrawOffset,
						0, mLeftPanding + mSingleWidth * i + mDrawOffset,
						mHeight - mTextHeight * 2, mPaint);
			}
		}

		mPaint.setColor(Color.BLACK);
		/**
		 * 画坐标交叉轴，Y=0之线
		 */
		if (yMin < 0) {
			canvas.drawLine(mLeftPanding - 5,
					(float) ((yMax / (yMax - yMin) * 250) * density / 1.5), mWidth,
					(float) ((yMax / (yMax - yMin) * 250) * density / 1.5),
					mPaint);
		}
	}

	/**
	 * 适应控件宽度、高度
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

		// The size comes only from the data and the static screen width; the parent's measure
		// specs are ignored.
		calculateLayout();

		setMeasuredDimension(mWidth, mHeight);

	}

	/**
	 * 计算布局
	 */
	private void calculateLayout() {
		if (xList.size() == 0) {
			mHeight = 0;
			mWidth = 0;
			return;
		}
		// Two text rows plus the plot height, which is 250 px at density 1.5.
		mHeight = (int) (mTextHeight * (mFieldRows + 1) + 250 * density / 1.5);

		mWidth = (int) ((fullScreenWidth - mMargin));

		// Starts scrolled to the right end: with width 700, margin 60 and content 960 the offset
		// is -320. Every layout pass resets both the current and the saved offset to this.
		mSaveOffset = mDrawOffset = mWidth - mLeftPanding - mCalculateWidth;

		// When the content fits, the offset is clamped to 0 so the first column stays at the
		// margin.
		if (mDrawOffset > 0) {
			mDrawOffset = 0;
			mSaveOffset = 0;
		}

	}

	/**
	 * 单个柱状值
	 */
	private float getZhuXingyH(float y) {
		// Pixel height of a value above the zero line: with range 0 to 220, density 1.5 and value
		// 110 it gives 125.
		return (float) ((y / (yMax - yMin)) * 250 * density / 1.5);
	}

	/**
	 * Offset at the end of the last drag; each move adds the new drag distance to it.
	 */
	private int mSaveOffset;

	@Override
	public boolean onTouchEvent(MotionEvent ev) {

		// Scrolling works only when the content is wider than the view; otherwise the event is
		// declined and passes on.
		if (mWidth < mCalculateWidth + mLeftPanding) {
			switch (ev.getAction()) {
			case MotionEvent.ACTION_DOWN:
				downX = (int) ev.getX();
				break;
			case MotionEvent.ACTION_MOVE:
				moveX = (int) ev.getX();
				distance = moveX - downX ;
				// Dragging right by 100 from a saved -320 gives -220; the result is clamped
				// between the right-end offset and 0.
				mDrawOffset = mSaveOffset + distance;

				if (mDrawOffset > 0) {
					mDrawOffset = 0;
				} else if (mDrawOffset < (mWidth - mLeftPanding - mRightPanding
						- mCalculateWidth)) {
					mDrawOffset = (mWidth - mLeftPanding - mRightPanding - mCalculateWidth);
				}
				postInvalidate();

				break;
			case MotionEvent.ACTION_UP:
				mSaveOffset = mDrawOffset;
				break;
			}
			super.onTouchEvent(ev);
			// Returning true claims the gesture so later move and up events arrive here.
			return true;
		} else {
			return false;
		}
	}

}
