package com.evterio.khaibaharmp3.khaibaharvideos;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * This activity contains a Web View. It supports plain URLs, where it just loads the page in full screen,
 * but also supplementary local files or options, such as auto zoom-in, geolocation, etc.
 */
public class Website345037 extends SherlockActivity {
	private static ThemeHelper themeHelper = new ThemeHelper();
	WebView webView;

	// Activity controls
	private MenuItem refreshMenuItem;
	/**
	 * -1 means not yet chosen. onCreate asks ActionBarHelper only in that case, so a mode set
	 * beforehand is kept, and onStart reuses it.
	 */
	int actionBarMode = -1;

	private int pendingState = -1;
	boolean hasPendingLoad = false;	

	// Configuration
	boolean loadingIndicator = false;	
	boolean geolocationEnabled = false;
	/**
	 * One flag drives built-in controls, zoom support, overview mode and wide viewport together.
	 */
	private boolean zoomEnabled = true;

	/**
	 * Util method to call one of the WebView's lifecycle methods
	 * @param methodName name of the method to call
	 */
	private void callWebViewMethod(String methodName) {
		if (webView != null) {
			try {
				// The method is looked up by name at run time, so one missing on an older API
				// level is skipped instead of failing. Every failure here is silently ignored, and
				// nothing happens before webView is set.
				Method webViewMethod = WebView.class.getMethod(methodName);
				webViewMethod.invoke(webView);
			} catch (NoSuchMethodException e) { 
				// Method not available on this API level 
			} catch (IllegalAccessException e) {
				// This wouldn't be expected to occur
			} catch (InvocationTargetException e) {
				// This wouldn't be expected to occur
			}
		}
	}

	/**
	 * Checks that a local page URL does not climb out of its asset folder
	 * @param url the full file URL of the page
	 * @return true if no path segment refers to a parent folder
	 */
	private static boolean staysInAssetFolder(String url) {
		String path = Uri.parse(url).getPath();
		// A URL that parses without a path is rejected rather than loaded.
		if (path == null) {
			return false;
		}
		for (String segment : path.replace('\\', '/').split("/")) {
			if (segment.trim().equals("..")) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Showing the loading indicator in the refresh button
	 */
	protected final void showLoading() {
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
		}
	}

	/**
	 * Hiding the loading indicator in the refresh button
	 */
	protected final void hideLoading() {
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(null);
		}
	}

	@Override
	public void onBackPressed() {
		ActivityHooks.onBackPressed(this);

		super.onBackPressed();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.website345037);

		// Configure the action bar
		if (actionBarMode == -1)
			this.actionBarMode = ActionBarHelper.getSectionIndex((Context)this);

		// Set theme
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			
			ActionBarHelper.setupActionBar(actionBar, false, themeHelper.resolveTheme(this, "classic"));
			
			// Configure the style of the action bar
			ActionBarHelper.configureActionBar(this, actionBar, this.actionBarMode);

		}
		
		// Must run before onPause and onResume, whose CookieSyncManager.getInstance() calls throw
		// if no instance was created.
		CookieSyncManager.createInstance(this);

		// Configure widgets
		webView = (WebView)findViewById(R.id.webView1);
		webView.setWebChromeClient(new WebChromeHandler(this, (byte) 0));
		if (geolocationEnabled) {
			webView.getSettings().setGeolocationEnabled(true);
		}
		webView.setWebViewClient(new WebViewClientHandler(this, (byte) 0));
		
		// Enable Javascript
		webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);

        // Enable light touch
        webView.getSettings().setLightTouchEnabled(true);
        
		// Enable SQLite database
		webView.getSettings().setDatabaseEnabled(true);
		String databasePath = "/data/data/" 
				+ this.getPackageName() + "/databases/";
		
		webView.getSettings().setDatabasePath(databasePath);
		webView.getSettings().setDomStorageEnabled(true);

		// Enable plugins on API levels above 7
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
			// Only on API levels above 7 (ECLAIR_MR1), since older ones lack setPluginState.
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}

		// With zooming enabled, configure zoom controls
		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);

		webView.setDownloadListener(new DownloadHandler(this));

		// Get page and process configuration
		String targetFile = "";
		Intent startIntent = getIntent();
		if (startIntent != null) {
			targetFile = startIntent.getStringExtra("com.evterio.khaibaharmp3.khaibaharvideos.NAVIGATION_PAGE");
		}

		// The extra is appended with no separator, so it must begin with "/" to name a file inside
		// the folder. Saved state wins over a page from the intent, so recreating the activity
		// restores history instead of reloading that page. Without saved state, an empty or
		// rejected extra falls through to the default content URL.
		if (savedInstanceState == null && targetFile != null && !targetFile.equals("")
				&& staysInAssetFolder("file:///android_asset/Website345037" + targetFile)) {
			String target = "file:///android_asset/Website345037" + targetFile;
			webView.loadUrl(target);
		} else if (savedInstanceState != null) {
			webView.restoreState(savedInstanceState);
		} else {
			webView.loadUrl(getString(R.string.Website345037_webview_content));
		}

		ActivityHooks.attachAds(this, (LinearLayout)findViewById(R.id.contentLayout),
				AdPlacement.NONE);

		ScreenHelper.setup(this);		
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog result = null;
		switch (id) {
		// Id 0 is the only dialog built here, and any other id goes to the superclass.
		case 0:
			result = DialogFactory.createDialog(this);
			break;
		default:
			result = super.onCreateDialog(id);
			break;
		}
		return result; 
	}	

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.webview_options_menu, menu);
		
		ActionBarHelper.setupMenu(inflater, menu, false);
		
		// Stays null until the menu is built, so showLoading and hideLoading do nothing before
		// then. A loadingIndicator already set is applied here.
		refreshMenuItem = menu.findItem(R.id.refresh);
		
		if (loadingIndicator) {
			showLoading();
		}
		
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onDestroy() {
		ActivityHooks.onDestroy(this);
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back first walks the page history. Only when there is none does the key reach the
		// default handling, so onBackPressed and its hook run only then.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
			webView.goBack();
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// False only when neither ActionBarHelper nor the superclass handles the item.
		boolean result = true;
		switch (item.getItemId()) {
		case R.id.refresh:
			if (webView != null) {
				webView.reload();
			}
			break;
		default:
			// If the action bar didn't handle the request, delegate anything
			// unknown to the superclass.

			if (!ActionBarHelper.handleMenuItem(this, item)) {
				if (!super.onOptionsItemSelected(item))
					result = false;
			}
		}
		return result;
	}

	@Override
	protected void onPause() {
		// Hooks run before the activity and the web view pause, while onResume runs them last,
		// after both have resumed.
		ActivityHooks.onPause(this);
		super.onPause();
		callWebViewMethod("onPause");
		CookieSyncManager.getInstance().stopSync();
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
	}	

	@Override
	protected void onResume() {
		super.onResume();
		callWebViewMethod("onResume");
		CookieSyncManager.getInstance().startSync();
		ActivityHooks.onResume(this);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Page history goes into the bundle, beside the superclass state, that onCreate hands to
		// restoreState whenever the activity is recreated.
		super.onSaveInstanceState(outState);
		webView.saveState(outState);
	}

	@Override
	protected void onStart() {
		super.onStart();
		ActivityHooks.onStart(this);
		
		// Update the action bar
		ActionBar actionBar = getSupportActionBar();
		ActionBarHelper.updateActionBar(actionBar, this.actionBarMode);
	}

	@Override
	protected void onStop() {
		super.onStop();
		ActivityHooks.onStop(this);
	}	

	/** Hides the refresh spinner once the page has loaded; shows alerts and location prompts. */
	private static class WebChromeHandler extends WebChromeClient {
		private final Website345037 activity;

		WebChromeHandler(Website345037 activity, byte unused) {
			this.activity = activity;
		}

		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			// The start page counts as shown once it passes 35%.
			if (activity.loadingIndicator && (newProgress == 100 || (newProgress > 35 && activity
					.getString(R.string.Website345037_webview_content).equals(view.getUrl())))) {
				activity.loadingIndicator = false;
				activity.hideLoading();
			}
		}

		@Override
		public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
			new AlertDialog.Builder(view.getContext()).setTitle(R.string.app_name).setMessage(message)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							result.confirm();
						}
					}).setCancelable(false).create().show();
			return true;
		}

		@Override
		public void onGeolocationPermissionsShowPrompt(final String origin,
				final GeolocationPermissions.Callback callback) {
			new AlertDialog.Builder(activity).setTitle(R.string.app_name)
					.setMessage(origin + " would like to use your location.")
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							callback.invoke(origin, true, false);
						}
					}).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							callback.invoke(origin, false, false);
						}
					}).setCancelable(false).create().show();
		}
	}

	/** Opens mailto links in an email app chosen by the user; every other link loads in this WebView. */
	private static class WebViewClientHandler extends WebViewClient {
		private final Website345037 activity;

		WebViewClientHandler(Website345037 activity, byte unused) {
			this.activity = activity;
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			if (url.startsWith("mailto:")) {
				Intent emailIntent = new Intent(Intent.ACTION_SEND);
				String[] recipients = {Uri.decode(url.substring(7).split("\\?", 2)[0])};
				emailIntent.putExtra(Intent.EXTRA_EMAIL, recipients);
				emailIntent.setType("text/plain");
				activity.startActivity(Intent.createChooser(emailIntent, "Choose an Email client :"));
			} else {
				view.loadUrl(url);
			}
			return true;
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			if (!activity.loadingIndicator) {
				activity.showLoading();
			}
			activity.loadingIndicator = true;
		}
	}

	/** Hands a download over to the browser or another app. */
	private static class DownloadHandler implements DownloadListener {
		private final Website345037 activity;

		DownloadHandler(Website345037 activity) {
			this.activity = activity;
		}

		public void onDownloadStart(String url, String userAgent, String contentDisposition,
				String mimetype, long contentLength) {
			try {
				activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
			} catch (ActivityNotFoundException e) {
				// Do nothing - no installed app can handle this download.
			}
		}
	}
}
