/*
 * Runs an HttpRequest as an AsyncTask on a shared thread pool. It logs the request on the main
 * thread and optionally shows a progress dialog. It then posts the data as a form through one
 * shared OkHttpClient in the background. Finally it closes the dialog and wraps the body or a
 * failure in an HttpResponse for the request's listener.
 */
package com.rendavik.jzh.http;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.rendavik.Constant;

import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.apache.commons.lang3.StringUtils;

public class HttpTask {

    // 线程池
    private static Executor concurrentExecutor = new ThreadPoolExecutor(20, 100, 20, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>(20));

    /**
     * A single client serves every request, so its connection pool is shared.
     */
    private static OkHttpClient client = new OkHttpClient();

    private static MediaType mediaTypeForm = MediaType.parse("application/x-www-form-urlencoded");

    public static void execute(final Context context, final HttpRequest request) {

        // Each request has its own dialog, so one request's end never leaves another's dialog open.
        final ProgressDialog dialog = new ProgressDialog(context);
        // The user can't dismiss the dialog with back while the request runs.
        dialog.setCancelable(false);

        AsyncTask asyncTask = new AsyncTask() {
            @Override
            protected void onPreExecute() {
                Log.i("http", StringUtils.trimToEmpty(request.getId()));
                Log.i("http", StringUtils.trimToEmpty(request.getUrl()));
                Log.i("http", StringUtils.trimToEmpty(request.getMethod()));
                Log.i("http", StringUtils.trimToEmpty(request.getData().toString()));

                // The dialog is shown only when the request asks for it, and the message is set
                // only if non-empty.
                if (request.isShowHud()) {
                    if (StringUtils.isNotEmpty(request.getHudMsg())) {
                        dialog.setMessage(request.getHudMsg());
                    }
                    dialog.show();
                }
            }

            @Override
            protected Object doInBackground(Object[] params) {
                try {
                    // Each map entry becomes one form field.
                    FormBody.Builder body = new FormBody.Builder();
                    for (String key : request.getData().keySet()) {
                        body.add(key, request.getData().get(key));
                    }
                    Request okRequest = new Request.Builder()
                            .url(request.getUrl())
                            .post(body.build())
                            .build();

                    // 官方提供的Call封装
                    Response response = client.newCall(okRequest).execute();
                    // The HTTP status code isn't checked, so any response whose body can be read
                    // reaches the listener as HTTP_STATUS_OK.
                    return response.body().string();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Null means no body could be read; onPostExecute turns it into status 500.
                return null;
            }

            @Override
            protected void onPostExecute(Object o) {
                // Dismissed under the same condition it was shown.
                if (request.isShowHud()) {
                    dialog.setMessage("");
                    dialog.dismiss();
                }
                Log.i("http", StringUtils.trimToEmpty(String.valueOf(o)));

                HttpResponse response = new HttpResponse();
                response.setId(request.getId());
                if (o == null) {
                    response.setStatus(500);
                } else {
                    response.setStatus(Constant.HTTP_STATUS_OK);
                    response.setData(o);
                }
                // Called on the main thread after the dialog is gone; a failed request has status
                // 500 and no data.
                request.getListener().onResponse(response);
            }
        };
        // With 20 busy core threads, new tasks wait in the 20-slot queue, then extra threads start
        // up to 100; beyond that the executor rejects the task with RejectedExecutionException.
        asyncTask.executeOnExecutor(concurrentExecutor);
    }
}
