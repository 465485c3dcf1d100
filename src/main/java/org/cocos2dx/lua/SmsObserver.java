package org.cocos2dx.lua;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.support.v4.content.ContextCompat;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SmsObserver extends ContentObserver {

    private Context mContext;
    private Handler mHandler;

    public SmsObserver(Context context, Handler handler) {
        super(handler);
        mContext = context;
        mHandler = handler;
    }

    @Override
    public void onChange(boolean selfChange, Uri uri) {
        // The permission is checked on every notification, because it can be revoked after the
        // observer is registered.
        super.onChange(selfChange, uri);

	// 权限检查
	if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.READ_SMS)
		!= PackageManager.PERMISSION_GRANTED) {
		return;
	}

	// 跳过 content://sms/raw 的变更通知，只处理收件箱
	Uri raw = Uri.parse("content://sms/raw");
	if (uri.toString().equals(raw.toString())) {
		return;
	}

	Uri inboxUri = Uri.parse("content://sms/inbox");

	// Sorted by date descending, so the first row is the most recent inbox message.
	Cursor c = mContext.getContentResolver().query(inboxUri, null, null, null, "date desc");
	if (c != null) {
		// The unconditional break below means only the first row is examined, so this while acts
		// as an if.
		while (c.moveToFirst()) {

		    String body = c.getString(c.getColumnIndex("body"));

		    //匹配验证码
			Pattern pattern = Pattern.compile("(\\d{6})");
			Matcher matcher = pattern.matcher(body);
			if(matcher.find()){
				String vcode = matcher.group(0);
				mHandler.obtainMessage(1,vcode).sendToTarget();
			}			

			break;
		}
		// The cursor is closed after the single pass. A null cursor skips the whole block.
		c.close();
	}
    }
}
