/*
 * Holds one shared path: a heartbeat folder under external storage.
 */
package com.tallarex.ssknife.ad.data;

import android.os.Environment;

public class StorageConfig {
	public static String heartbeatDir = Environment.getExternalStorageDirectory() + "/heartbeat/";
}
