/*
 * On any broadcast it receives, it logs and starts Main_Service again. The intent's action and
 * extras are ignored, so every delivery triggers a restart.
 */
package com.jalveno.lotus_admin.myinout;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class RestartMainServiceBroadcastReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
        Log.i(Main_Service.class.getSimpleName(), "Main_Service Stopped! Restarting...!");
        context.startService(new Intent(context, Main_Service.class));
    }
}
