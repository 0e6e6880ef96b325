// Stand-in for the GeTui push SDK's PushService, the service that keeps the push connection. No push
// server is reachable here: once started, the service hands the app this device's client id (action 10002,
// as the SDK does when it has registered) and does nothing more.
package com.igexin.sdk;

import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.provider.Settings;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class PushService extends Service {

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// The same device and app always get the same id: made from the ANDROID_ID, the build and the package.
		String device = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID) + Build.FINGERPRINT
				+ getPackageName();
		String clientId = UUID.nameUUIDFromBytes(device.getBytes(StandardCharsets.UTF_8)).toString().replace("-", "");
		sendBroadcast(new Intent(PushDelivery.ACTION).setPackage(getPackageName()).putExtra("action", 10002)
				.putExtra("clientid", clientId));
		return START_NOT_STICKY;
	}
}
