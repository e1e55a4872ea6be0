/*
 * Talks to the auth server. activate and authorize post a body from signedBody and report through
 * an AuthListener from OkHttp's callback, while checkAuth posts a token and returns its outcome
 * directly. A server code equal to the success code counts as success, other codes pass through
 * with their msg, and transport or parse failures map to fixed ErrorCodes entries.
 */
package com.selrarel.speech_eval_sdk;

import android.content.Context;
import android.provider.Settings;

import androidx.annotation.NonNull;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 鉴权客户端：在线评测token、离线联网激活与激活码校验。请求以appSecret签名，结果以服务端返回的code为准
 */
public class SpeechEvalAuth {

    public static String getAndroidId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * 获取在线评测token，结果回调一次onSuccess或onError
     */
    public static void activate(Context context, String appId, String appSecret, AuthListener listener) {
        // A JSONException while building the body is reported at once on the calling thread;
        // otherwise the answer arrives later through post.
        try {
            JSONObject body = signedBody(context, appId, appSecret);
            post(ApiUrls.tokenUrl(), body, ErrorCodes.TOKEN_TIMEOUT, ErrorCodes.TOKEN_GENERATE_ERROR, listener);
        } catch (JSONException e) {
            listener.onError(ErrorCodes.TOKEN_GENERATE_ERROR.getCode(), ErrorCodes.TOKEN_GENERATE_ERROR.getMessage());
        }
    }

    /**
     * 离线评测联网激活，结果回调一次onSuccess或onError
     */
    public static void authorize(Context context, String appKey, String appSecret, String userId, String[] langTypes,
                                 boolean refreshAuth, AuthListener listener, AuthCallback callback) {
        try {
            JSONObject body = signedBody(context, appKey, appSecret);
            // These three fields join the body after signing, with langTypes as a JSON array; the
            // signature covers only appId and timestamp.
            body.put("userId", userId);
            body.put("langTypes", new JSONArray(langTypes));
            body.put("refresh", refreshAuth);
            post(ApiUrls.activateUrl(), body, ErrorCodes.ONLINE_NETWORK_ERROR, ErrorCodes.ONLINE_OTHER_ERROR, listener);
        } catch (JSONException e) {
            listener.onError(ErrorCodes.ONLINE_PARAM_ERROR.getCode(), ErrorCodes.ONLINE_PARAM_ERROR.getMessage());
        }
    }

    /**
     * 向服务端校验激活码，通过后离线内核才可使用。同步调用
     */
    public static ErrorCodes.ErrorCode checkAuth(SpeechEval eval, Context context, String token, AuthCallback callback) {
        try {
            JSONObject body = new JSONObject();
            body.put("token", token);
            body.put("deviceId", getAndroidId(context));
            Request request = new Request.Builder().url(ApiUrls.checkUrl())
                    .post(RequestBody.create(HttpUtils.JSON_TYPE, body.toString())).build();
            // execute blocks the calling thread until the answer arrives, and try-with-resources
            // closes the response afterwards.
            try (Response response = HttpUtils.CLIENT.newCall(request).execute()) {
                JSONObject result = new JSONObject(response.body().string());
                // A body that is not JSON or lacks code throws JSONException, which, like an
                // IOException, becomes ACTIVATION_EXPIRED with the exception message as detail.
                String code = result.getString("code");
                if (ErrorCodes.SUCCESS.getCode().equals(code)) {
                    return ErrorCodes.SUCCESS;
                }
                return ErrorCodes.of(code, result.optString("msg"));
            }
        } catch (IOException | JSONException e) {
            return ErrorCodes.withDetail(ErrorCodes.ACTIVATION_EXPIRED, e.getMessage());
        }
    }

    private static JSONObject signedBody(Context context, String appId, String appSecret) throws JSONException {
        // The timestamp is in whole seconds and goes into both the body and the signed text.
        long timestamp = System.currentTimeMillis() / 1000;
        JSONObject body = new JSONObject();
        body.put("appId", appId);
        body.put("deviceId", getAndroidId(context));
        body.put("timestamp", timestamp);
        // The signed text is appId followed by the timestamp's digits: appId "a1" at timestamp
        // 12345 signs "a112345" with appSecret.
        body.put("signature", sign(appId + timestamp, appSecret));
        return body;
    }

    private static String sign(String data, String secret) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            // String.valueOf turns a null secret into the text "null", so keying does not fail on
            // null.
            mac.init(new SecretKeySpec(String.valueOf(secret).getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            StringBuilder hex = new StringBuilder();
            for (byte b : mac.doFinal(data.getBytes(StandardCharsets.UTF_8))) {
                // Each MAC byte becomes two lowercase hex digits, giving 64 characters for the
                // 32-byte HMAC-SHA256.
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            // Any failure yields an empty signature, which is still sent.
            return "";
        }
    }

    private static void post(String url, JSONObject body, ErrorCodes.ErrorCode networkError,
                             ErrorCodes.ErrorCode badAnswer, AuthListener listener) {
        HttpUtils.postJson(url, body.toString(), null, new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                // The listener gets networkError's code and the message that ErrorCodes.withDetail
                // builds from it and the exception text.
                listener.onError(networkError.getCode(), ErrorCodes.withDetail(networkError, e.getMessage()).getMessage());
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                try {
                    JSONObject result = new JSONObject(response.body().string());
                    // A missing code, a non-JSON body or a success without a token throws
                    // JSONException and is reported as badAnswer.
                    String code = result.getString("code");
                    if (ErrorCodes.SUCCESS.getCode().equals(code)) {
                        listener.onSuccess(result.getString("token"));
                    } else {
                        // optString gives "" when msg is absent.
                        listener.onError(code, result.optString("msg"));
                    }
                } catch (JSONException e) {
                    listener.onError(badAnswer.getCode(), badAnswer.getMessage());
                }
            }
        });
    }

    public interface AuthListener {
        void onSuccess(String token);

        void onError(String code, String msg);

        void onFailure2(String code, String msg);
    }

    /**
     * 授权结果的附加回调，调用方均传null
     */
    public interface AuthCallback {
    }
}
