/*
 * Dialog hosting a WebView that opens a URL fetched from a Platform and lets subclasses intercept
 * page loads. onCreate builds the layout, then an AsyncTask asks the platform for the URL off the
 * UI thread and loads it when the device is online. The WebViewClient calls onPageStart for each
 * page; a true return stops loading and closes the dialog, which is how subclasses catch
 * redirects. share() runs the platform's share at most once per dialog, on its own thread.
 */
package com.fenrilin.component;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.fenrilin.core.Constants;
import com.fenrilin.platform.Platform;
import com.fenrilin.utils.BSUtils;

public class BrowserDialog extends Dialog {

	protected WebView browser;
	protected Button backButton;
	protected ProgressBar progressBar;
	protected RelativeLayout content;
	
	protected boolean autoClose;
	
	protected Platform platform;
	/**
	 * Guards share() so that a second call, from any thread, does nothing; it is only read and set
	 * under the dialog's lock.
	 */
	private boolean hasShared = false;
	
	public BrowserDialog(Context context, Platform impl) {
		this(context, impl, false);
	}
	
	public BrowserDialog(Context context, Platform impl, boolean autoShare) {
		super(context);
		
		this.platform = impl;
		this.autoClose = autoShare;
	}

	protected void onCreate (Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		this.progressBar = new ProgressBar(getContext());
		this.content = new RelativeLayout(getContext());
		
		// Window features must be requested before any content view is added, so this comes ahead
		// of addContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		Display display = getWindow().getWindowManager().getDefaultDisplay();
		float scale = getContext().getResources().getDisplayMetrics().density;
		// Portrait sizes are used when the display is narrower than it is tall; a square display
		// takes the landscape pair.
		float[] dimensions =
			display.getWidth() < display.getHeight() ? 
			Constants.DIMENSIONS_PORTRAIT :
			Constants.DIMENSIONS_LANDSCAPE;
        // Dimensions are in dp, scaled by density and rounded to the nearest pixel: 301 dp at
        // density 1.5 is 451.5, plus 0.5 gives 452.0, which truncates to 452.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                (int) (dimensions[0]*scale + 0.5f),
                (int) (dimensions[1]*scale + 0.5f));
        
		// initWebView fills content, so it runs before content is added to the window.
		initWebView();
        addContentView(content, params);
        setCanceledOnTouchOutside(true);
        
        // Loading starts only after the WebView exists, because onPostExecute calls
        // browser.loadUrl.
        new AsynOpenUrl(platform).execute();
	}	
	
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back consumes the key, stops the page and closes the dialog if it is still shown; other
		// keys go to Dialog.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			browser.stopLoading();
			if(isShowing())
				dismiss();
			return true;
		}
		return super.onKeyDown(keyCode,event);
	}

	@SuppressWarnings("deprecation")
	@SuppressLint("SetJavaScriptEnabled") 
    protected void initWebView() {
		this.browser =new WebView(getContext());
		// Passwords and form data typed into platform pages are not stored by the WebView.
		browser.getSettings().setSavePassword(false); 
		browser.getSettings().setSaveFormData(false);
		browser.getSettings().setJavaScriptEnabled(true);
		
		browser.getSettings().setBuiltInZoomControls(true);
		browser.getSettings().setSupportZoom(true);
		browser.setInitialScale(70);
		browser.setWebViewClient(createWebViewClient());
		// JavaScript alerts become native dialogs. They are non-cancelable so the JsResult is
		// always confirmed through the button and the page script is released.
		browser.setWebChromeClient(new WebChromeClient(){
			  @Override
			  public boolean onJsAlert(WebView view,String url, final String message, final JsResult result) {
				  AlertDialog.Builder  builderJS =new AlertDialog.Builder(getContext()).setTitle("Alert").
						  setMessage(message)
						  .setPositiveButton("ok",new DialogInterface.OnClickListener(){
							@Override
							public void onClick(DialogInterface dialog,int which) {
								result.confirm();
							}
						 });
				  builderJS.setCancelable(false);
				  builderJS.create();
				  builderJS.show();
				  return true;
			   }
			 });
		
		FrameLayout.LayoutParams webViewParams = new FrameLayout.LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		browser.setLayoutParams(webViewParams);
		
		// The progress bar is added after the WebView so it draws on top, centred over the page.
		RelativeLayout.LayoutParams webParams = new RelativeLayout.LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		webParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		content.addView(browser, webParams);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.CENTER_IN_PARENT);
		content.addView(progressBar, params);
		
	}
	
	/**
	 * Synchronized because AuthorizeDialog reads the platform from a worker thread.
	 */
	public synchronized Platform getPlatform() {
		return platform;
	}

	/**
	 * Hook for subclasses, called on every page start; returning true stops the load and dismisses
	 * the dialog. The default lets every page load.
	 */
	protected boolean onPageStart(WebView view, String url, Bitmap favicon) {
		return false;
	}

	protected WebViewClient createWebViewClient() {
		return new WebViewClient() {

	        @Override
	        public void onPageStarted(WebView view, String url, Bitmap favicon) {
	        	// The spinner shows on every page start and is hidden on finish, on error or when
	        	// a subclass intercepts the page.
	        	progressBar.setVisibility(View.VISIBLE);
				if (!onPageStart(view, url, favicon)) {
					super.onPageStarted(view, url, favicon);
				} else {
		        	browser.stopLoading();
		        	progressBar.setVisibility(View.INVISIBLE);
		        	dismiss();
				}
	        }
	        
	        @SuppressLint("NewApi")
	        @Override
	        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
	        	// refuse pages whose certificate cannot be verified
	        	handler.cancel();
	        }

	        public void onPageFinished(WebView view, String url) {        
	        	progressBar.setVisibility(View.INVISIBLE);
	            super.onPageFinished(view, url);
	        }
	
	        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
	        	progressBar.setVisibility(View.INVISIBLE);
				Log.e("bshare::receivedError", description);
				// A load error closes the dialog rather than leaving an error page on screen.
				dismiss();
				super.onReceivedError(view, errorCode, description, failingUrl);
	        }
	        
	    } ;
		
	}
	
	public void share() {
		
		// Check-and-set under the lock so two concurrent callers cannot both start a share.
		synchronized (this) {
			if (hasShared) {
				return;
			} else {
				hasShared = true;
			}
		}
		
		Log.d("bshare::share", platform.toString());
		
		// platform.share runs on a new thread so the caller, possibly the UI thread, is not
		// blocked.
		new Thread(new Runnable() {
			@Override
			public void run() {
				platform.share();
			}
		}).start();
	}
	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// Mirrors onKeyDown for back; unlike it, every other key returns false without reaching
		// Dialog's handler.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			progressBar.setVisibility(View.INVISIBLE);
			browser.stopLoading();
			dismiss();
			return true;
		}
		return false;
	}
	
	/**
	 * Fetches the page URL from the platform in the background and loads it on the UI thread.
	 */
	class AsynOpenUrl extends AsyncTask<Object, Object, String> {

		/**
		 * Shadows the dialog's field; the task uses the platform it was given at construction.
		 */
		private Platform platform;
		
		public AsynOpenUrl(Platform platform) {
			super();
			this.platform = platform;
		}

		@Override
		protected void onPreExecute() {
			progressBar.setVisibility(View.VISIBLE);
		}

		@Override
		protected String doInBackground(Object... params) {
			return platform.getUrl();
		}
		
		@Override
		protected void onPostExecute(String url) {
			// An empty URL only hides the spinner and leaves the dialog open and blank. When the
			// device is offline, a toast is shown and the dialog closes.
			if (! TextUtils.isEmpty(url)) {
				if(BSUtils.isOnline(getContext()))
					browser.loadUrl(url);
				else{
					String msg =getContext().getString(BSUtils.getResourseIdByName(getContext(), "string", "bshare_error_msg_offline"));
					BSUtils.showNotificationToast(msg,getContext());
					dismiss();
				}
			} else {
				progressBar.setVisibility(View.INVISIBLE);
			}
		}
	
	}

}
