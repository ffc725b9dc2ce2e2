/*
 * Wakes the screen briefly by acquiring and releasing, one right after the other, a screen-bright
 * wake lock that forces the screen on.
 */
package app.core;

import android.content.Context;
import android.os.PowerManager;
import android.util.Log;

public abstract class DeviceUtilities {
   
   public static void pulseWakeLock(Context context )
   {   
      try
      {
         PowerManager powerManager = (PowerManager)context.getSystemService(Context.POWER_SERVICE);     
         PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, ":AirReceiver"); 
         Log.d("DeviceUtilities", wakeLock.toString());
         wakeLock.acquire();
         wakeLock.release();
      }
      catch(Throwable e)
      {
         // Any failure, such as a missing wake-lock permission, is logged here and not rethrown.
         Log.e("DeviceUtilities", "", e);
      }
   }
   
}
