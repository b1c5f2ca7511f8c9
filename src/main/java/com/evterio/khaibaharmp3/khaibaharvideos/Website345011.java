/*
 * Shows bundled or remote pages in a WebView inside an ActionBarSherlock activity, with a spinner
 * in the action bar while pages load. onCreate sets up the view and picks the first page from
 * saved state, a navigation extra, or a default string resource. The loading flag is shared. The
 * view client sets it and shows the spinner when a page starts. The chrome client clears it and
 * hides the spinner once progress is far enough. onCreateOptionsMenu shows the spinner again if
 * loading began before the menu existed. Lifecycle callbacks go to ActivityHooks and pause or
 * resume the WebView and cookie syncing.
 */
package com.evterio.khaibaharmp3.khaibaharvideos;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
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

public class Website345011 extends SherlockActivity 
{
    /**
     * One ThemeHelper is shared by every instance of this activity; onCreate uses it to resolve
     * the "classic" theme for the action bar.
     */
    private static ThemeHelper themeHelper = new ThemeHelper(); 
    /**
     * -1 means no section has been chosen yet; onCreate replaces it with
     * ActionBarHelper.getSectionIndex, and configureActionBar and onStart use the result.
     */
    int themeMode = -1; 

    private int savedIndex = -1;  
    
    WebView webView;
    boolean flagUnused = false;
    /**
     * True from onPageStarted until onProgressChanged decides the page is done; it drives showing
     * and hiding the refresh spinner.
     */
    boolean loading = false;
    boolean geolocationEnabled = false;
	/**
	 * This one switch feeds four settings in onCreate: built-in zoom controls, zoom support,
	 * overview mode and wide viewport.
	 */
	private boolean zoomEnabled = true;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.website345011);

    	// The -1 sentinel is replaced with the section index before the action bar below is
    	// configured with it.
    	if(themeMode == -1)
    		themeMode = ActionBarHelper.getSectionIndex(this);

        // set action bar style and theme
        ActionBar ab = this.getSupportActionBar();
        if(ab != null)
        {
	        ActionBarHelper.setupActionBar(ab, false, themeHelper.resolveTheme(this,"classic"));
	        
	        ActionBarHelper.configureActionBar(this, ab, themeMode);
        }
        
		// Must run before onResume and onPause call CookieSyncManager.getInstance, which depends
		// on the instance created here.
		CookieSyncManager.createInstance(this);
        
        webView = (WebView)findViewById(R.id.webView1);
        // The chrome client handles progress, JavaScript alerts and geolocation prompts, and it
        // clears the shared loading flag.
        webView.setWebChromeClient(new Website345011ChromeClient());
        
    	if(geolocationEnabled)
    	{
    		webView.getSettings().setGeolocationEnabled(true);
            
    	}
    	
        // The view client redirects mailto links to an email chooser and sets the loading flag
        // when a page starts.
        webView.setWebViewClient(new Website345011ViewClient());
        
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        
        webView.getSettings().setDatabaseEnabled(true);
        // The database path is built from the package name, under the app's private data
        // directory.
        webView.getSettings().setDatabasePath("/data/data/"+ getPackageName() +"/databases/");
        
		webView.getSettings().setDomStorageEnabled(true);
        
        // WebSettings.PluginState exists from API level 8, so older platforms skip this call.
        if(Build.VERSION.SDK_INT > 7)
        	webView.getSettings().setPluginState(WebSettings.PluginState.ON);

		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);
        
        // Downloads are handed to another app instead of being fetched here.
        webView.setDownloadListener(new Website345011DownloadListener());
        
        // getStringExtra returns null for a missing key, so navpage can end up null; the check
        // below covers both null and empty.
        String navpage = "";
        Intent ni = getIntent();
        if(ni!=null)
        {
            navpage = ni.getStringExtra("com.evterio.khaibaharmp3.khaibaharvideos.NAVIGATION_PAGE");
        }

        if(savedInstanceState == null && navpage != null && !navpage.equals(""))
        {
        	String pageUrl = "file:///android_asset/Website345011" + navpage;
        	webView.loadUrl(pageUrl);
        } else if(savedInstanceState != null) {
            webView.restoreState(savedInstanceState);
        } else {
            webView.loadUrl(getString(R.string.Website345011_webview_content));
        }
        ActivityHooks.attachAds(this,(LinearLayout)findViewById(R.id.contentLayout),AdPlacement.NONE);
        ScreenHelper.setup(this);
    }

    private class Website345011ChromeClient extends WebChromeClient
	{
    	public void onProgressChanged(WebView view, int newProgress)
        {
            // Loading ends at 100 percent. It also ends above 35 percent when the view is on the
            // default page URL from resources. Example: at 40 percent on that URL the spinner
            // hides, while on any other page it stays until 100. Both branches need loading to be
            // true, so repeated callbacks after the end do nothing.
            if ((loading && newProgress == 100) || (loading && newProgress > 35 && Website345011.this.getString(R.string.Website345011_webview_content).equals(view.getUrl())))
        	{
        		flagUnused = false;
        		hideActionProgress();
        		loading = false;
        	}
        }
    	
		 /**
		  * Returning true tells the WebView the app shows the alert itself; the page's script
		  * waits until result.confirm runs.
		  */
		 public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
		    // The dialog is not cancelable and has only an OK button, so closing it goes through
		    // confirm.
		    new AlertDialog.Builder(view.getContext()).setTitle(R.string.app_name).setMessage(message).setPositiveButton(android.R.string.ok, new AlertDialog.OnClickListener() 
		    {
		        public void onClick(DialogInterface dialog, int which) 
		        {
		            result.confirm();
		        }
		    }).setCancelable(false).create().show();

		    return true;
		  };

        /**
         * OK grants location to the origin and Cancel denies it. The false last argument means the
         * answer is not retained, so the prompt can appear again for that origin.
         */
        public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback)
        {
            new AlertDialog.Builder(Website345011.this).setTitle(R.string.app_name).setMessage(origin + " would like to use your location.").setPositiveButton(android.R.string.ok, new AlertDialog.OnClickListener() 
            {
                public void onClick(DialogInterface dialog, int which) 
                {
                    callback.invoke(origin, true, false);
                }
            }).setNegativeButton(android.R.string.cancel, new AlertDialog.OnClickListener() 
            {
                public void onClick(DialogInterface dialog, int which) 
                {
                    callback.invoke(origin, false, false);
                }
            }).setCancelable(false).create().show();
        }
	}

    class Website345011DownloadListener implements DownloadListener
    {
        /**
         * Opens the download URL with ACTION_VIEW. If no installed app can handle it, the
         * ActivityNotFoundException is caught and nothing visible happens.
         */
        public void onDownloadStart(String url, String userAgent,
                String contentDisposition, String mimetype,
                long contentLength)
        {
            // hand the download over to another app
            Intent viewIntent = new Intent(Intent.ACTION_VIEW);
            viewIntent.setData(Uri.parse(url));
            try
            {
                startActivity(viewIntent);
            }
            catch (ActivityNotFoundException e)
            {
            }
        }
    }

    private class Website345011ViewClient extends WebViewClient 
    {
        
        /**
         * Both branches return true, so this code handles every navigation; ordinary links are
         * loaded into the same view with loadUrl.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url)
        {
        	if(url.startsWith("mailto:"))
        	{
        		Intent emailIntent = new Intent(Intent.ACTION_SEND);
        		String[] recipients = {java.net.URLDecoder.decode(url.substring(url.indexOf("mailto:")+7).split("\\?", 2)[0])};
        		emailIntent.putExtra(Intent.EXTRA_EMAIL, recipients);
        		emailIntent.setType("text/plain");
        		startActivity(Intent.createChooser(emailIntent, "Choose an Email client :"));
                return true;
            }
            else
            {
                webView.loadUrl(url);
                return true;
            }
        }
        
        /**
         * The spinner is shown only on the change into loading, so a page that starts while
         * another is loading does not show it twice.
         */
        public void onPageStarted(WebView view, String url, Bitmap favicon)
        {
        	if(!loading)
        		showActionProgress();
        	
        	loading = true;
        }
    }
    
    @Override 
    public void onBackPressed() { 
    	// ActivityHooks sees the back press before the default handling runs.
    	ActivityHooks.onBackPressed(this);
    	super.onBackPressed(); 
    } 

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
	    // Back first steps through the WebView history; only when there is no earlier page does
	    // the key fall through to the activity's default handling.
	    if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) 
	    {
	        webView.goBack();
	        return true;
	    }
	    return super.onKeyDown(keyCode, event);
	}
    
    @SuppressWarnings("unused")
	@ Override 
    protected Dialog onCreateDialog(int id) 
    {
         Dialog dialog;
         switch(id) 
         {
                             // Dialog id 0 comes from DialogFactory; every other id goes to the
                             // default implementation.
                             case 0:            
                                 return DialogFactory.createDialog(this);
             default: 
                 dialog = super.onCreateDialog(id); 
         } 
         return dialog; 
    }
    
    
    public boolean onCreateOptionsMenu(Menu menu) 
    {
        MenuInflater inflater = getSupportMenuInflater(); 
        inflater.inflate(R.menu.webview_options_menu, menu);
        
        ActionBarHelper.setupMenu(inflater, menu, false);

		refreshItem = menu.findItem(R.id.refresh);
		
		// Covers a page that started loading before the menu existed, when showActionProgress had
		// no item to change.
		if(loading)
			showActionProgress();
		
        return super.onCreateOptionsMenu(menu);
    }
    
    /**
     * Stays null until onCreateOptionsMenu runs; both spinner methods check for null, so page
     * callbacks that arrive earlier do nothing.
     */
    private MenuItem refreshItem;
    
    protected final void showActionProgress()
    {
    	if(refreshItem != null)
    		refreshItem.setActionView(R.layout.actionbar_indeterminate_progress);
    }

    protected final void hideActionProgress()
    {
    	if(refreshItem != null)
    		refreshItem.setActionView(null);
    }

    public boolean onOptionsItemSelected(MenuItem item) 
    {
		// Returns false only when neither the refresh case, ActionBarHelper nor the superclass
		// handles the item.
		boolean handled = true;
		int id = item.getItemId( );

		switch (id)
		{
			case R.id.refresh:
			{
	            if(webView != null)
	            {
	            	// Reloading starts the page again, so onPageStarted turns the spinner back on.
	            	webView.reload();
	            }
	            break;
			}
			default:
				if(!ActionBarHelper.handleMenuItem(this, item))
				{
					if(!super.onOptionsItemSelected(item))
					{
						handled = false;
					}
				}
			break;
		}

		return handled;        
    }
    
    @Override
    protected void onResume()
    {
        super.onResume();
		// The WebView is resumed through reflection; see invokeWebViewMethod.
		invokeWebViewMethod("onResume");
		CookieSyncManager.getInstance().startSync();
		
    	ActivityHooks.onResume(this);
    }

    @Override
    protected void onPause()
    {
    	// ActivityHooks is told before the superclass pause, while onResume tells it after the
    	// superclass resume.
    	ActivityHooks.onPause(this);
    	
        super.onPause();
		invokeWebViewMethod("onPause");
		CookieSyncManager.getInstance().stopSync();
    }

    /**
     * Calls a public no-argument WebView method by name through reflection. Lookup and invocation
     * failures are caught and ignored, so where the method is missing the call does nothing.
     * Nothing happens before the WebView field is set.
     */
    private void invokeWebViewMethod(String name)
    {
        if(webView != null)
        {
	        Class<WebView> webViewClass = WebView.class;
	        Method method;
			try 
			{
				method = webViewClass.getMethod(name);
		        method.invoke(this.webView);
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

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) 
    {
        super.onPrepareDialog(id, dialog);
    }
    
    @Override
    protected void onSaveInstanceState(Bundle outState) 
    {
    	super.onSaveInstanceState(outState);
    	// Writes the WebView history into the bundle that onCreate later passes to restoreState.
    	webView.saveState(outState);
    }
    
    @Override
	protected void onStart()
	{
		super.onStart();
		
    	ActivityHooks.onStart(this);
    	// Reapplies the action bar look for themeMode each time the activity becomes visible.
    	ActionBarHelper.updateActionBar(getSupportActionBar(), themeMode);
	}

	@Override
	protected void onDestroy()
	{
    	ActivityHooks.onDestroy(this);
    	
		super.onDestroy();
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		
    	ActivityHooks.onStop(this);
	}	
    
}
