/*
 * Wraps one shared OkHttpClient for the app's network calls. postAsyn sends form POSTs and returns
 * the body text, downloadAsyn streams a response into a file and returns its path, and
 * displayImage decodes a response into an ImageView. Requests run on OkHttp's background threads.
 * For postAsyn and downloadAsyn, each result and each error is handed to the main looper through
 * sendSuccess or sendFailure, so callbacks may touch views. checkOk turns non-2xx replies into
 * IOExceptions, so onError covers both network failures and HTTP error codes.
 */
package com.rendavik.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import com.rendavik.Constant;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.TimeUnit;

/**
 * OkHttp 的封装：异步表单 POST、下载文件、显示图片。回调都在主线程。
 */
public class OkHttpClientManager {

	/**
	 * Shared by all calls so that connections and threads are reused; the timeouts are set once in
	 * the static block below.
	 */
	private static final OkHttpClient mOkHttpClient = new OkHttpClient();

	static {
		// Constant.TIMEOUT is read as milliseconds for both the connect and the read timeout.
		mOkHttpClient.setConnectTimeout(Constant.TIMEOUT, TimeUnit.MILLISECONDS);
		mOkHttpClient.setReadTimeout(Constant.TIMEOUT, TimeUnit.MILLISECONDS);
	}

	public static class Param {
		String key;
		String value;

		public Param(String key, String value) {
			this.key = key;
			this.value = value;
		}
	}

	public static abstract class ResultCallback<T> {
		public abstract void onError(Request request, Exception e);

		public abstract void onResponse(T response);
	}

	/** 异步表单 POST，返回内容为字符串 */
	public static void postAsyn(String url, final ResultCallback<String> callback, Param... params) {
		FormEncodingBuilder builder = new FormEncodingBuilder();
		for (Param param : params) {
			// A null value is sent as an empty string, so a missing intent extra is posted as key=
			// rather than being dropped.
			builder.add(param.key, param.value == null ? "" : param.value);
		}
		Request request = new Request.Builder().url(url).post(builder.build()).build();
		mOkHttpClient.newCall(request).enqueue(new Callback() {
			@Override
			public void onFailure(Request request, IOException e) {
				sendFailure(request, e, callback);
			}

			@Override
			public void onResponse(Response response) {
				try {
					checkOk(response);
					// string() reads the whole body into memory on the background thread before
					// handing it over, and a read failure lands in the catch.
					sendSuccess(response.body().string(), callback);
				} catch (IOException e) {
					sendFailure(response.request(), e, callback);
				}
			}
		});
	}

	/** 异步下载到 destFileDir，返回保存的文件路径 */
	public static void downloadAsyn(String url, final String destFileDir, final ResultCallback<String> callback) {
		Request request = new Request.Builder().url(url).build();
		mOkHttpClient.newCall(request).enqueue(new Callback() {
			@Override
			public void onFailure(Request request, IOException e) {
				sendFailure(request, e, callback);
			}

			@Override
			public void onResponse(Response response) {
				try {
					checkOk(response);
					File dir = new File(destFileDir);
					dir.mkdirs();
					// The file is named after the last path segment of the response's request URL,
					// so a URL ending in app.apk saves as app.apk and overwrites any existing file
					// of that name. A URL ending in / gives an empty name, which makes the
					// directory itself the target, so opening it fails and onError is called.
					File file = new File(dir, response.request().httpUrl().pathSegments()
							.get(response.request().httpUrl().pathSize() - 1));
					InputStream is = response.body().byteStream();
					FileOutputStream fos = new FileOutputStream(file);
					try {
						// Copies in chunks of Constant.SOCKET_BUFFER_SIZE bytes until read returns
						// -1 at the end of the stream.
						byte[] buf = new byte[Constant.SOCKET_BUFFER_SIZE];
						int len;
						while ((len = is.read(buf)) != -1) {
							fos.write(buf, 0, len);
						}
					} finally {
						// The streams are closed even when a write fails, and the IOException
						// still reaches onError.
						fos.close();
						is.close();
					}
					sendSuccess(file.getAbsolutePath(), callback);
				} catch (IOException e) {
					sendFailure(response.request(), e, callback);
				}
			}
		});
	}

	/** 下载图片并显示到 view 上 */
	public static void displayImage(final ImageView view, String url) {
		Request request = new Request.Builder().url(url).build();
		mOkHttpClient.newCall(request).enqueue(new Callback() {
			@Override
			public void onFailure(Request request, IOException e) {
				e.printStackTrace();
			}

			@Override
			public void onResponse(Response response) throws IOException {
				// Here checkOk's exception is thrown out of onResponse to OkHttp, so for a non-2xx
				// image response no caller is told and the view keeps its current image.
				checkOk(response);
				// Decoding happens on the background thread, and only setImageBitmap is posted to
				// the main thread. A body that can't be decoded gives null, and the view is left
				// unchanged.
				final Bitmap bitmap = BitmapFactory.decodeStream(response.body().byteStream());
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						if (bitmap != null) {
							view.setImageBitmap(bitmap);
						}
					}
				});
			}
		});
	}

	private static void checkOk(Response response) throws IOException {
		// isSuccessful covers codes 200 to 299; a 404, for example, becomes IOException("HTTP 404
		// " followed by the URL).
		if (!response.isSuccessful()) {
			throw new IOException("HTTP " + response.code() + " " + response.request().urlString());
		}
	}

	/**
	 * The raw ResultCallback lets one helper serve any T; only String results are passed in here.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private static void sendSuccess(final String result, final ResultCallback callback) {
		// Posting to the main looper lets callbacks update views; they run once the current
		// main-thread work finishes.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				callback.onResponse(result);
			}
		});
	}

	private static void sendFailure(final Request request, final Exception e, final ResultCallback<?> callback) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				callback.onError(request, e);
			}
		});
	}
}
