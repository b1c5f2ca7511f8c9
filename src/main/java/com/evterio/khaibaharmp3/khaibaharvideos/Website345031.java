/*
 * Shows one web page inside an activity. onCreate configures the WebView with a chrome client, a
 * web client and a download listener, then loads an asset page named by the launching intent, the
 * saved history, or the start address. The activity and both clients share the progressRequested
 * flag: a page start sets it and shows a spinner on the refresh item, and enough progress clears
 * it and hides the spinner. onCreateOptionsMenu checks the flag, so a load that started before the
 * menu was built still shows the spinner. Lifecycle callbacks pause and resume the WebView and
 * cookie syncing, and forward to ActivityHooks.
 */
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

public class Website345031 extends SherlockActivity {
	/**
	 * Static, so every instance of this activity shares it; its only use here is resolving the
	 * "classic" action bar theme.
	 */
	private static ThemeHelper themeManager = new ThemeHelper();
	
	/**
	 * Set in onCreate; onKeyDown and onSaveInstanceState use it without checking for null.
	 */
	WebView webView;
	
	/**
	 * Null until the menu is built; the spinner methods do nothing while it is null.
	 */
	private MenuItem refreshItem;
	
	private int reservedId = -1;
	boolean reservedFlag = false;
	/**
	 * Raised by onPageStarted and lowered by the finish test in onProgressChanged;
	 * onCreateOptionsMenu reads it too.
	 */
	boolean progressRequested = false;
	/**
	 * Checked only once, in onCreate.
	 */
	boolean geolocationEnabled = false;
	/**
	 * One switch for zoom controls, zoom support, overview mode and wide viewport.
	 */
	private boolean zoomEnabled = true;

	/**
	 * -1 marks it unset; onCreate looks up a section, and onStart applies it.
	 */
	int themeId = -1;
	
	/* Calls a no-argument WebView method by name, if the platform provides it. */
	private void invokeWebViewMethod(String methodName) {
        if (webView != null) {
        	try {
        		// The method is looked up by name at run time, so a platform without it skips the
        		// call; only public methods are found.
        		Method method = WebView.class.getMethod(methodName);
				// Failures inside the called method come back as InvocationTargetException and are
				// dropped.
				method.invoke(webView);
			} catch (NoSuchMethodException e) {
				// Do nothing - the WebView does not have the desired method.
			} catch (IllegalAccessException e) {
				// Do nothing - the method could not be called.
			} catch (InvocationTargetException e) {
				// Do nothing - the method could not be called.
			}
		}
	}
	
	protected final void showProgressIndicator() {
		if (refreshItem != null) {
			// Swaps the refresh icon for an indeterminate progress view.
			refreshItem.setActionView(R.layout.actionbar_indeterminate_progress);
		}
	}
	
	protected final void hideProgressIndicator() {
		if (refreshItem != null) {
			refreshItem.setActionView(null);
		}
	}

	@Override
	public void onBackPressed() {
		// Reached once the WebView has no history left to go back through; the hooks run before
		// super, which may finish the activity.
		ActivityHooks.onBackPressed(this);
		
		super.onBackPressed();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Must come before findViewById, which searches this layout.
		this.setContentView(R.layout.website345031);
		
		if (this.themeId == -1) {
			this.themeId = ActionBarHelper.getSectionIndex((Context) this);
		}
		
		ActionBar actionBar = this.getSupportActionBar();
		
		if (actionBar != null) {
			ActionBarHelper.setupActionBar(actionBar, false, themeManager.resolveTheme(this, "classic"));
			
			ActionBarHelper.configureActionBar(this, actionBar, this.themeId);
		}
		
		// Creates the instance that onResume and onPause later use.
		CookieSyncManager.createInstance(this);
		
		webView = (WebView) findViewById(R.id.webView1);

        // The byte argument is ignored; the activity reference gives the client access to the flag
        // and the menu item.
        webView.setWebChromeClient(new Website345031ChromeClient(this, (byte) 0));
		
		if (this.geolocationEnabled) {
			webView.getSettings().setGeolocationEnabled(true);
		}

		webView.setWebViewClient(new Website345031WebClient(this, (byte) 0));

		webView.getSettings().setJavaScriptEnabled(true);		
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);
		webView.getSettings().setDatabaseEnabled(true);
		// For a package "a.b", this is "/data/data/a.b/databases/".
		webView.getSettings().setDatabasePath("/data/data/" + this.getPackageName() + "/databases/");
		webView.getSettings().setDomStorageEnabled(true);
		
		// PluginState requires API level 8, which the test SDK_INT > 7 selects.
		if (Build.VERSION.SDK_INT > 7) {
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}
		
		if (this.zoomEnabled) {
			webView.getSettings().setBuiltInZoomControls(true);
			webView.getSettings().setSupportZoom(true);
		}
		else {
			webView.getSettings().setBuiltInZoomControls(false);
			webView.getSettings().setSupportZoom(false);			
		}
		
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);
		
		webView.setDownloadListener(new Website345031DownloadListener(this));

        // A missing extra makes getStringExtra return null, so the check below tests for null as
        // well as empty.
        String localPageUrl = "";

        /* Check whether we have been requested to go to a local page and if so construct the correct URL. */

        Intent intent = this.getIntent();

        if (intent != null) {
            localPageUrl = intent.getStringExtra("com.evterio.khaibaharmp3.khaibaharvideos.NAVIGATION_PAGE");
        }

        if (savedInstanceState == null && localPageUrl != null && !localPageUrl.equals("")) {
            String fullUrl = "file:///android_asset/Website345031" + localPageUrl;

            webView.loadUrl(fullUrl);
        }
        else {
            // Saved history is restored even when a page was asked for; a fresh start with no page
            // loads the configured start address.
            if (savedInstanceState != null) {
                webView.restoreState(savedInstanceState);
            } else {
                webView.loadUrl(this.getString(R.string.Website345031_webview_content));
            }
        }

        // The cast requires the view with this id to be a LinearLayout.
        ActivityHooks.attachAds(this, (LinearLayout) findViewById(R.id.contentLayout), AdPlacement.NONE);
		ScreenHelper.setup(this);
	}

	@Override
    protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;

		switch (id) {
		case 0:
			// Only id 0 is built by DialogFactory; other ids fall to the platform default, which
			// returns null for ids it does not know.
			dialog = DialogFactory.createDialog(this);
			break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}

		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = this.getSupportMenuInflater();

		inflater.inflate(R.menu.webview_options_menu, menu);

		ActionBarHelper.setupMenu(inflater, menu, false);
		
		// Stored so page events can change its view; the check below covers a load that was
		// already running.
		this.refreshItem = menu.findItem(R.id.refresh);
	
		if (progressRequested) {
			showProgressIndicator();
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
		// Walks back through the WebView history first; true consumes the key.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
			webView.goBack();
			
			return true;
		}
		else {
			return super.onKeyDown(keyCode, event);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Defaults to true, so a refresh counts as handled even when webView is null.
		boolean result = true;

		switch (item.getItemId()) {
		case R.id.refresh:
			if (webView != null) {
				webView.reload();
			}

			break;

		default:
			// ActionBarHelper gets the first try at each other item; the platform handles it only
			// if the helper returns false.
			if (!ActionBarHelper.handleMenuItem(this, item)) {
				result = super.onOptionsItemSelected(item);
			}

			break;
		}
		return result;
	}
	
	@Override
	protected void onPause() {
		ActivityHooks.onPause(this);
		
		super.onPause();
		
		// The WebView is paused after super.onPause, and onResume runs the same steps in reverse
		// order.
		this.invokeWebViewMethod("onPause");
		
		CookieSyncManager.getInstance().stopSync();
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
	}

	@Override
	protected void onResume() {
		super.onResume();
	
		this.invokeWebViewMethod("onResume");
		
		CookieSyncManager.getInstance().startSync();
		
		ActivityHooks.onResume(this);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// onCreate hands this history to restoreState when the activity is recreated.
		webView.saveState(outState);
	}

	@Override
	protected void onStart() {
		super.onStart();
		
		ActivityHooks.onStart(this);
		
		// Re-applies the chosen section whenever the activity starts.
		ActionBarHelper.updateActionBar(this.getSupportActionBar(), themeId);
	}

	@Override	
	protected void onStop() {
		super.onStop();
		
		ActivityHooks.onStop(this);
	}

	/** Hides the refresh spinner once the page has loaded; shows alerts and location prompts. */
	private static class Website345031ChromeClient extends WebChromeClient {
		private final Website345031 activity;

		Website345031ChromeClient(Website345031 activity, byte unused) {
			this.activity = activity;
		}

		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			// The start page counts as shown once it passes 35%.
			if (activity.progressRequested && (newProgress == 100 || (newProgress > 35 && activity
					.getString(R.string.Website345031_webview_content).equals(view.getUrl())))) {
				// Clearing the flag first stops further hiding and lets the next page start show
				// the spinner again. For example, the start address hides it at 36; any other page
				// needs 100.
				activity.progressRequested = false;
				activity.hideProgressIndicator();
			}
		}

		@Override
		public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
			// OK is the only way to close the alert, and it confirms the result so the script
			// continues; true means the WebView shows nothing itself.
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
							// false as the last argument means the answer is not kept, so the
							// origin will be asked again.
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
	private static class Website345031WebClient extends WebViewClient {
		private final Website345031 activity;

		Website345031WebClient(Website345031 activity, byte unused) {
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
				// The WebView is told to load the link here, so returning true stops it from
				// loading the URL a second time.
				view.loadUrl(url);
			}
			return true;
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			// Shows the spinner only when the flag goes from false to true.
			if (!activity.progressRequested) {
				activity.showProgressIndicator();
			}
			activity.progressRequested = true;
		}
	}

	/** Hands a download over to the browser or another app. */
	private static class Website345031DownloadListener implements DownloadListener {
		private final Website345031 activity;

		Website345031DownloadListener(Website345031 activity) {
			this.activity = activity;
		}

		public void onDownloadStart(String url, String userAgent, String contentDisposition,
				String mimetype, long contentLength) {
			try {
				// Only the URL is handed to the ACTION_VIEW handler; the remaining download
				// details are not used.
				activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
			} catch (ActivityNotFoundException e) {
				// Do nothing - no installed app can handle this download.
			}
		}
	}
}
