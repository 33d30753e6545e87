/*
 * Shows the multi_plug_view layout and nothing else; it sets up no listeners or state.
 */
package com.pelletia.ledo.viwa.plug;

import android.app.Activity;
import android.os.Bundle;

import com.selmemex.nikkeiluxxus.R;

public class MutilPlugActivity extends Activity{

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.multi_plug_view);
		
	}
	

	
	
}
