package com.tallarex.ssknife.ad.util;

import android.support.v4.content.FileProvider;

/**
 * The app's FileProvider (authority ut.heartbeat.application.fileprovider), giving the package
 * installer a content:// uri for a downloaded apk.
 */
public class UtFileProvider extends FileProvider {
}
