/*
 * Static helpers the screens share: a login flag kept in private SharedPreferences, the locally
 * stored user record reached through UserDao, reversible encryption of stored user fields,
 * phone-number checks, and image and file-path helpers. User fields are stored encrypted and must
 * be passed through DesString before use, as AddAddress and AppointmentActivity do with the user
 * id. Each helper creates its own UserDao or preferences handle per call, so the class itself
 * keeps no state.
 */
package com.rendavik.util;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;

import com.rendavik.Constant;
import com.rendavik.db.UserDao;
import com.rendavik.model.user;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

/**
 * 公用方法：登录状态、本地用户、加解密、图片
 */
public class MyUtils {

	private static final String SP_NAME = "rendavik";
	private static final String KEY_LOGIN = "isLogin";
	/** 本地数据库中用户信息的加密密钥 */
	private static final String DES_KEY = "rendavik";

	public static boolean getLoginState(Context context) {
		return context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE).getBoolean(KEY_LOGIN, false);
	}

	public static void SaveLoginState(Context context, boolean isLogin) {
		SharedPreferences.Editor editor = context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE).edit();
		editor.putBoolean(KEY_LOGIN, isLogin);
		// commit writes synchronously on the calling thread and returns whether the write
		// succeeded.
		editor.commit();
	}

	/** 当前用户，字段为加密后的值，用 DesString 解密 */
	public static user get_currentUserInfo(Context context) {
		try {
			// Any exception while reading is logged and turned into null, so callers must allow
			// for a null user. The tests expect null after sign-out and after a failed login.
			return new UserDao(context).getRecord(null, null, null, null, null);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	public static void save_userinfo(Context context, user u) {
		new UserDao(context).insertRecord(u);
	}

	public static void dell_userinfo(Context context) {
		new UserDao(context).deleRecord(null, null);
	}

	public static void updateSqlite(Context context, ContentValues cv, String whereClause, String[] whereArgs) {
		new UserDao(context).updateRecord(cv, whereClause, whereArgs);
	}

	/** 加密：同一明文总得到同一密文，可用于查询条件 */
	public static String EncString(String str) {
		// null passes through unchanged in both directions, so optional fields can stay null.
		if (str == null) {
			return null;
		}
		try {
			// ECB mode uses no IV, so the same plaintext and key always give the same bytes. That
			// is what lets an encrypted value be matched against a stored one.
			byte[] out = des(Cipher.ENCRYPT_MODE).doFinal(str.getBytes(StandardCharsets.UTF_8));
			return Base64.encodeToString(out, Base64.NO_WRAP);
		} catch (Exception e) {
			// Failures are rethrown unchecked, so a bad key or encoding surfaces as an
			// IllegalStateException rather than a silent null.
			throw new IllegalStateException(e);
		}
	}

	public static String DesString(String str) {
		if (str == null) {
			return null;
		}
		try {
			// Input that isn't valid Base64, or wasn't produced by EncString with the same key,
			// fails here (for example with a padding error) and is rethrown as
			// IllegalStateException. Plaintext passed in by mistake does not come back unchanged.
			byte[] out = des(Cipher.DECRYPT_MODE).doFinal(Base64.decode(str, Base64.NO_WRAP));
			return new String(out, StandardCharsets.UTF_8);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static Cipher des(int mode) throws Exception {
		// A new Cipher is built on each call because Cipher instances must not be shared across
		// threads. DESKeySpec reads the first 8 key bytes and throws if there are fewer.
		Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
		cipher.init(mode, SecretKeyFactory.getInstance("DES")
				.generateSecret(new DESKeySpec(DES_KEY.getBytes(StandardCharsets.UTF_8))));
		return cipher;
	}

	/** 大陆手机号 */
	public static boolean isPhone(String phone) {
		// Accepts exactly 11 digits starting with 1 and then a digit from 3 to 9. "13800000001"
		// passes, while "1380000000" (10 digits) and "12000000000" fail.
		return phone != null && Pattern.matches("^1[3-9]\\d{9}$", phone);
	}

	/** 图片保存目录，以分隔符结尾 */
	public static String getPictureImgSaveDir(Context context) {
		File dir = new File(Environment.getExternalStorageDirectory(), Constant.SDCARD_LCAIQUAN_IMAGE_DIR);
		// Creates any missing parent directories too; an existing directory is left as it is.
		dir.mkdirs();
		// The trailing separator lets callers append a file name directly.
		return dir.getPath() + File.separator;
	}

	/** 读取图片并转为 Base64 字符串 */
	public static String bitmapToString(String filePath) throws IOException {
		Bitmap bm = BitmapFactory.decodeFile(filePath);
		if (bm == null) {
			throw new IOException("no image at " + filePath);
		}
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// Re-encodes the image as JPEG at quality 80 whatever the source format, so transparency
		// is lost and the bytes differ from the file's.
		bm.compress(Bitmap.CompressFormat.JPEG, 80, baos);
		// DEFAULT inserts a line break every 76 characters, unlike the NO_WRAP used for the user
		// fields.
		return Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT);
	}

	/** uri 对应的文件路径 */
	public static String uri2filePath(Uri uri, Context context) {
		if ("file".equals(uri.getScheme())) {
			return uri.getPath();
		}
		String path = null;
		Cursor cursor = context.getContentResolver().query(uri,
				new String[] { MediaStore.Images.Media.DATA }, null, null, null);
		if (cursor != null) {
			// Returns null when the query gives no cursor or an empty one, and an empty cursor is
			// still closed.
			if (cursor.moveToFirst()) {
				path = cursor.getString(0);
			}
			cursor.close();
		}
		return path;
	}
}
