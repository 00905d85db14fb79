/*
 * When a broadcast arrives, posts a notification whose title and text come from the app's private
 * shared preferences, named after the package, opens the Unity player activity when tapped, then
 * stores 0 under "IDToolkitNotification".
 */
package pl.draletec.plugins;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import pl.draletec.pottery.R;

public class TimedNotification extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
		sendNotification(context);
	}
	
	public void sendNotification(Context context)
	{
		String appName = context.getPackageName();
		SharedPreferences PlayerPrefsRead = context.getSharedPreferences(appName, Context.MODE_PRIVATE);
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		
		// The stored title serves as both ticker and content title; "defTitle" and "defText" are
		// used when the keys are absent.
		Notification notification = new Notification(R.drawable.app_icon, PlayerPrefsRead.getString("IDToolkitNotificationTitle","defTitle"), System.currentTimeMillis());
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		Intent notificationIntent = new Intent(context, com.unity3d.player.UnityPlayerActivity.class);
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0);
		notification.setLatestEventInfo(context, PlayerPrefsRead.getString("IDToolkitNotificationTitle","defTitle"), PlayerPrefsRead.getString("IDToolkitNotificationText","defText"), contentIntent);
		// The current time cast to int usually gives each post its own ID, so a new one does not
		// replace an earlier one.
		nm.notify((int) System.currentTimeMillis(), notification);

		SharedPreferences.Editor PlayerPrefsEdit = context.getSharedPreferences(appName, Context.MODE_PRIVATE).edit();
		PlayerPrefsEdit.putInt("IDToolkitNotification", 0);
		// commit writes synchronously before onReceive returns.
		PlayerPrefsEdit.commit();
	}
}
