package com.evterio.khaibaharmp3.khaibaharvideos;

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

/**
 * Screen that shows one web page in a WebView: a bundled asset picked by an intent extra, or else
 * the address in the Website345000_webview_content string.
 */
public class Website345000 extends SherlockActivity {
    WebView webView;

    private static ThemeHelper themeHelper = new ThemeHelper();
    int actionBarStyle = -1;
    private int cachedValue = -1;    
    private MenuItem refreshItem;
    boolean loadingFlag = false;
    boolean showRefreshProgress = false;
    boolean geolocationEnabled = false;
    private boolean zoomEnabled = true;

    // Invoke method on the WebView, if it exists 
    private void invokeWebViewMethod(String methodName) {
        if (webView != null) {
            try {
                // getMethod finds only public methods with no parameters. A missing method, a
                // blocked call or an exception thrown inside it is swallowed, so the call then
                // does nothing.
                Method method = WebView.class.getMethod(methodName);
                method.invoke(webView);
            } catch (NoSuchMethodException e) {
            } catch (IllegalAccessException e) {
            } catch (InvocationTargetException e) {
            }
        }
    }

    /**
     * Start the refresh animation in the action bar
     */
    protected final void showProgress() {
    	// refreshItem stays null until onCreateOptionsMenu has run, so earlier calls do nothing;
    	// showRefreshProgress lets the menu start the spinner later.
    	if(refreshItem != null) {
            refreshItem.setActionView(R.layout.actionbar_indeterminate_progress);
    	}
    }

    /**
     * Stop the refresh animation in the action bar
     */
    protected final void hideProgress() {
    	if(refreshItem != null) {
    		refreshItem.setActionView(null);    		
    	}
    }

   @Override
   public void onCreate(Bundle savedInstanceState) {
       super.onCreate(savedInstanceState);

       setContentView(R.layout.website345000);

       //Set the requested theme
       if(actionBarStyle == -1) {
       	// -1 means no style chosen yet, so the helper is asked only while the field still holds
       	// it.
       	actionBarStyle = ActionBarHelper.getSectionIndex(this);
    	}
       ActionBar myActionBar = getSupportActionBar();
       if(myActionBar != null) {
    	   ActionBarHelper.setupActionBar(myActionBar, false, themeHelper.resolveTheme(this, "classic"));
    	   ActionBarHelper.configureActionBar(this, myActionBar, actionBarStyle);
       }
              
       //Required call in order to use cookies with webview
       CookieSyncManager.createInstance(this);

       //Initialize WebView
       webView = (WebView) findViewById(R.id.webView1); 
       webView.setWebChromeClient(new Website345000ChromeClient(this, (byte) 0));
       // Geolocation is turned on only if the flag is already true when onCreate gets here;
       // setting it afterwards does not reach this WebView.
       if(geolocationEnabled) {
    	   webView.getSettings().setGeolocationEnabled(true);	           
       }
       webView.setWebViewClient(new Website345000PageClient(this, (byte) 0));
       
       //Allows the use of JavaScript
       webView.getSettings().setJavaScriptEnabled(true);
       webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
       webView.getSettings().setLightTouchEnabled(true);
       
       //Allows persistent HTML5 local storage / web SQL database
       webView.getSettings().setDatabaseEnabled(true);
       // Keeps web databases inside the app's own data folder, e.g.
       // /data/data/<package>/databases/.
       webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
       webView.getSettings().setDomStorageEnabled(true);
       
       //Allows plugins (such as Adobe Flash Player) to be used with the WebView
       if(Build.VERSION.SDK_INT>7) {
           // setPluginState exists only from API level 8, hence the version check.
           webView.getSettings().setPluginState(WebSettings.PluginState.ON);	   
       }
       
       //Allows zooming in / out of the WebView
       webView.getSettings().setBuiltInZoomControls(zoomEnabled);
       // One flag drives all four settings, so turning zoom off also turns off overview mode and
       // the wide viewport.
       webView.getSettings().setSupportZoom(zoomEnabled);
       webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
       webView.getSettings().setUseWideViewPort(zoomEnabled);
       
       //Allows file downloads in the WebView
       webView.setDownloadListener(new Website345000DownloadHandler(this));
       
       // Stays "" when there is no intent. getStringExtra returns null when the extra is absent,
       // and both null and "" fall through to the else branch.
       String pageString = "";
       Intent myIntent = getIntent();
       if(myIntent != null) {
          pageString = myIntent.getStringExtra("com.evterio.khaibaharmp3.khaibaharvideos.NAVIGATION_PAGE");
       }           
       
       // Saved state wins over the page extra, so after a rotation the back history is restored
       // instead of that page loading again.
       if(savedInstanceState == null && pageString != null && !pageString.equals("")) {
          String assetPath = "file:///android_asset/Website345000" + pageString;
          webView.loadUrl(assetPath);
       }
       else {
          if (savedInstanceState != null) {
             //If there's an instance state we recover the WebView state
             webView.restoreState(savedInstanceState);
          }
          else {
        	   webView.loadUrl(getString(R.string.Website345000_webview_content));
          }
       }

       LinearLayout rootLayout = (LinearLayout) findViewById(R.id.contentLayout);
       ActivityHooks.attachAds(this, rootLayout, AdPlacement.NONE);

       ScreenHelper.setup(this);
   }
    
	@Override
	protected void onStart() {
		super.onStart();
		ActivityHooks.onStart(this);
		ActionBarHelper.updateActionBar(this.getSupportActionBar(), actionBarStyle);
	}

   //To save the webview state on orientation change etc.
   @Override
    protected void onSaveInstanceState(Bundle outState) {
        // The WebView's state goes into the bundle beside the superclass state; onCreate reads it
        // back whenever the activity is recreated.
        super.onSaveInstanceState(outState);
        webView.saveState(outState);
    }

	   @Override
	   public void onBackPressed() {
		   ActivityHooks.onBackPressed(this);
		   super.onBackPressed();
	   }

	   @Override
	   public boolean onCreateOptionsMenu(Menu menu) {
	       MenuInflater inflater = getSupportMenuInflater();
	       inflater.inflate(R.menu.webview_options_menu, menu);
	       
	       ActionBarHelper.setupMenu(inflater, menu, false);
	       
	       //Keep a reference to the Refresh icon.  This will be useful later for starting and stopping the refresh animation
	       refreshItem = menu.findItem(R.id.refresh);
	       // Progress may have been asked for before the menu existed; start the spinner now that
	       // refreshItem is known.
	       if(showRefreshProgress) {
	    	   showProgress();
	       }
	       return super.onCreateOptionsMenu(menu);
	   }

	   @Override
	   public boolean onOptionsItemSelected(MenuItem item) {
		   boolean handled = true;
	       switch (item.getItemId()) {
	           case R.id.refresh:
	               if(webView != null) {
	                  // The refresh item is reported as handled even when there is no WebView.
	                  webView.reload();
	               }
	               break;
	           default:
			       // Other items go to ActionBarHelper first and reach the superclass only if it
			       // does not handle them.
			       if(!ActionBarHelper.handleMenuItem(this, item)) {
			           handled = super.onOptionsItemSelected(item);    
			       }
	               break;
	       }
	       return handled;
	   }

	   @Override
	   protected void onStop() {
	      super.onStop();
	      ActivityHooks.onStop(this);
	   }

	   @Override
	   protected Dialog onCreateDialog(int id) {
	       switch(id) {
	       case 0:
	           // Dialog id 0 is built by DialogFactory; every other id gets the default.
	           return DialogFactory.createDialog(this);
	           default:
	               Dialog dialog = super.onCreateDialog(id);
	               return dialog;
	       }
	   }

	   @Override
	   protected void onPrepareDialog(int id, Dialog dialog) {
	       super.onPrepareDialog(id, dialog);
	   }

	   // Stop any video / animation playback when the activity goes into the background.  
	   @Override
	   protected void onPause() {
		   ActivityHooks.onPause(this);
	      // Order mirrors onResume: the hooks run before the superclass here and after it there.
	      super.onPause();
	      invokeWebViewMethod("onPause");
	      // getInstance works only after createInstance in onCreate; otherwise it throws
	      // IllegalStateException.
	      CookieSyncManager.getInstance().stopSync();
	   }

	   //Resume any video / animation playback when the activity comes back to the foreground.
	   @Override
	   protected void onResume() {
	      super.onResume();      
	      invokeWebViewMethod("onResume");
	      CookieSyncManager.getInstance().startSync();
		   ActivityHooks.onResume(this);
	   }
	  
	   // Handle hardware back button pressed events
	   @Override
	   public boolean onKeyDown(int keyCode, KeyEvent event) {
	       // Back first walks the WebView's history; only with none left does the key reach the
	       // superclass and so onBackPressed.
	       if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
	           webView.goBack();
	           return true;
	       }
	       return super.onKeyDown(keyCode, event);
	   }

	   @Override
	   protected void onDestroy() {
		   ActivityHooks.onDestroy(this);
	      super.onDestroy();
	   }
    

    /** Hides the refresh spinner once the page has loaded; shows alerts and location prompts. */
    private static class Website345000ChromeClient extends WebChromeClient {
        private final Website345000 activity;

        Website345000ChromeClient(Website345000 activity, byte unused) {
            this.activity = activity;
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            // The start page counts as shown once it passes 35%.
            if (activity.showRefreshProgress && (newProgress == 100 || (newProgress > 35 && activity
                    .getString(R.string.Website345000_webview_content).equals(view.getUrl())))) {
                activity.showRefreshProgress = false;
                activity.hideProgress();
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
    private static class Website345000PageClient extends WebViewClient {
        private final Website345000 activity;

        Website345000PageClient(Website345000 activity, byte unused) {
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
            if (!activity.showRefreshProgress) {
                activity.showProgress();
            }
            activity.showRefreshProgress = true;
        }
    }

    /** Hands a download over to the browser or another app. */
    private static class Website345000DownloadHandler implements DownloadListener {
        private final Website345000 activity;

        Website345000DownloadHandler(Website345000 activity) {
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
