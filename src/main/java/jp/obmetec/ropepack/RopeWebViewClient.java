/*
 * Shows a modal loading dialog while a page loads in RopeWebView's WebView, and reports main-page
 * failures through RopeWebView.OnCallback. The dialog is held in a static field, so all client
 * instances share one dialog, and it is removed when a load finishes or fails.
 */
package jp.obmetec.ropepack;

import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.os.Build;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class RopeWebViewClient extends WebViewClient {
	private static ProgressDialog spinner = null;

	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon) {
		if (!RopeWebView.GetSpinnerVisible()) {
			return;
		}
		
		// onPageStarted can fire again before the previous load ends, and this guard keeps a
		// second dialog from stacking on the first.
		if (null != spinner) {
			return;
		}

		// The dialog is indeterminate and not cancelable, so the user cannot dismiss it; the flag
		// set below keeps the navigation bar hidden while it shows.
		spinner = ProgressDialog.show(view.getContext(), "", "Loading...", true);
		spinner.setCancelable(false);

		spinner.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
	}

    @Override
	public void onPageFinished(WebView view, String url) {
		destroySpinner();
	}

    @Override
	public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
		RopeWebView.OnCallback("Network Error: " + description);
		destroySpinner();
	}

    @Override
	public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
		// An image, script or favicon that fails leaves the page loading, so only the page's own
		// failure is reported.
		if (!request.isForMainFrame()) {
			return;
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			RopeWebView.OnCallback("Network Error: " + error.getDescription().toString());
		}
		destroySpinner();
	}

	/**
	 * Does nothing when no dialog is up, so both the finish and the error callbacks can call it
	 * for the same load.
	 */
	private void destroySpinner() {
		if (null == spinner) {
			return;
		}
		
		spinner.dismiss();
		spinner.cancel();
		
		spinner = null;
	}
}
