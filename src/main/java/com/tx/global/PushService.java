package com.tx.global;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The news-push service, started and stopped by the 新闻推送开关 setting. The app holds no push
 * channel or message source, so it only runs (sticky) until stopped.
 */
public class PushService extends Service {

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
