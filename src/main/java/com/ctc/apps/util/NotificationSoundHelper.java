package com.ctc.apps.util;

import android.content.Context;
import android.content.res.Resources;
import android.net.Uri;
import android.text.TextUtils;

import com.ctc.common.util.AppPreferences;
import com.ctc.csmsv2bluetooth.enterprise.R;

/**
 * 根据声音的保存路径播放声音
 * 
 */
public class NotificationSoundHelper {
	private static AppPreferences preferences;
	private static Resources res;

	/**
	 * @param keyResId
	 *            保存声音路径所使用的key的字符串资源id
	 */
	public static void playNotificationSound(Context ctx, int keyResId) {
		preferences = AppPreferences.getInstance(ctx);
		res = ctx.getResources();
		// The silence setting wins over any configured sound.
		if (preferences.getBoolean(res.getString(R.string.key_msg_silence), false)) {
			// 当前已经设置为静音
			return;
		}
		// keyResId is the resource id of the preference key, not the key itself. An empty stored path
		// plays nothing.
		String uri_notify = preferences.getString(res.getString(keyResId), "");
		if (!TextUtils.isEmpty(uri_notify)) {
			Uri uri = Uri.parse(uri_notify);
			SoundPlayer.getInstance(ctx).play(uri, false);
		}
	}
}
