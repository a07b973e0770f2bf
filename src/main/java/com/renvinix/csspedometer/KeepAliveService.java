package com.renvinix.csspedometer;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;

/**
 * The repeating loop: from its start until it is stopped, broadcasts ResponseReceiver.ACTION_RESP
 * every 5 seconds. ResponseReceiver records one way point of an active hike every 12 ticks, one a
 * minute.
 */
public class KeepAliveService extends Service
{
    private static final long TICK_MS = 5000;
    private final Handler handler = new Handler();
    private final Runnable tick = new Runnable()
    {
        public void run()
        {
            Intent intent = new Intent(PedoMainActivity.ResponseReceiver.ACTION_RESP);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            sendBroadcast(intent);
            handler.postDelayed(this, TICK_MS);
        }
    };

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // A second start keeps a single loop.
        handler.removeCallbacks(tick);
        handler.postDelayed(tick, TICK_MS);
        return START_STICKY;
    }

    @Override
    public void onDestroy()
    {
        handler.removeCallbacks(tick);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent)
    {   return null;  }
}
