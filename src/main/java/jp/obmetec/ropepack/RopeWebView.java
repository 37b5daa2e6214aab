/*
 * Shows web content in a floating PopupWindow over the Unity view and reports load errors back to
 * a Unity object. OpenWebView and OpenWebHtml post to the UI thread, where InitWebViewWindow
 * builds the single static popup and WebView on first use and later calls reuse them. CloseWebView
 * dismisses the popup and clears both fields, so the next open rebuilds them. Position and size
 * arrive in the game's units and are scaled by the ratio of the device's screen height to
 * screen_height. The callback names and the spinner flag are static settings that
 * RopeWebViewClient reads during loads.
 */
package jp.obmetec.ropepack;

import android.app.Activity;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import com.unity3d.player.UnityPlayer;

public class RopeWebView {
    private static PopupWindow popupWindow = null;
    private static WebView webView = null;
	/**
	 * Both names start empty, which OnCallback treats as no callback set, so SetCallback must run
	 * before errors can reach Unity.
	 */
	private static String webViewCallbackObject = "";
	private static String webViewCallbackFunc = "";
	/**
	 * Read by RopeWebViewClient when a page starts loading, so a change affects only loads that
	 * begin afterwards.
	 */
	private static boolean spinnerVisible = true;
	
    public static void SetCallback(String objname, String callbackFnc) {
        webViewCallbackObject = objname;
        webViewCallbackFunc = callbackFnc;
    }
    
    public static boolean GetSpinnerVisible() {
    	return spinnerVisible;
    }
    
    public static void ShowSpinner(boolean visible) {
    	spinnerVisible = visible;
    }
    
    /**
     * UnitySendMessage calls the method named webViewCallbackFunc on the Unity GameObject named
     * webViewCallbackObject, passing msg.
     */
    public static void OnCallback(String msg) {
        if ("".equals(webViewCallbackObject) ||
            "".equals(webViewCallbackFunc)) return;

        UnityPlayer.UnitySendMessage(webViewCallbackObject, webViewCallbackFunc, msg);
    }

    /**
     * x and y offset the popup's centre from the screen centre, and w and h give its size, all in
     * units where the full screen height is screen_height. Returns at once while a popup exists,
     * so the geometry of a later open is ignored until CloseWebView has run.
     */
    private static void InitWebViewWindow(
    	final float x, final float y,
        final float w, final float h,
        final float screen_height
    ) {
        Activity currentActivity = UnityPlayer.currentActivity;
       
        if (null != popupWindow) {
            return;
        }
        
        final RelativeLayout layout = new RelativeLayout(currentActivity);
        // Copies the activity's system UI flags so the overlay keeps its system UI state.
        layout.setSystemUiVisibility(currentActivity.getWindow().getDecorView().getSystemUiVisibility());
        
        webView = new WebView(currentActivity);
        webView.setVisibility(View.VISIBLE);
        webView.setFocusable(true);
        webView.setFocusableInTouchMode(true);
        webView.setBackgroundColor(Color.TRANSPARENT);
        webView.setVerticalScrollBarEnabled(false);
        webView.setLongClickable(false);
        webView.setInitialScale(1);

        webView.setWebChromeClient(new WebChromeClient());
        webView.setWebViewClient(new RopeWebViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setSupportZoom(false);
        webView.getSettings().setBuiltInZoomControls(false);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setDomStorageEnabled(true);
        // Clears the WebView cache, disk files included, before the first load in each new popup.
        webView.clearCache(true);
        
        LinearLayout linearLayout = new LinearLayout(currentActivity);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        linearLayout.addView(webView);
        layout.addView(linearLayout);
        
        // Back key presses that reach this layout are consumed, so they do nothing here.
        layout.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    return true;
                }
                return false;
            }
        });        

        // calculate position
        DisplayMetrics metrics = new DisplayMetrics();
        currentActivity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        
        final Resources res = currentActivity.getResources();
        final int orientation = res.getConfiguration().orientation;	
        
        // Stays 0 when the system has no dimen of that name.
        int statHeight = 0;
       	int statHeightId = res.getIdentifier((orientation == Configuration.ORIENTATION_LANDSCAPE ? "status_bar_height_landscape" : "status_bar_height"), "dimen", "android");
       	if(statHeightId > 0) {
        	statHeight = res.getDimensionPixelSize(statHeightId);
        }

    	int navHeight = 0;        
        final boolean hasPermanentMenuKey = ViewConfiguration.get(currentActivity).hasPermanentMenuKey();
        final boolean deviceHasKey = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK);
        // When the device has neither a permanent menu key nor a hardware back key, it is taken to
        // show an on-screen navigation bar.
        if (!hasPermanentMenuKey && !deviceHasKey) {	// has NavigationBar
        	if (isTablet(res)) {
        		int navHeightId = res.getIdentifier(
        			(orientation == Configuration.ORIENTATION_PORTRAIT ? "navigation_bar_height" : "navigation_bar_height_landscape"),
        			"dimen", "android"
        		);
            	if(navHeightId > 0) {
            		navHeight = res.getDimensionPixelSize(navHeightId);
            	}
            } else {	// not tablet
            	// On a phone in landscape the bar sits at the side, so its width is the size that
            	// matters.
            	int navHeightId = res.getIdentifier(
        			(orientation == Configuration.ORIENTATION_PORTRAIT ? "navigation_bar_height" : "navigation_bar_width"),
        			"dimen", "android"
            	);
            	if(navHeightId > 0) {
            		navHeight = res.getDimensionPixelSize(navHeightId);
            	}
            }
        }
        
        
        // The bar sizes are added to the reported metrics so centering uses the whole display; on
        // a landscape phone they widen it, otherwise they make it taller.
        int screenWidth = metrics.widthPixels;
        int screenHeight = metrics.heightPixels;
        if (orientation == Configuration.ORIENTATION_LANDSCAPE && !isTablet(res)) {
        	// NavigationBar padding to right
        	screenWidth += statHeight + navHeight;
        	
        } else {
        	// NavigationBar padding to bottom
        	screenHeight += statHeight + navHeight;
        }
        
        // screenHeight is an int and screen_height a float, so this is float division; for example
        // 1920 / 1280 gives 1.5, so w = 600 becomes 900 pixels.
        final float scale = (screenHeight / screen_height);
        final int webviewWidth = (int) (scale * w);
        final int webviewHeight = (int) (scale * h); 
        
        int pos_x = (int) (scale * x);
        // y is negated, so a positive y moves the popup up. Continuing the example on a screen
        // 1080 wide, x = 0 gives pos_x = (1080 - 900) / 2 = 90, which centres the popup
        // horizontally.
        int pos_y = -(int) (scale * y);
        pos_x += (screenWidth - webviewWidth) / 2;
        pos_y += (screenHeight - webviewHeight) / 2;
        
        // open window
        popupWindow = new PopupWindow(layout, webviewWidth, webviewHeight);
        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        popupWindow.setTouchable(true);
        popupWindow.setContentView(layout);
        // pos_x and pos_y place the popup's top-left corner relative to the activity's root view.
        popupWindow.showAtLocation(currentActivity.getWindow().getDecorView().getRootView(), Gravity.NO_GRAVITY, pos_x, pos_y);
        // Touches on the popup go to both the activity and the layout, and the popup is made
        // non-focusable; update applies these settings to the window already on screen.
        popupWindow.setTouchInterceptor(new RopeTouchListener(currentActivity, layout));
        popupWindow.setFocusable(false);        
        popupWindow.update();
    }
    
    private static boolean isTablet(Resources resources) {
    	return (resources.getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }
        
    /**
     * Views may only be built on the UI thread, so the work is posted there and runs after this
     * method returns; if the popup is already open, only the URL changes.
     */
    public static void OpenWebView(
        final String url,
        final float x, final float y,
        final float w, final float h,
        final float screen_height
    ) {
        Activity currentActivity = UnityPlayer.currentActivity;
        currentActivity.runOnUiThread(new Runnable() {
            public void run() {
        		InitWebViewWindow(x, y, w, h, screen_height);
            	if (null != webView) {
            		webView.loadUrl(url);
            	}
            }
        });
    }

    /**
     * Works like OpenWebView but renders the given html string as a UTF-8 text/html page instead
     * of fetching a URL.
     */
    public static void OpenWebHtml(
    	final String html,
        final float x, final float y,
        final float w, final float h,
        final float screen_height
    ) {
        Activity currentActivity = UnityPlayer.currentActivity;
        currentActivity.runOnUiThread(new Runnable() {
            public void run() {
        		InitWebViewWindow(x, y, w, h, screen_height);
            	if (null != webView) {
            		webView.loadDataWithBaseURL("", html, "text/html", "UTF-8", "");
            	}
            }
        });
    }
    
    public static void CloseWebView() {
        // Checked before posting, and again on the UI thread, where an earlier posted close may
        // already have run; the null assignments happen on the UI thread.
        if (null == popupWindow) {
            return;
       	}
       	
        Activity currentActivity = UnityPlayer.currentActivity;
        currentActivity.runOnUiThread(new Runnable() {
            public void run() {
                if (null == popupWindow) {
                    return;
                }
                popupWindow.dismiss();
                // Clearing both fields makes the next open build a new popup and WebView.
                popupWindow = null;
                webView = null;
            }
        });
    }
}
