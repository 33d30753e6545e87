/*
 * Builds a list of setting options for one device and turns taps into action codes. The options
 * depend on static state set by SetModelAndDevTypeAndList (the mode string and device type 21 or
 * 25 to 27), on the network mode from ViwaLib, and on how many entries lineDevs holds for the
 * current gateway. initUIByMode fills parallel label and icon arrays and hands them to a new
 * TextAdapter. Its click listener maps the tapped position back to one of the four action
 * constants for the OnSelectListener.
 */
package com.pelletia.ledo.setting;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.selmemex.nikkeiluxxus.R;
import com.pelletia.ledo.util.Parameter;
import com.pelletia.ledo.util.SysTool;
import com.pelletia.viwa.ViwaLib;

import java.util.ArrayList;

public class ViewRight extends RelativeLayout {

	private ExpandTabView expandTabView;
	private View myView;
	public final static int SET_RENAME = 1;
	public final static int SET_DEFAULT_COLOR = 2;
	public final static int SET_MASTER_LAMP = 3;
	public final static int CANCEL_MASTER_LAMP = 4;
	/**
	 * Static, so every ViewRight shares these; SetModelAndDevTypeAndList must run before
	 * construction because init reads them.
	 */
	private static String mode = "light model";
	private static int devType;
	private static ArrayList<String> devList;
	private static boolean isMasterLamp = false;
	private ListView mListView;
	private TextAdapter adapter;
	private OnSelectListener mOnSelectListener;
	
	/**
	 * Both start empty, so a branch that assigns nothing yields a list with no rows.
	 */
	private String items[] = new String[]{};
	private int drawableID[] = new int[]{};
	private Context context;
	public static void SetModelAndDevTypeAndList(String mMode,int type, ArrayList<String> list, boolean isMaster) {
		mode = mMode;
		devType = type;
		devList = list;
		isMasterLamp = isMaster;	
	}	
	
	/**
	 * Updates only the shared flag; the list changes only when initUIByMode runs again.
	 */
	public void setIsMaster(boolean isMaster) {
		isMasterLamp = isMaster;	
	}		
		
	/**
	 * Keeps expandTabView so initUIByMode can hide it when there are no options to offer.
	 */
	public ViewRight(Context context, ExpandTabView expandTabView){
		super(context);
		this.context = context;
		this.expandTabView = expandTabView;		
		init();
	}
	
	public ViewRight(Context context, AttributeSet attrs, int defStyle){
		super(context, attrs, defStyle);
		this.context = context;
		init();
	}
	
	public ViewRight(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		init();
	}
	
	private void init(){	
		initUIByMode();		
	}
	
	public void initUIByMode(){
		ArrayList<String> lineDevs = SysTool.getViwaListOnline(SysTool.getCurrentGatewayID(context),devList);
		if(mode.equals("light model")){
			switch (devType) {
			case 21:
				items = new String[]{getResources().getString(R.string.rename_device)};
				drawableID = new int[]{R.drawable.rename};
				break;
			case 25:
			case 26:
			case 27:
				if(ViwaLib.ViwaGetNetMode() == Parameter.IntraNetModel){
					// Example: type 26 on the intranet with a null or empty lineDevs offers only
					// rename; with entries present, a master lamp also gets unbind as a third row.
					if(lineDevs == null || lineDevs.size() == 0){
						items = new String[]{getResources().getString(R.string.rename_device)};
						drawableID = new int[]{R.drawable.rename};
					}else{
						if(isMasterLamp){
							items = new String[]{getResources().getString(R.string.rename_device),getResources().getString(R.string.set_default_color),getResources().getString(R.string.unbind)};
							drawableID = new int[]{R.drawable.rename,R.drawable.default_color,R.drawable.cancel_mix_lamp_logo};					
						}else{
							items = new String[]{getResources().getString(R.string.rename_device),getResources().getString(R.string.set_default_color)};
							drawableID = new int[]{R.drawable.rename,R.drawable.default_color};
						}
					}
				}else{
					items = new String[]{getResources().getString(R.string.rename_device)};
					drawableID = new int[]{R.drawable.rename};
				}
				break;
			default:
				break;
			}
		}else{
			switch (devType) {
			case 25:
			case 26:
			case 27:
				if(ViwaLib.ViwaGetNetMode() == Parameter.IntraNetModel){
					if(lineDevs == null || lineDevs.size() == 0){
						// With no lineDevs entries the tab is hidden, and items keep whatever they
						// held before.
						expandTabView.setVisibility(View.GONE);
					}else{
						// Example: one entry in lineDevs gives only the default color row; two or
						// more add set master light at position 1.
						if(lineDevs.size() == 1){
							items = new String[]{getResources().getString(R.string.set_default_color)};
							drawableID = new int[]{R.drawable.default_color};
						}else{
							items = new String[]{getResources().getString(R.string.set_default_color),getResources().getString(R.string.set_master_light)};
							drawableID = new int[]{R.drawable.default_color,R.drawable.set_master_lamp_logo};
						}
					}
				}else{
					expandTabView.setVisibility(View.GONE);
				}
				break;
			case 21:
				expandTabView.setVisibility(View.GONE);
				break;
			default:
				break;
			}
		}
		
		// The layout is inflated into this view on the first call only; later calls reuse myView.
		if (myView == null) {
			LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			myView = mInflater.inflate(R.layout.view_distance, this, true);		
		}else{		
			if (mListView != null) {
				this.removeView(mListView);
			}
		}
		
		mListView = (ListView) findViewById(R.id.listView);
	
		if(adapter != null){
			adapter.clear();
			adapter = null;
		}
		// A new adapter is built on each call because TextAdapter's row count is fixed by the
		// array it is constructed with.
		adapter = new TextAdapter(context, items, drawableID);
		mListView.setAdapter(adapter);
		adapter.notifyDataSetChanged();
		adapter.setOnItemClickListener(new TextAdapter.OnItemClickListener() {
			@Override
			public void onItemClick(View view, int position) {
				// The positions here must stay in step with the order of items built above, so
				// changing one list means changing the matching switch; the net mode is read again
				// at tap time.
				if(mOnSelectListener != null){
					if(mode.equals("light model")){
						switch (devType) {
						case 21:
							switch(position) {
							case 0:
								mOnSelectListener.getValue(SET_RENAME);
								break;
							default:
								break;
							}
							break;
						case 25:
						case 26:
						case 27:
							if(ViwaLib.ViwaGetNetMode() == Parameter.IntraNetModel){
								switch (position) {
								case 0:
									mOnSelectListener.getValue(SET_RENAME);
									break;
								case 1:
									mOnSelectListener.getValue(SET_DEFAULT_COLOR);
									break;
								// Position 2 exists only for a master lamp, whose list adds unbind
								// as the third row.
								case 2:
									mOnSelectListener.getValue(CANCEL_MASTER_LAMP);
									break;
								}
							}else{
								switch(position) {
								case 0:
									mOnSelectListener.getValue(SET_RENAME);
									break;
								default:
									break;
								}
							}
							break;
						default:
							break;
						}
					}else{
						switch (devType) {
						case 25:
						case 26:
						case 27:
							if(ViwaLib.ViwaGetNetMode() == Parameter.IntraNetModel){
								switch (position) {
								case 0:
									mOnSelectListener.getValue(SET_DEFAULT_COLOR);
									break;
								case 1:
									mOnSelectListener.getValue(SET_MASTER_LAMP);
									break;
								}
							}
							break;
						default:
							break;
						}
					}					
				}
			}
		});
	}

	public void setOnSelectListener(OnSelectListener onSelectListener) {
		this.mOnSelectListener = onSelectListener;
	}



	public interface OnSelectListener {
		/**
		 * The argument is one of the four action constants above, not the tapped row.
		 */
		public void getValue(int position);		
	}
}
