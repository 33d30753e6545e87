/*
 * Lists the SSIDs passed in the "SSID_LIST" extra. Tapping a row returns that SSID to the caller
 * as the "SSID" extra with RESULT_OK and closes the screen. The adapter's row click reaches
 * MyCallBack through CustomInterface.ICallBack, which sets the result and finishes.
 */
package com.pelletia.ledo.wifiplug;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selmemex.nikkeiluxxus.R;
import com.pelletia.ledo.CustomInterface;

import java.util.ArrayList;
import java.util.HashMap;

public class WifiSSIDListActivity extends Activity {

	/**
	 * ssid list view 
	 */
	private ListView listView;
	
	
	private WifiSSIDAdapter adapter;
	/**
	 * Handed to the adapter, which calls it with the tapped SSID.
	 */
	private CustomInterface.ICallBack inter ;
	private ArrayList<String> ssidList;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.wifi_ssid_list_view);
		
		listView = (ListView) findViewById(R.id.wifi_socket_ssid_list);
		( (ImageButton) findViewById(R.id.wifi_socket_ssid_list_return_btn)).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				WifiSSIDListActivity.this.finish();
			}
		});
		Intent intent = getIntent();
		// Null when the extra is missing; getCount then reports 0 rows.
		ssidList = intent.getStringArrayListExtra("SSID_LIST");
		inter = new MyCallBack(); 
		adapter = new WifiSSIDAdapter(this,inter);
		adapter.setData(ssidList);
		adapter.notifyDataSetChanged();
		listView.setAdapter(adapter);
		
	}
	
	class MyCallBack implements CustomInterface.ICallBack{

		private static final long serialVersionUID = 1L;

		@Override
		public void CallBack(Object... result) {
			Intent intent = new Intent();
			// result[0] is the SSID string passed by the adapter's onClick.
			intent.putExtra("SSID", (String)result[0]);
			setResult(RESULT_OK, intent);
			WifiSSIDListActivity.this.finish();
		}
		
	}
	
	class WifiSSIDAdapter extends BaseAdapter implements View.OnClickListener {
		private ArrayList<String> ssidList;
		/**
		 * One inflated row per position. convertView is ignored, so each row is built once and
		 * returned from this map on later calls.
		 */
		private HashMap<Integer, View> hashView = null;
		private Context context;
		private CustomInterface.ICallBack inter;

		public WifiSSIDAdapter(Context context,CustomInterface.ICallBack inter) {
			this.context = context;
			this.inter = inter;
		}

		public void setData(ArrayList<String> list) {
			this.ssidList = list;
			// The cache is rebuilt on every setData, so rows from an earlier list aren't reused.
			hashView = new HashMap<Integer, View>();
		}

		@Override
		public int getCount() {
			return ssidList != null ? ssidList.size() : 0;
		}

		@Override
		public Object getItem(int arg0) {
			// getItem and getItemId return null and 0 for any position; rows read ssidList
			// directly.
			return null;
		}

		@Override
		public long getItemId(int arg0) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = hashView.get(position);
			if (view == null) {
				view = LayoutInflater.from(context).inflate(
						R.layout.wifi_plug_ssid_list_item, null);

				TextView text = (TextView) view
						.findViewById(R.id.wifi_plug_list_item_ssid);
				text.setText(ssidList.get(position));

				RelativeLayout ralayout = (RelativeLayout) view
						.findViewById(R.id.wifi_plug_list_item_layout);
				// The position is stored as the tag so onClick can find the matching SSID.
				ralayout.setTag(position);
				ralayout.setOnClickListener(this);
				hashView.put(position, view);
			}
			return view;
		}

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.wifi_plug_list_item_layout:
				// The tag set in getView is cast back to Integer and used as the index into
				// ssidList.
				inter.CallBack(ssidList.get((Integer) v.getTag()));
			default:
				break;
			}
		}

	}


}
