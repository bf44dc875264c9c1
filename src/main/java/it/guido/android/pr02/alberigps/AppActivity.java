/*
 * Shows a fixed support page inside an embedded WebView with JavaScript enabled, and keeps every
 * followed link inside that view. A progress dialog opened in onCreate is closed when a page
 * finishes loading or when the activity is destroyed. A load error loads about:home and shows an
 * alert whose button ends the activity. The back key walks the WebView history before falling back
 * to the default behaviour.
 */
package it.guido.android.pr02.alberigps;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class AppActivity extends Activity {
	
	  private WebView webview;
	  private ProgressDialog progressBar;

	  final Activity activity = this;
	  
	  @Override
	  public void onCreate(Bundle savedInstanceState) {
		  
	    super.onCreate(savedInstanceState);
		setContentView(R.layout.web);
	    
	    webview = (WebView) findViewById(R.id.webview);
	    webview.getSettings().setJavaScriptEnabled(true);
	    webview.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
	    // Built once and captured by the error callback, so repeated errors reuse this same
	    // dialog.
	    final AlertDialog alertDialog = new AlertDialog.Builder(this).create();
	    progressBar = ProgressDialog.show(this, "", "Caricamento in corso ...");
	    webview.setWebViewClient(new WebViewClient() {
	    	
		      @Override
		      public boolean shouldOverrideUrlLoading(WebView view, String url) {
		        // Loading the URL here and returning true keeps navigation in this WebView instead
		        // of handing it to another app.
		        view.loadUrl(url);
		        return true;
		      }
		      
		      @Override
		      public void onPageFinished(WebView view, String url) {
		        // onPageFinished runs for every page, including later links and the about:home
		        // load, so the check makes only the first call dismiss the dialog.
		        if (progressBar.isShowing()) {
		          progressBar.dismiss();
		        	}
		      	}
		      
				@Override	
				public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				      
					// Replaces the failed page before the alert is shown.
					webview.loadUrl("about:home");
					alertDialog.setTitle("");
				    alertDialog.setMessage("Connessione internet non disponibile");
				    alertDialog.setButton("Chiudi", new DialogInterface.OnClickListener() {
				    	@Override 
				    	public void onClick(DialogInterface dialog, int which) { 
				    		// Closing the alert ends the whole activity, not just the dialog.
				    		finish();
				    		}
				     });
				     alertDialog.show(); 
					}	    	
	    	});

	    webview.loadUrl("http://www.support-site.example/android/supporto.php");
	  }
	  
	  @Override
	  public boolean onKeyDown(int keyCode, KeyEvent event) {
		    // With no history left, the key goes to the superclass, which finishes the activity.
		    if (keyCode == KeyEvent.KEYCODE_BACK && webview.canGoBack()) {
		        webview.goBack();
		        return true;
		    }
		    return super.onKeyDown(keyCode, event);
		}

	  @Override
	  protected void onDestroy() {
		  // A page still loading leaves its dialog open: it goes with the screen.
		  if (progressBar.isShowing()) progressBar.dismiss();
		  super.onDestroy();
	  }


	  
}
