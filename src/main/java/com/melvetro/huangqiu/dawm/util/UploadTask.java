/*
 * Uploads files and an optional JSON payload as one multipart POST while a modal progress dialog
 * is shown. onPreExecute shows the dialog, doInBackground runs upload, and onPostExecute closes
 * the dialog, then calls the callback with the parsed JSON response or reports failure.
 * setCallback must be called before execute, because onPostExecute calls the callback without a
 * null check.
 */
package com.melvetro.huangqiu.dawm.util;

import android.content.Context;
import android.os.AsyncTask;

import com.melvetro.huangqiu.widget.CustomCircleProgressDialog;

import java.io.File;
import java.nio.charset.Charset;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 上传文件task
 *
 */
public final class UploadTask extends AsyncTask<Object, Object, Object> {

    /**
     * 回调接口
     */
    public interface UploadCallback {
        void onSuccess(JSONObject response);

        void onFailure();
    }

    private CustomCircleProgressDialog progressDialog = null;

    /**
     * 上传的全部文件长度
     */
    private long totalLength = 0;

    private Context context = null;

    private String url = null;

    private String jsonData = null;

    private List<String> filePaths = null;

    private UploadCallback callback = null;

    public UploadTask(Context context, String url, JSONObject jsonData,
                      List<String> filePaths) {
        this.context = context;
        this.url = url;
        if (jsonData != null) {
            // The JSON is turned into text here; a null object leaves jsonData null, and then no
            // data part is sent.
            this.jsonData = jsonData.toString();
        }
        this.filePaths = filePaths;
    }

    public void setCallback(UploadCallback callback) {
        this.callback = callback;
    }

    @Override
    protected void onPreExecute() {
        progressDialog = CustomCircleProgressDialog.createDialog(context);
        progressDialog.setMessage("");
        // The dialog cannot be cancelled with the back key or a touch outside, so it stays up
        // until onPostExecute dismisses it.
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);

        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        progressDialog.show();
    }

    @Override
    protected Object doInBackground(Object... arg0) {

        String result = upload();

        return result;
    }

    // 上传结束
    @Override
    protected void onPostExecute(Object result) {
        if (progressDialog != null) {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }
        // A null result means upload caught an exception; a response body that is not a JSON
        // object also ends in onFailure.
        if (result != null) {
            try {
                final JSONObject response = new JSONObject((String) result);
                callback.onSuccess(response);

            } catch (JSONException e) {
                callback.onFailure();
                e.getMessage();
                e.printStackTrace();
            }
        } else {
            callback.onFailure();
        }
    }

    @Override
    protected void onProgressUpdate(Object... values) {
    }

    private String upload() {

        // The route planner takes proxies from the system's default ProxySelector.
        DefaultHttpClient client = new DefaultHttpClient(); client.setRoutePlanner(new org.apache.http.impl.conn.ProxySelectorRoutePlanner(client.getConnectionManager().getSchemeRegistry(), null));
        HttpContext httpContext = new BasicHttpContext();
        HttpPost post = new HttpPost(url);
        String result = null;

        try {
            ProgressMultipartEntity entity = new ProgressMultipartEntity(
                    new ProgressMultipartEntity.ProgressListener() {
                        @Override
                        public void onProgress(long percent) {
                            // Turns the cumulative byte count into a percent of totalLength; for
                            // example, 2500 of 10000 bytes gives 25.
                            publishProgress(new Integer[]{(int) ((float) percent / totalLength * 100)});

                        }
                    });

            if (filePaths != null) {
                if (filePaths.size() > 0) {
                    int size = filePaths.size();
                    String filePath = null;
                    for (int i = 0; i < size; i++) {
                        filePath = filePaths.get(i);

                        FileBody filebody = new FileBody(new File(filePath));

                        // Parts are named by list position (file0, file1, and so on), so the
                        // server sees the files in list order.
                        entity.addPart("file" + i, filebody);
                    }
                }
            }

            if (jsonData != null) {
                StringBody stringBody = new StringBody(jsonData,
                        Charset.forName("UTF-8"));

                entity.addPart("data", stringBody);
            }

            // totalLength is read after all parts are added and before execute writes the entity,
            // so the progress division uses the final size.
            totalLength = entity.getContentLength();

            // The connect timeout and the socket read timeout are both 8000 ms; a timeout is
            // caught below and leaves the result null.
            client.getParams().setParameter("http.connection.timeout", 8000);

            client.getParams().setParameter("http.socket.timeout", 8000);

            post.setEntity(entity);

            HttpResponse response = client.execute(post, httpContext);

            result = EntityUtils.toString(response.getEntity());
        } catch (Exception e) {
            // Any failure, whether a network or a file error, is only printed and leaves result
            // null.
            System.out.println(e);
        } finally {
            // A new client is built for each upload, so its connection manager is shut down here
            // to close its connections.
            client.getConnectionManager().shutdown();
        }
        return result;
    }
}
