/*
 * Shows a remote app catalogue page in a WebView, records the catalogue version passed by the
 * launching intent in shared preferences, and routes links: store links and file downloads open in
 * external viewers, while other links stay in the WebView. onCreate wires everything in one pass,
 * including a progress dialog that each page start shows and the chrome client hides. The back key
 * walks the WebView history before closing the screen. Opening the screen also cancels the
 * notification that uses APP_STORE_NOTIFY_ID.
 */
package com.pelletia.viwa;

import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.Toast;

import java.util.Locale;

public class AppStoreActivity extends Activity implements DownloadListener {
	/**
	 * Intent extra keys read in onCreate: the version extra is stored, and the boolean one selects
	 * which catalogue address is loaded.
	 */
	public static final String APP_STORE_NEW_VERSION = "app_store_new_version";
	public static final String SHOW_IN_APP_STORE = "show_in_app_store";
	public static final int APP_STORE_NOTIFY_ID = 19890206;
	public static final String SHARE_APP_STORE_SETTING  = "appStore";
	public static final String SHARE_APP_STORE_VERSION_KEY  = "app-store-version";

	private String myUrl = "http://apps.vendor.example/AppList.html";
	private WebView myWebView;
	private Dialog progressDialog;
	private String version = "";
	private boolean needShowApp = true;

	private String apkSuffix = ".apk";

	private final String LEDO_PACKAGE = "com.pelletia.ledo";
	private final String MUSICBULB_PACKAGE = "com.pelletia.musicbulb";

	/**
	 * Stores the version only when it is non-null and non-empty, so a launch without the extra
	 * keeps the previously saved value; commit writes synchronously.
	 */
	public static void updateAppStoreVerion(Context ctx, String ver) {
		if (ver != null && !ver.equals(""))
			ctx.getSharedPreferences(SHARE_APP_STORE_SETTING, MODE_PRIVATE)
					.edit()
					.putString(SHARE_APP_STORE_VERSION_KEY, ver)
					.commit();
	}

	/**
	 * Returns the empty string when no version has ever been saved.
	 */
	public static String getLocalAppStoreVerion(Context ctx) {
		SharedPreferences sp = ctx.getSharedPreferences(SHARE_APP_STORE_SETTING, MODE_PRIVATE);
		return sp.getString(SHARE_APP_STORE_VERSION_KEY, "");
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// If the layout id cannot be resolved, the exception is only logged and setup carries on.
		try {
			int id = MResource.getIdByName(getApplication(), "layout", "pelletia_common_app_store_view");
			this.setContentView(id);
		}catch (Exception e) {
			Log.d("qjp", "=======e:" + e.toString());
		}

		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		Locale locale = this.getResources().getConfiguration().locale;
		String language = locale.getLanguage();
		// Dialog text follows the device language: any language code starting with zh gets the
		// Chinese text, and every other code gets English.
		if (language.startsWith("zh"))
			progressDialog = ProgressDialog.show(AppStoreActivity.this, null, "正在加载...");
		else
			progressDialog = ProgressDialog.show(AppStoreActivity.this, null, "Loading...");

		ImageView returnButton = (ImageView)findViewById(MResource.getIdByName(getApplication(), "id", "app_store_return"));
		returnButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		// A missing version extra yields null, which updateAppStoreVerion ignores; a missing
		// boolean extra defaults to true, which loads the plain catalogue address.
		version = getIntent().getStringExtra(APP_STORE_NEW_VERSION);
		needShowApp = getIntent().getBooleanExtra(SHOW_IN_APP_STORE, true);

		updateAppStoreVerion(this, version);

		myWebView = (WebView) findViewById(MResource.getIdByName(getApplication(), "id", "app_store_webview"));
		myWebView.getSettings().setAllowFileAccess(true);
		myWebView.getSettings().setPluginState(WebSettings.PluginState.ON);
		myWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		myWebView.getSettings().setBuiltInZoomControls(true);
		myWebView.getSettings().setSupportZoom(true);
		myWebView.getSettings().setJavaScriptEnabled(true);
		myWebView.setDownloadListener(this);

		myWebView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
		myWebView.getSettings().setDomStorageEnabled(true);
		myWebView.getSettings().setLoadWithOverviewMode(true);
		// With needShowApp false a query parameter is appended: the second known package gets its
		// own value, and every other package, including unknown ones, gets the same value as the
		// first.
		if (!needShowApp) {
			if (getPackageName().equals(LEDO_PACKAGE) || getPackageName().equals(MUSICBULB_PACKAGE)) {
				if (getPackageName().equals(LEDO_PACKAGE)) {
					myWebView.loadUrl(myUrl + "?application=ledo");
				}else {
					myWebView.loadUrl(myUrl + "?application=musicbulb");
				}
			}else {
				myWebView.loadUrl(myUrl + "?application=ledo");
			}
		}else {
			myWebView.loadUrl(myUrl);
		}

		myWebView.setWebViewClient( new WebViewClient()
		{
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url)
			{
				// Every branch returns true, so the WebView never follows a link by itself: store
				// links go to an external ACTION_VIEW, and everything else is loaded here
				// explicitly.
				if (url.contains("play.google")) {
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri.parse(url));
					startActivity(intent);
				}else {
					// Links containing .apk also send the download event declared in LightServer
					// before they load.
					if (url != null && url.contains(apkSuffix)) {
						sendBroadcast(new Intent(LightServer.SMART_APP_DOWNLOAD_APK_EVENT));
					}
					view.loadUrl(url);
				}
				return true;
			}

			public void onReceivedError(WebView view, int errorCode, java.lang.String description, java.lang.String failingUrl)
			{
				// Errors are reported only when no network is available; other load errors leave
				// the page as it is.
				if (!isNetworkConnected(AppStoreActivity.this)){	
					Locale locale = AppStoreActivity.this.getResources().getConfiguration().locale;
					String language = locale.getLanguage();
					if (language.startsWith("zh"))
						Toast.makeText(AppStoreActivity.this, "网络异常，请检查网络。", 1000).show();
					else
						Toast.makeText(AppStoreActivity.this, "Network is not available!", 1000).show();
				}
			}

			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
				// Re-shows the same dialog for each new page, since onProgressChanged only
				// dismisses it and never discards it.
				progressDialog.show();
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
			}
		});

		myWebView.setWebChromeClient(new WebChromeClient() {
			public void onProgressChanged(WebView view, int progress) {
				super.onProgressChanged(view, progress);
				// Hides the dialog once progress reaches 85 of 100, before the page fully
				// finishes.
				if (progress >= 85) {
					if (progressDialog.isShowing())
						progressDialog.dismiss();
				}
			}
		});	

		NotificationManager nm = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);  
		nm.cancel(APP_STORE_NOTIFY_ID);    
	}

	/**
	 * Hands any WebView download to whatever activity handles ACTION_VIEW for the URL, so the file
	 * is never fetched inside this screen.
	 */
	@Override
	public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {    
		Uri uri = Uri.parse(url);     
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);     
		startActivity(intent);    
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret= false;
		// Back navigates the WebView history first and finishes only when there is nothing to go
		// back to; the event is consumed either way, while other keys fall through to the default
		// handling.
		if( keyCode== KeyEvent.KEYCODE_BACK) 
		{
			if( myWebView.canGoBack()) {
				myWebView.goBack();
			}
			else{
				finish();
			}
			ret= true;
		}
		else{
			ret= super.onKeyDown( keyCode, event );
		}
		return ret;
	}

	/**
	 * Returns false for a null context or when there is no active network, otherwise the
	 * availability of the active network.
	 */
	private boolean isNetworkConnected(Context context) {
		if (context != null) {
			ConnectivityManager mConnectivityManager = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo mNetworkInfo = mConnectivityManager.getActiveNetworkInfo();
			if (mNetworkInfo != null) {
				return mNetworkInfo.isAvailable();
			}
		}
		return false;
	}
}
