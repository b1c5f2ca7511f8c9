/*
 * Hosts one WebView screen that shows bundled asset pages or a configured start page, and wires it
 * into the shared action bar, ad and lifecycle helpers. onCreate sets up the WebView, attaches the
 * chrome client, page client and download listener, then picks what to load: saved state, an asset
 * page named in the launch intent, or the start page. The loading flag and refreshItem are shared
 * between the activity and its callbacks. onPageStarted sets the flag and shows the spinner,
 * onProgressChanged clears it and hides the spinner, and onCreateOptionsMenu shows the spinner
 * again if the menu is built while a load is running. Lifecycle methods forward to ActivityHooks
 * and pause or resume the WebView and cookie syncing together.
 */
package com.evterio.khaibaharmp3.khaibaharvideos;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.MailTo;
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
import java.net.URI;
import java.net.URISyntaxException;

public class Website345026 extends SherlockActivity
{
	/**
	 * Shared by every instance of this activity; onCreate uses it to resolve the action bar theme.
	 */
	private static ThemeHelper themeHelper = new ThemeHelper();
	WebView webView;
	/**
	 * Section index for the action bar, where -1 means not yet known, so onCreate looks it up
	 * before the action bar and onStart use it.
	 */
	int themeIndex = -1;
	private int pendingThemeIndex = -1;
	
	// Calls a no-argument WebView method by name; failures are ignored.
	private void invokeWebViewMethod(String methodName)
	{
		if(webView != null)
    	{
    		try
    		{
    			// getMethod finds only public methods, including inherited ones.
    			Method webViewMethod = WebView.class.getMethod(methodName);
    			webViewMethod.invoke(webView);
    		}
    		catch (NoSuchMethodException e)
    		{
    		}
    		catch (IllegalAccessException e)
    		{
    		}
    		catch (InvocationTargetException e)
    		{
    		}
    	}
	}
	
	// Checks that a file URL resolves to a location under the given asset path.
	private static boolean isUnderAssetPath(String url, String assetPath)
	{
		try
		{
			String path = new URI(url).normalize().getPath();
			if(path == null || !path.startsWith(assetPath))
			{
				return false;
			}
			// Any '..' that normalizing leaves in place rejects the URL, even when the prefix
			// matched.
			for(String segment : path.split("/"))
			{
				if(segment.equals(".."))
				{
					return false;
				}
			}
			return true;
		}
		catch (URISyntaxException e)
		{
			// A string that is not a valid URI, such as one with a space, counts as outside the
			// path.
			return false;
		}
	}
	
	private MenuItem refreshItem;

	/**
	 * Does nothing until onCreateOptionsMenu has set refreshItem.
	 */
	protected final void showRefreshProgress()
	{
		if(refreshItem != null)
		{
			refreshItem.setActionView(R.layout.actionbar_indeterminate_progress);
		}
	}
	
	protected final void hideRefreshProgress()
	{
		if(refreshItem != null)
		{
			// Clearing the action view shows the plain refresh item again.
			refreshItem.setActionView(null);
		}
	}
	
	boolean unusedFlag = false;
	
	/**
	 * True from onPageStarted until onProgressChanged decides the page is shown;
	 * onCreateOptionsMenu reads it to restore the spinner.
	 */
	boolean loading = false;
    
    boolean geolocationEnabled = false;
    
    @Override
	public void onBackPressed()
	{
		ActivityHooks.onBackPressed(this);
		super.onBackPressed();
	}
    
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.website345026);
        
        // A value already set is kept; only the -1 default triggers the lookup.
        if(themeIndex == -1)
		{
        	themeIndex = ActionBarHelper.getSectionIndex(this);
		}
		
		ActionBar actionBar = getSupportActionBar();
		
		if(actionBar != null)
		{
			ActionBarHelper.setupActionBar(actionBar, false, themeHelper.resolveTheme(this, "classic"));
			ActionBarHelper.configureActionBar(this, actionBar, themeIndex);
		}
        
        // CookieSyncManager must exist before onResume and onPause call getInstance on it.
        CookieSyncManager.createInstance(this);
        
        webView = (WebView) findViewById(R.id.webView1);
        
        webView.setWebChromeClient(new WebChromeHandler2(this, (byte) 0));
        
        // Geolocation is turned on only if this flag is set before onCreate runs;
        // WebChromeHandler2 shows the permission prompt.
        if(geolocationEnabled)
        {
          webView.getSettings().setGeolocationEnabled(true);
        }
        
        webView.setWebViewClient(new WebViewHandler(this, (byte) 0));

        webView.getSettings().setJavaScriptEnabled(true);
    	webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
    	webView.getSettings().setLightTouchEnabled(true);
        
        webView.getSettings().setDatabaseEnabled(true);
        
        webView.getSettings().setDatabasePath("/data/data/" + this.getPackageName() + "/databases/");
        
        webView.getSettings().setDomStorageEnabled(true);
        
        // SDK_INT above 7 means API 8 or later, the first level that has setPluginState.
        if(Build.VERSION.SDK_INT > 7)
        {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }

        // zoomEnabled is declared further down, but field initializers run before onCreate, so it
        // is already true here; one flag drives zoom controls, zoom support, overview mode and
        // wide viewport.
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);
        
        webView.setDownloadListener(new WebDownloadListener(this));
        
        // getStringExtra returns null when the extra is absent, and the null check below covers
        // that.
        String navigationPage = "";
        
        Intent intent = getIntent();
        
        if(intent != null)
        {
        	navigationPage = intent.getStringExtra("com.evterio.khaibaharmp3.khaibaharvideos.NAVIGATION_PAGE");
        }
        
        // Saved state, when there is any, is restored. Otherwise a page from the intent is loaded
        // only if it passes the path check, and failing that the default content is loaded.
        if(savedInstanceState == null && navigationPage!=null && !navigationPage.equals("")
        		&& isUnderAssetPath("file:///android_asset/Website345026" + navigationPage, "/android_asset/Website345026/"))
        {
            webView.loadUrl("file:///android_asset/Website345026" + navigationPage);
        }
        else if(savedInstanceState != null)
        {
        	// Restores the page and back history that onSaveInstanceState stored, for example
        	// after a rotation.
        	webView.restoreState(savedInstanceState);
        }
        else
        {
            // The start page URL is a string resource, the same one onProgressChanged compares
            // against.
            webView.loadUrl(this.getString(R.string.Website345026_webview_content));
        }
        
        // Runs after setContentView so the contentLayout lookup finds the view.
        ActivityHooks.attachAds(this, (LinearLayout)findViewById(R.id.contentLayout), AdPlacement.NONE);
        
        ScreenHelper.setup(this);
    }
    
    private boolean zoomEnabled = true;
    
    @Override
    protected Dialog onCreateDialog(int id)
    {
    	Dialog dialog;
    	
    	switch (id)
    	{
    	// Id 0 is built by DialogFactory; other ids go to the default handling.
    	case 0:
    		dialog = DialogFactory.createDialog(this);
    		break;
    	default:
    		dialog = super.onCreateDialog(id);
    	}
    	
    	return dialog;
    }
    
    @Override
	public boolean onCreateOptionsMenu(com.actionbarsherlock.view.Menu menu)
	{
    	MenuInflater menuInflater = getSupportMenuInflater();
		menuInflater.inflate(R.menu.webview_options_menu, menu);
		
		ActionBarHelper.setupMenu(menuInflater, menu, false);
		
		// Kept so the spinner methods can swap its action view; the menu can be built after a page
		// has started loading, hence the loading check.
		refreshItem = menu.findItem(R.id.refresh);
		
		if(loading)
		{
			this.showRefreshProgress();
		}
		
		return super.onCreateOptionsMenu(menu);
	}
    
    @Override
    protected void onDestroy()
    {
    	ActivityHooks.onDestroy(this);
    	super.onDestroy();
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) 
    {
        // Back steps through the WebView history first; only when there is none does the key go on
        // to the default handling.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) 
        {
        	webView.goBack();        
        	return true;
        }
        
        return super.onKeyDown(keyCode, event);
    }
    
    @Override
	public boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem item)
	{
    	int itemId = item.getItemId();
    	
    	// Starts true so the refresh branch reports the item as handled; it turns false only when
    	// neither ActionBarHelper nor the superclass handles the item.
    	boolean result = true;

		switch (itemId)
		{
		case R.id.refresh:
			if(webView != null)
			{
				webView.reload();
			}
			break;
		default:
			if (!ActionBarHelper.handleMenuItem(this, item))
			{
				if (!super.onOptionsItemSelected(item))
				{
					result = false;
				}
			}
		}
		
		return result;
	}
    
    @Override
	protected void onPause()
    {
    	ActivityHooks.onPause(this);
		super.onPause();
		// The WebView is paused after super.onPause and cookie sync stops last; onResume runs the
		// same steps in reverse, with the hooks last.
		this.invokeWebViewMethod("onPause");
		CookieSyncManager.getInstance().stopSync();
	}
    
    @Override
	protected void onPrepareDialog(int id, Dialog dialog)
    {
		super.onPrepareDialog(id, dialog);
	}
    
	@Override
	protected void onResume()
	{
		super.onResume();
		this.invokeWebViewMethod("onResume");
		CookieSyncManager.getInstance().startSync();
		ActivityHooks.onResume(this);
	}
	
	@Override
    protected void onSaveInstanceState(Bundle outState) 
    {
        super.onSaveInstanceState(outState);
        // Writes the WebView state into the same bundle that onCreate later passes to
        // restoreState.
        webView.saveState(outState);
    }
	
	@Override
	protected void onStart()
	{
		super.onStart();
		
		ActivityHooks.onStart(this);
		
		// Runs on every start, so the action bar is updated with themeIndex each time the screen
		// returns.
		ActionBarHelper.updateActionBar(getSupportActionBar(), themeIndex);
	}
	
	@Override
	protected void onStop()
	{
		super.onStop();
		
		ActivityHooks.onStop(this);
	}

	/** Hides the refresh spinner once the page has loaded; shows alerts and location prompts. */
	private static class WebChromeHandler2 extends WebChromeClient
	{
		private final Website345026 activity;

		WebChromeHandler2(Website345026 activity, byte unused)
		{
			this.activity = activity;
		}

		@Override
		public void onProgressChanged(WebView view, int newProgress)
		{
			// The start page counts as shown once it passes 35%.
			if (activity.loading && (newProgress == 100 || (newProgress > 35 && activity
					.getString(R.string.Website345026_webview_content).equals(view.getUrl()))))
			{
				// Example: the start page hides the spinner at 40 percent, while any other page
				// waits for 100; clearing the flag makes later progress events for the same load
				// do nothing.
				activity.loading = false;
				activity.hideRefreshProgress();
			}
		}

		@Override
		public boolean onJsAlert(WebView view, String url, String message, final JsResult result)
		{
			// The dialog cannot be cancelled, so the script waits until OK calls confirm;
			// returning true tells the WebView the alert is handled here.
			new AlertDialog.Builder(view.getContext()).setTitle(R.string.app_name).setMessage(message)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int which)
						{
							result.confirm();
						}
					}).setCancelable(false).create().show();
			return true;
		}

		@Override
		public void onGeolocationPermissionsShowPrompt(final String origin,
				final GeolocationPermissions.Callback callback)
		{
			new AlertDialog.Builder(activity).setTitle(R.string.app_name)
					.setMessage(origin + " would like to use your location.")
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int which)
						{
							// The false third argument means the answer is not retained, so the
							// same origin can be prompted again later.
							callback.invoke(origin, true, false);
						}
					}).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int which)
						{
							callback.invoke(origin, false, false);
						}
					}).setCancelable(false).create().show();
		}
	}

	/** Opens mailto links in an email app chosen by the user; every other link loads in this WebView. */
	private static class WebViewHandler extends WebViewClient
	{
		private final Website345026 activity;

		WebViewHandler(Website345026 activity, byte unused)
		{
			this.activity = activity;
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url)
		{
			if (url.startsWith("mailto:"))
			{
				Intent emailIntent = new Intent(Intent.ACTION_SEND);
				MailTo mailTo = MailTo.parse(url);
				// getTo returns the whole to field as one string, which becomes the single entry
				// of the recipients array.
				String[] recipients = {mailTo.getTo()};
				emailIntent.putExtra(Intent.EXTRA_EMAIL, recipients);
				emailIntent.putExtra(Intent.EXTRA_SUBJECT, mailTo.getSubject());
				emailIntent.putExtra(Intent.EXTRA_TEXT, mailTo.getBody());
				emailIntent.setType("text/plain");
				activity.startActivity(Intent.createChooser(emailIntent, "Choose an Email client :"));
			}
			else
			{
				// Loading the URL here and returning true keeps navigation inside this WebView.
				view.loadUrl(url);
			}
			return true;
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon)
		{
			// Only the first start of a load shows the spinner; a page that starts again while the
			// flag is set leaves it in place.
			if (!activity.loading)
			{
				activity.showRefreshProgress();
			}
			activity.loading = true;
		}
	}

	/** Hands a download over to the browser or another app. */
	private static class WebDownloadListener implements DownloadListener
	{
		private final Website345026 activity;

		WebDownloadListener(Website345026 activity)
		{
			this.activity = activity;
		}

		public void onDownloadStart(String url, String userAgent, String contentDisposition,
				String mimetype, long contentLength)
		{
			try
			{
				// The URL goes out as a VIEW intent; the WebView does not save the file itself.
				activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
			}
			catch (ActivityNotFoundException e)
			{
				// Do nothing - no installed app can handle this download.
			}
		}
	}
}
