/*
 * Schedules local notifications for the Unity game: AddNotification registers an alarm whose
 * broadcast comes back to this same receiver class, and onReceive turns that broadcast into a
 * shown notification. The message and id travel in the alarm intent's extras, which onReceive
 * reads back under the same keys. Pending alarms are also kept in a static vector so
 * ClearNotification can cancel them and remove shown notifications. The static methods read
 * UnityPlayer.currentActivity, so they need a running Unity activity.
 */
package jp.obmetec.ropepack;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.util.Calendar;
import java.util.Vector;

public class RopeNotification extends BroadcastReceiver 
{
	//通知周り
	public static int  	  CurrNotifyCount = 1;		//通知数のカウント用
    /**
     * Filled only by AddNotification and emptied by ClearNotification; an id scheduled twice is
     * stored twice, so its alarm is cancelled once per stored entry.
     */
    private static Vector<PendingIntent> AlarmIntentsArray = null; //設定したアラームのインテントのベクター

	/**
	 * pSecondFromNow is added to the current wall-clock time, so 3600 fires an hour after the
	 * call, while 0 or a negative value gives a time already passed, which AlarmManager delivers
	 * right away.
	 */
	public static void AddNotification(int pId, int pSecondFromNow, String pMessage)
	{
		Activity currActivity = UnityPlayer.currentActivity;
		
		// Set notify time and text.
		AlarmManager alarm = (AlarmManager) currActivity.getSystemService(Context.ALARM_SERVICE);
		
		Intent intent = new Intent(currActivity, RopeNotification.class);
		
		// The keys "text" and "notifyId" must match the ones onReceive reads.
		Bundle data = new Bundle();
		data.putString("text", pMessage);
		data.putInt("notifyId", pId);
		intent.putExtras(data);

		// Request code 100 + pId keeps one pending alarm per id. FLAG_UPDATE_CURRENT makes a
		// reused id replace the earlier alarm's extras, so the new message is shown.
		PendingIntent pending = PendingIntent.getBroadcast(currActivity, 100 + pId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.SECOND, pSecondFromNow);
        
        // From KitKat on, set() may batch and delay the alarm, so setExact is used to keep the
        // requested time; RTC_WAKEUP counts wall-clock time and wakes the device to deliver.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
        {
        	alarm.setExact(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), pending);
    	}
        else
        {
        	alarm.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), pending);
        }
        
        if(null == AlarmIntentsArray)
        	AlarmIntentsArray = new Vector<PendingIntent>();
        
        AlarmIntentsArray.add(pending); //キャンセルのためのインテントを格納
	}

	/**
	 * Cancels every alarm added since the last clear, then removes every notification this app is
	 * showing, including ones not posted by this class.
	 */
	public static void ClearNotification()
	{
		//Set cancel all alarm.
		AlarmManager alarm = (AlarmManager) UnityPlayer.currentActivity.getSystemService(Context.ALARM_SERVICE);
		if(null != AlarmIntentsArray)
		{
			for(int i = 0; i < AlarmIntentsArray.size(); i++)
				alarm.cancel(AlarmIntentsArray.elementAt(i));
	
			AlarmIntentsArray.clear();
		}
        
		// Remove all notification(in low side).
        NotificationManager notif = (NotificationManager) UnityPlayer.currentActivity.getSystemService(Context.NOTIFICATION_SERVICE);
        notif.cancelAll();
	}

	/**
	 * Runs when an alarm set by AddNotification fires, and replaces whatever this app is showing
	 * with one notification carrying that alarm's message.
	 */
	public void onReceive(Context context, Intent intent)
	{
		Log.i("OnReceived",  "Broadcast Receiver");
		
		//Intentから情報の取り出し
		Bundle data = intent.getExtras();
		String message = data.getString("text");
		int notifyId = data.getInt("notifyId");
		
		Resources res = context.getResources(); 
		// getIdentifier returns 0 when that package's resources hold no drawable of this name.
		int iconId = res.getIdentifier("app_icon", "drawable", "jp.obmetec.ropepuzzle02"); //取り敢えずアプリアイコンで代用

		// 通知をタップ時の intent を生成
		Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage("jp.obmetec.ropepuzzle02");
		launchIntent.setAction("android.media.action.DISPLAY_NOTIFICATION");
		launchIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Request code 0 with FLAG_UPDATE_CURRENT means every notification shares one
		// PendingIntent, refreshed with this launch intent on each delivery.
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0, launchIntent, PendingIntent.FLAG_UPDATE_CURRENT);

    		//Notificationの組み立て
		Notification.Builder builder = new Notification.Builder(context);
		builder
			.setContentIntent(contentIntent)
			.setAutoCancel(true)
			.setContentTitle("\u30ed\u30da\u30d7\u30b7\u30e5\u901a\u77e5") //通知タイトル
			.setContentText(message) //通知内容
			.setSmallIcon(iconId);
		Notification notification = builder.build();
		NotificationManager notif = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

    		// Clearing first and then posting under notifyId leaves only the newest notification
    		// visible, and setAutoCancel removes it once it is tapped.
    		notif.cancelAll();
    		notif.notify(notifyId, notification);	//通知
	}
}
