package jp.obmetec.ropepack;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

/**
 * Passes each touch on the popup to both the Unity activity and the web view layout, so the game
 * still gets input under the overlay.
 */
public class RopeTouchListener implements View.OnTouchListener
{
	
	private Activity unityActivity = null;	
	private RelativeLayout myLayout = null;		
	
	public RopeTouchListener(Activity pActivity,RelativeLayout pLayout)
	{
		unityActivity = pActivity ;
		myLayout = pLayout;
	}
		
	public boolean onTouch(View view, MotionEvent event)
	{
		// The event is in the popup's own coordinates; the game gets it shifted by the popup's
		// offset on screen, and the layout gets it back unshifted.
		float offsetX = event.getRawX() - event.getX();
		float offsetY = event.getRawY() - event.getY();
		event.offsetLocation(offsetX, offsetY);
		unityActivity.dispatchTouchEvent( event );
		event.offsetLocation(-offsetX, -offsetY);
		myLayout.dispatchTouchEvent(event);
		// Returning true marks the event as consumed, so the popup does no handling of its own.
		return true;
	}
}
