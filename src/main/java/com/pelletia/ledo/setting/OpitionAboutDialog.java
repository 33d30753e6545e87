/*
 * Shows an about page in a WebView and closes when the return button is tapped. The bundled HTML
 * asset is chosen from the current configuration's language. Resume and pause are forwarded to the
 * Umeng analytics agent.
 */
package com.pelletia.ledo.setting;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageButton;

import com.selmemex.nikkeiluxxus.R;
import com.pelletia.ledo.util.Parameter;
import com.umeng.analytics.MobclickAgent;

import java.util.Locale;

public class OpitionAboutDialog extends Activity
{

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.option_about_dialog);
		((ImageButton) findViewById(R.id.returnButton)).setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				finish();
			}
		});
		WebView mWeb = (WebView) findViewById(R.id.webView);
		Locale deflocale = getResources().getConfiguration().locale;
		String language = deflocale.getLanguage();
		// This is a prefix match on the language code: any language starting with the constant
		// gets about-zh.html, and every other language falls back to about-en.html.
		if (language.startsWith(Parameter.DEFAULT_ENVIRONMENT_LANGUAGE))
		{
			mWeb.loadUrl("file:///android_asset/about-zh.html");
		}
		else
		{
			mWeb.loadUrl("file:///android_asset/about-en.html");
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		MobclickAgent.onPause(this);
	}

}
