/*
 * A list adapter that shows one row per device: its stored name, an icon chosen by device type and
 * state, and a rename button. `setAdapter` supplies the list, the gateway ID and two callbacks,
 * and must run before any row is built, because `getView` reads the row cache it creates. Rows are
 * cached by position in `hashView` and reused, and `convertView` is ignored. A rename tap reports
 * the device ID through `clickListener`, then opens a dialog that receives the row's name view and
 * the `inter` callback.
 */
package com.pelletia.ledo.lead;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.selmemex.nikkeiluxxus.R;
import com.pelletia.ledo.CustomInterface;
import com.pelletia.ledo.util.Parameter;
import com.pelletia.ledo.util.SysTool;
import com.pelletia.viwa.LampInfo;
import com.pelletia.viwa.PlugInfo;
import com.pelletia.viwa.PlugMultiInfo;
import com.pelletia.viwa.ViwaInfo;
import com.pelletia.viwa.provider.ViwaManager;

import java.util.ArrayList;
import java.util.HashMap;

public class RenameAdapter extends BaseAdapter implements View.OnClickListener{
	private Context context;
	private ArrayList<ViwaInfo> viwaList;
	private String gatewayID;
	private CustomInterface.ICallBack inter;
	private HashMap<Integer, View> hashView;
	private CustomInterface.ICallBack clickListener;
	
	public RenameAdapter(Context mContext) {
		
		context = mContext;
	}
	
	/**
	 * Each call builds a new, empty row cache, so rows are rebuilt from the new list.
	 */
	public void setAdapter(ArrayList<ViwaInfo> list,String gwID,CustomInterface.ICallBack callBack,CustomInterface.ICallBack mClickListener){
		viwaList = list;
		gatewayID = gwID;
		hashView = new HashMap<Integer, View>();
		inter = callBack;
		clickListener = mClickListener;
	}
	
	public int getCount() {
		// A null list counts as empty.
		return viwaList == null ? 0 : viwaList.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// A cached row is returned as it is, so changes to the data at an existing position show
		// only after `setAdapter` resets the cache.
		View itemLayout = hashView.get(position);
		if (itemLayout == null) {
			itemLayout = LayoutInflater.from(context).inflate(R.layout.guid_rename_list_item, null);
			itemView item = new itemView();
			item.mId = (TextView) itemLayout.findViewById(R.id.guid_rename_item_viwaid);
			SysTool.setTextFontStyle(context,item.mId,"AvenirNextLTPro-Regular.otf");
			item.mId.setText(ViwaManager.getViwaNameWithID(context,viwaList.get(position).getViwaID()));//获取指定设备的名称
			item.mLogo = (ImageView) itemLayout.findViewById(R.id.guid_rename_item_logo);
			// Types 25–27, 21 and 22 pick an icon from the device state. Any other type keeps
			// whatever the layout's logo view starts with.
			switch (viwaList.get(position).getViwaType()) {
			case 25:
			case 26:
			case 27:
				if (((LampInfo)viwaList.get(position)).getLampBright().equals(Parameter.LAMP_OFF)) {
					item.mLogo.setBackgroundResource(R.drawable.light_color);
				}else {
					item.mLogo.setBackgroundResource(R.drawable.light_color);
				}
				break;
			case 21:
				if (((PlugInfo)viwaList.get(position)).getPlugState() == 0) {
					item.mLogo.setBackgroundResource(R.drawable.guide_single_plug_off);
				}else {
					item.mLogo.setBackgroundResource(R.drawable.guide_single_plug_on);
				}
				
				break;
			case 22:
				// Both keys 2 and 3 must be in the state map, since unboxing a null `Integer`
				// throws `NullPointerException`.
				if ((Integer)((PlugMultiInfo)viwaList.get(position)).getMultiState().get(Integer.valueOf(2)) == 1 || 
						(Integer)((PlugMultiInfo)viwaList.get(position)).getMultiState().get(Integer.valueOf(3)) == 1) {
					item.mLogo.setBackgroundResource(R.drawable.guide_multi_plug_on);
				}else {
					item.mLogo.setBackgroundResource(R.drawable.guide_multi_plug_off);
				}
				break;
			default:
				break;
			}
			item.rename = (ImageButton) itemLayout.findViewById(R.id.guid_rename_item_rename_btn);
			// The position tag lets the shared `onClick` find this row's device and its cached
			// view.
			item.rename.setTag(position);
			item.rename.setOnClickListener(this);
			itemLayout.setTag(item);
			hashView.put(position, itemLayout);
		}
		return itemLayout;
	}
	
	/**
	 * Counts devices whose stored name differs from their ID. For example, 3 devices with 2
	 * renamed gives 2 ≠ 3, so false. A null or empty list returns true.
	 */
	public boolean haveRenameAllDevice(){
		if (viwaList==null||viwaList.size() == 0) {
			return true;
		}
		int count = viwaList.size();
		int modifyCount = 0;
		for (int i = 0; i < count; i++) {
			if (!ViwaManager.getViwaNameWithID(context,viwaList.get(i).getViwaID()).equals(viwaList.get(i).getViwaID())) {
				modifyCount++;
			}
		}
		return modifyCount==count;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		
		case R.id.guid_rename_item_rename_btn:
			// The button only exists in rows built by `getView`, so the cached view for this
			// position is present.
			int position = (Integer)v.getTag();
			String viwaId = viwaList.get(position).getViwaID();
			clickListener.CallBack(viwaId);

			//点击重命名
			SysTool.showRenameDialogCallBack(context,gatewayID,viwaList.get(position).getViwaID(),((itemView)hashView.get(position).getTag()).mId,inter);
			break;

		default:
			break;
		}
	}
	
	class itemView{
		TextView mId;
		ImageView mLogo;
		ImageButton rename;
	}
}
