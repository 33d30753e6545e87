/*
 * Renders each row from parallel label and icon arrays in a reused holder layout. The row position
 * is stored in the text view's tag, so the single shared click listener can report which row was
 * tapped to an OnItemClickListener.
 */
package com.pelletia.ledo.setting;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.selmemex.nikkeiluxxus.R;
import com.pelletia.ledo.util.SysTool;

public class TextAdapter extends ArrayAdapter<String> implements ViewBaseAction{
	private String[] mArrayData;
	private int[] mDrawbleID;
	private Context mContext;
	private int selectedPos = -1;	
	private OnItemClickListener mOnItemClickListener;
	private View.OnClickListener onClickListener;
	
	/**
	 * Resource id 0 is passed because getView inflates its own layout; the data array also fixes
	 * the row count.
	 */
	public TextAdapter(Context context,String[] data,int[] drawableID){
		super(context,0, data);
		mContext = context;
		mArrayData = data;
		mDrawbleID = drawableID;
		init();
	}
	
	private void init(){
		onClickListener = new View.OnClickListener()	{
			@Override
			public void onClick(View paramView) {
				// Reads back the position that getView stored on this row's text view; selectedPos
				// keeps the last tapped row.
				selectedPos = (Integer) paramView.findViewById(R.id.itemContent)
						.getTag();
				if (mOnItemClickListener != null) {
					mOnItemClickListener.onItemClick(paramView, selectedPos);
				}
			}
		};
	}
	
	/**
	 * Replaces only the arrays getView reads; the row count still comes from the array given to
	 * the superclass constructor.
	 */
	public void setTextAdapter(String[] data,int[] drawableID){
		mArrayData = data;
		mDrawbleID = drawableID;
	}
	
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViwaHolder viewHolder = null;
		if(convertView == null){
			viewHolder = new ViwaHolder() ;
			convertView = LayoutInflater.from(mContext).inflate(
					R.layout.option_bulb_setting_layout, parent,false);
			viewHolder.itemImage = (ImageView) convertView
					.findViewById(R.id.itemImage);
			viewHolder.itemContent = (TextView) convertView
					.findViewById(R.id.itemContent);
			SysTool.setTextFontStyle(mContext,viewHolder.itemContent,"AvenirNextLTPro-Regular.otf" );
			convertView.setTag(viewHolder);
		}else{
			viewHolder = (ViwaHolder) convertView.getTag();
		}
		// recycled rows must report their current position
		viewHolder.itemContent.setTag(position);
		// drawableID must be at least as long as the label array, or this index throws.
		viewHolder.itemImage.setImageResource(mDrawbleID[position]);
		viewHolder.itemContent.setText(mArrayData[position]);
		convertView.setPadding(20, 0, 0, 0);
		convertView.setOnClickListener(onClickListener);
		return convertView;
	}
	
	
	public void setOnItemClickListener(OnItemClickListener l)
	{
		this.mOnItemClickListener = l;
	}

	
	public interface OnItemClickListener {
		void onItemClick(View paramView,  int position);
	}

	@Override
	public void show() {
	}

	@Override
	public void hide() {
	}
	
	static class ViwaHolder {
		ImageView itemImage;
		TextView itemContent;
	}
}
