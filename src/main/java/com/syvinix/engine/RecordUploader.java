package com.syvinix.engine;

import com.syvinix.http.okgoclient.interceptor.ServerUrlInterceptor;
import com.syvinix.http.okgoclient.interfaces.OSSFileUploadCallback;

import org.json.JSONObject;

import java.io.File;
import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Uploads a recording or result file: asks the pass URL for an upload pass for the name, then puts
 * the file where the pass says. The uploaded name carries the local file's extension, so a
 * result's MP3 and JSON, which share one upload name, stay apart. The callback hears
 * (localPath, url, index, size) on success and (localPath, code, message, index, size) on failure.
 */
public class RecordUploader {

    private final String mPassUrl;
    private final OSSFileUploadCallback mCallback;
    private final OkHttpClient mClient = new OkHttpClient.Builder().addInterceptor(new ServerUrlInterceptor()).build();

    public RecordUploader(String passUrl, OSSFileUploadCallback callback) {
        mPassUrl = passUrl;
        mCallback = callback;
    }

    public void upload(String localPath, String uploadName, int index) {
        File file = new File(localPath);
        int dot = file.getName().lastIndexOf('.');
        String extension = dot < 0 ? "" : file.getName().substring(dot);
        mClient.newCall(new Request.Builder().url(mPassUrl + "name=" + uploadName + extension).build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                mCallback.onFailure(localPath, -1, e.toString(), index, file.length());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    JSONObject pass = new JSONObject(response.body().string());
                    if (pass.optInt("code", -1) != 0) {
                        mCallback.onFailure(localPath, pass.optInt("code", -1), pass.optString("msg"), index, file.length());
                        return;
                    }
                    JSONObject data = pass.getJSONObject("data");
                    put(localPath, file, data.getString("uploadUrl"), data.getString("url"), index);
                } catch (Exception e) {
                    mCallback.onFailure(localPath, -1, e.toString(), index, file.length());
                }
            }
        });
    }

    private void put(String localPath, File file, String uploadUrl, String url, int index) throws IOException {
        Request request = new Request.Builder().url(uploadUrl)
                .put(RequestBody.create(MediaType.parse("application/octet-stream"), file)).build();
        try (Response response = mClient.newCall(request).execute()) {
            if (response.isSuccessful()) {
                mCallback.onSuccess(localPath, url, index, file.length());
            } else {
                mCallback.onFailure(localPath, response.code(), response.message(), index, file.length());
            }
        }
    }
}
