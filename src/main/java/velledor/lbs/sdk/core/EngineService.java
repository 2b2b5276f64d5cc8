/*
 * Android service that puts the process in the foreground with a persistent notification and hands
 * bound clients a binder holding a MapEngine reference. onStartCommand builds the notification,
 * registering a channel on Android O and later, and calls startForeground; onBind returns the
 * binder, whose methods read and write the engine field.
 */
package velledor.lbs.sdk.core;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;

public class EngineService extends Service {
    public class EngineBinder extends Binder {
        public void setEngine(MapEngine engine){
            EngineService.this.engine = engine;
        }

        public MapEngine getEngine(){
            return EngineService.this.engine;
        }
    }

    private final String channelId = "default";
    private Notification notification;

    private MapEngine engine;

    private EngineBinder binder = new EngineBinder();

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // From Android O on, a notification must belong to a registered channel, so the channel
        // with id "default" is created first.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(channelId , "BLE SCANNER", NotificationManager.IMPORTANCE_DEFAULT);
            channel.setDescription( "BLE Notifications" );
            // Register the channel with the system
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            if(notificationManager != null){
                notificationManager.createNotificationChannel(channel);
            }
            this.notification = new Notification.Builder(this, channelId)
                    .setContentTitle("BLE SCANNING")
                    .setSmallIcon(android.R.drawable.stat_sys_data_bluetooth)
                    .build();
        } else {
            // Before Android O the compat builder is used and channels do not exist.
            this.notification = new NotificationCompat.Builder(this, channelId)
                    .setContentTitle("BLE SCANNING")
                    .setSmallIcon(android.R.drawable.stat_sys_data_bluetooth)
                    .build();
        }

        // Notification id 1 is reused on every start command; START_STICKY asks the system to
        // recreate the service after it is killed.
        this.startForeground(1, this.notification);
        return START_STICKY;
    }

    @Override
    public @Nullable
    IBinder onBind(Intent intent) {
        return this.binder;
    }
}
