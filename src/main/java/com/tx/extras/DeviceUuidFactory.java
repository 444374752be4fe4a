package com.tx.extras;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * A random id made on the first launch and kept in SharedPreferences, so one install keeps it.
 */
public class DeviceUuidFactory {

	private UUID uuid;

	public DeviceUuidFactory(Context context) {
		SharedPreferences prefs = context.getSharedPreferences("device_id", Context.MODE_PRIVATE);
		String id = prefs.getString("device_id", null);
		if (id == null) {
			id = UUID.randomUUID().toString();
			prefs.edit().putString("device_id", id).commit();
		}
		uuid = UUID.fromString(id);
	}

	public UUID getDeviceUuid() {
		return uuid;
	}
}
