/*
 * Defines the SDK's error catalogue as shared ErrorCode instances, each pairing a string code with
 * a message, plus helpers that build new codes, append detail text and turn a code into JSON.
 * Codes beginning with "1" get the "发音评测：" prefix through getMessage. withDetail and toJson both
 * read the message through getMessage, so their output carries that prefix. Equality and hashing
 * use the code string alone, so constants that share a code compare equal even when their messages
 * differ. The later groups of constants are aliases assigned earlier instances rather than new
 * objects, so an identity comparison also matches them.
 */
package com.selrarel.speech_eval_sdk;

import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 错误码定义
 */
public class ErrorCodes {

    /**
     * Holds a code and a message in public final fields. Reading the message field directly gives
     * the stored text, while getMessage may return it with the prefix added.
     */
    public static class ErrorCode {
        public final String code;
        public final String message;

        public ErrorCode(String code, String message) {
            this.code = code;
            this.message = message;
        }

        public String getCode() {
            return code;
        }

        public String getMessage() {
            // Only a code whose first character is "1" gets the prefix, and a message that already
            // starts with "发音评测" is left alone, so the prefix is never doubled. For example
            // ILLEGAL_DEVICE ("12114") returns "发音评测：非法的机器", while CONNECT_TIMEOUT ("23110")
            // returns "连接超时" unchanged. A null code or a null message skips the prefix and returns
            // the message as stored.
            if (code != null && code.startsWith("1")
                    && message != null && !message.startsWith("发音评测")) {
                return "发音评测：" + message;
            }
            return message;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            ErrorCode errorCode = (ErrorCode) o;
            // Only the code decides equality. MODEL_FILE_OR_CONFIG_MISSING and MODEL_FILE_INVALID
            // both use "12150" and are equal, as are TEXT_CONTENT_ERROR and TEXT_CONTENT_ERROR_2
            // with "23223", so a lookup keyed on ErrorCode cannot tell them apart.
            return Objects.equals(code, errorCode.code);
        }

        @Override
        public int hashCode() {
            // Hashes the code alone to stay consistent with equals; a null code hashes without
            // error.
            return Objects.hash(code);
        }

        @Override
        public String toString() {
            // Prints the raw stored message, not the prefixed form that getMessage returns.
            return "{" +
                    "code='" + code + '\'' +
                    ", msg='" + message + '\'' +
                    '}';
        }
    }

    // 成功
    public static ErrorCode SUCCESS = new ErrorCode("00000", "success");

    // 超时
    public static ErrorCode TIMEOUT = new ErrorCode("11111", "timeout");

    /**
     * Every code from here through the 13xxx permission codes starts with "1", so getMessage shows
     * each of them with the prefix; the same holds for TIMEOUT ("11111") but not for SUCCESS
     * ("00000").
     */
    public static ErrorCode TOKEN_TIMEOUT = new ErrorCode("11010", "获取token超时");
    public static ErrorCode SIGNATURE_ERROR = new ErrorCode("11011", "signature错误");
    public static ErrorCode APPID_UNAVAILABLE = new ErrorCode("11012", "appid不可用");
    public static ErrorCode APPID_NOT_EXIST = new ErrorCode("11013", "appid不存在");
    public static ErrorCode TOKEN_GENERATE_ERROR = new ErrorCode("11014", "生成token错误");
    public static ErrorCode ILLEGAL_TIME = new ErrorCode("11015", "非法的当前时间");

    public static ErrorCode ACTIVATION_EXPIRED = new ErrorCode("12101", "激活过期或者功能未激活");
    public static ErrorCode ILLEGAL_TIME_CHECK = new ErrorCode("12102", "非法的当前时间");
    public static ErrorCode ILLEGAL_DEVICE = new ErrorCode("12114", "非法的机器");
    public static ErrorCode MODEL_FILE_OR_CONFIG_MISSING = new ErrorCode("12150", "模型文件或config文件不存在");
    public static ErrorCode MODEL_FILE_INVALID = new ErrorCode("12150", "模型文件不正确");
    public static ErrorCode STORAGE_INSUFFICIENT = new ErrorCode("12181", "存储空间不足");
    public static ErrorCode ONLINE_NETWORK_ERROR = new ErrorCode("12190", "联网激活网络错误");
    public static ErrorCode ONLINE_APPID_STATUS_UNAVAILABLE = new ErrorCode("12191", "联网激活appId状态为不可用");
    public static ErrorCode ONLINE_APPID_NOT_EXIST = new ErrorCode("12192", "联网激活appId不存在");
    public static ErrorCode ONLINE_SIGNATURE_ERROR = new ErrorCode("12193", "联网激活signature错误(appSecret错误)");
    public static ErrorCode ONLINE_BALANCE_INSUFFICIENT = new ErrorCode("12194", "联网激活余量不足");
    public static ErrorCode ONLINE_OTHER_ERROR = new ErrorCode("12198", "联网激活其他错误");
    public static ErrorCode ONLINE_PARAM_ERROR = new ErrorCode("12199", "联网激活参数错误");

    public static ErrorCode NO_RECORD_PERMISSION = new ErrorCode("13000", "缺少录音权限");
    public static ErrorCode NO_NETWORK_PERMISSION = new ErrorCode("13010", "缺少网络权限");
    public static ErrorCode NO_NETWORK_CONNECTION = new ErrorCode("13011", "无网络连接");
    /**
     * Codes from here on start with "2", so getMessage returns their messages unchanged.
     */
    public static ErrorCode CONNECT_TIMEOUT = new ErrorCode("23110", "连接超时");
    public static ErrorCode CONNECT_CLOSED = new ErrorCode("23111", "连接断开");
    public static ErrorCode RESPONSE_TIMEOUT = new ErrorCode("23112", "返回结果超时");
    public static ErrorCode PARAM_MISSING = new ErrorCode("23121", "参数缺失");
    public static ErrorCode PARAM_ERROR = new ErrorCode("23122", "参数错误");
    public static ErrorCode TEXT_TOO_LONG = new ErrorCode("23124", "评测文本长度超限");
    public static ErrorCode READ_AUDIO_ERROR = new ErrorCode("23126", "读音频文件错误");
    public static ErrorCode AUDIO_LENGTH_ZERO = new ErrorCode("23201", "音频长度为0");
    public static ErrorCode AUDIO_TOO_LONG = new ErrorCode("23202", "音频长度超限");
    public static ErrorCode AUDIO_TOO_SHORT = new ErrorCode("23203", "音频长度过短");
    public static ErrorCode AUDIO_VOLUME_LOW = new ErrorCode("23204", "音频音量过低");
    public static ErrorCode RESULT_TIMEOUT = new ErrorCode("23212", "返回结果超时");
    public static ErrorCode CALL_ORDER_ERROR = new ErrorCode("23213", "调用顺序错误");

    public static ErrorCode ASR_PARAM_MISSING = new ErrorCode("23221", "参数缺失");
    public static ErrorCode ASR_PARAM_ERROR = new ErrorCode("23222", "参数错误");
    public static ErrorCode TEXT_CONTENT_ERROR = new ErrorCode("23223", "评测文本内容错误");
    public static ErrorCode TEXT_LENGTH_EXCEEDED = new ErrorCode("23224", "评测文本长度超限");
    public static ErrorCode SAVE_AUDIO_PATH_ERROR = new ErrorCode("23225", "保存音频路径错误");
    public static ErrorCode ASR_READ_AUDIO_ERROR = new ErrorCode("23226", "读音频文件错误");
    public static ErrorCode ONLINE_SERVICE_TIMEOUT = new ErrorCode("23301", "在线服务处理超时");

    public static ErrorCode SCORE_FAILED = new ErrorCode("23411", "评分失败");
    public static ErrorCode SCORE_FAILED_2 = new ErrorCode("23412", "评分失败");

    public static ErrorCode MODEL_FILE_FORMAT_ERROR = new ErrorCode("12141", "模型文件不正确");
    public static ErrorCode SCORE_FAILED_3 = new ErrorCode("23421", "评分失败");

    public static ErrorCode INIT_FAILED = new ErrorCode("12151", "初始化失败");
    public static ErrorCode SCORE_FAILED_4 = new ErrorCode("23431", "评分失败");

    public static ErrorCode SCORE_FAILED_5 = new ErrorCode("23432", "评分失败");

    public static ErrorCode SCORE_FAILED_6 = new ErrorCode("23433", "评分失败");

    public static ErrorCode INIT_FAILED_2 = new ErrorCode("12152", "初始化失败");
    public static ErrorCode TEXT_CONTENT_ERROR_2 = new ErrorCode("23223", "评测文本内容错误");

    public static ErrorCode SCORE_FAILED_7 = new ErrorCode("23441", "评分失败");
    public static ErrorCode TEXT_LENGTH_EXCEEDED_2 = new ErrorCode("23224", "评测文本长度超限");
    public static ErrorCode SCORE_FAILED_8 = new ErrorCode("23442", "评分失败");
    public static ErrorCode SCORE_FAILED_9 = new ErrorCode("23443", "评分失败");

    public static ErrorCode SCORE_FAILED_10 = new ErrorCode("23451", "评分失败");
    public static ErrorCode SCORE_FAILED_11 = new ErrorCode("23452", "评分失败");
    public static ErrorCode SCORE_FAILED_12 = new ErrorCode("23453", "评分失败");
    public static ErrorCode SCORE_FAILED_13 = new ErrorCode("23454", "评分失败");

    public static ErrorCode SCORE_FAILED_14 = new ErrorCode("23461", "评分失败");
    public static ErrorCode SCORE_FAILED_15 = new ErrorCode("23462", "评分失败");
    public static ErrorCode SCORE_FAILED_16 = new ErrorCode("23463", "评分失败");
    public static ErrorCode SCORE_FAILED_17 = new ErrorCode("23464", "评分失败");
    public static ErrorCode SCORE_FAILED_18 = new ErrorCode("23465", "评分失败");

    // 鉴权
    public static ErrorCode ERROR_AUTHENTICATE_WAITING = TOKEN_TIMEOUT;
    /**
     * Unlike the aliases around it, this is a new instance with its own code, "12195".
     */
    public static ErrorCode ERROR_AUTH_LIMIT = new ErrorCode("12195", "联网激活次数超限");
    /**
     * Each alias assigned here holds the same object as the earlier constant, so for example
     * AUTHENTICATE_RETRYING == TIMEOUT is true.
     */
    public static ErrorCode AUTHENTICATE_RETRYING = TIMEOUT;
    public static ErrorCode OFFLINE_ACTIVATION_EXPIRED = ACTIVATION_EXPIRED;
    public static ErrorCode OFFLINE_ACTIVATION_MISMATCH = ILLEGAL_DEVICE;
    public static ErrorCode OFFLINE_ACTIVATION_INVALID = ILLEGAL_TIME_CHECK;

    // 离线模型与会话初始化
    public static ErrorCode ERROR_INCOMPLETE_PACKAGE = MODEL_FILE_OR_CONFIG_MISSING;
    /**
     * MODEL_INIT_ERROR_32767 resolves to "12141" and MODEL_INIT_ERROR_11002 to "12150", so these
     * two are not equal even though both report a model-file problem.
     */
    public static ErrorCode MODEL_INIT_ERROR_32767 = MODEL_FILE_FORMAT_ERROR;
    public static ErrorCode MODEL_INIT_ERROR_11002 = MODEL_FILE_INVALID;
    public static ErrorCode MODEL_INIT_ERROR_11000 = INIT_FAILED;
    public static ErrorCode SESSION_INIT_ERROR_32767 = INIT_FAILED_2;
    /**
     * The session-init aliases from here point at 2345x codes, so unlike the model-init aliases
     * above their messages are not prefixed.
     */
    public static ErrorCode SESSION_INIT_ERROR_11002 = SCORE_FAILED_10;
    public static ErrorCode SESSION_INIT_ERROR_11000 = SCORE_FAILED_11;
    public static ErrorCode SESSION_INIT_ERROR_10002 = SCORE_FAILED_12;

    // 离线评测开始
    public static ErrorCode SESSION_START_ERROR_32768 = SCORE_FAILED_4;
    public static ErrorCode SESSION_START_ERROR_32767 = SCORE_FAILED_5;
    public static ErrorCode SESSION_START_ERROR_11002 = SCORE_FAILED_6;
    public static ErrorCode SESSION_START_ERROR_11000 = SCORE_FAILED_7;
    public static ErrorCode SESSION_ERROR_11003 = SCORE_FAILED_8;
    public static ErrorCode OFFLINE_START_ERROR = SCORE_FAILED_9;

    // 离线送音频
    public static ErrorCode OFFLINE_PARAM_ERROR = SCORE_FAILED_14;
    public static ErrorCode OFFLINE_AUDIO_ERROR = AUDIO_TOO_LONG;
    public static ErrorCode OFFLINE_SET_DATA_TO_FRONTEND_ERROR = SCORE_FAILED_15;
    public static ErrorCode OFFLINE_CALC_PROBE_ERROR = SCORE_FAILED_16;
    public static ErrorCode OFFLINE_AUDIO_BAD_QUALITY = AUDIO_VOLUME_LOW;

    // 离线评测结果
    public static ErrorCode RESULT_ERROR_32768 = SCORE_FAILED;
    public static ErrorCode RESULT_ERROR_32767 = SCORE_FAILED_2;
    public static ErrorCode RESULT_ERROR_11002 = SCORE_FAILED_3;
    public static ErrorCode ERROR_SET_DATA_TO_FRONTEND = SCORE_FAILED_17;
    public static ErrorCode ERROR_CALC_PROBE = SCORE_FAILED_18;
    public static ErrorCode ERROR_EVAL_NO_TEXT = AUDIO_TOO_SHORT;
    public static ErrorCode OFFLINE_RESULT_ERROR_11007 = TEXT_CONTENT_ERROR_2;
    public static ErrorCode OFFLINE_NO_AUDIO = AUDIO_LENGTH_ZERO;
    public static ErrorCode EVAL_TIMEOUT = RESULT_TIMEOUT;

    /**
     * 使用code创建ErrorCode
     */
    public static ErrorCode fromCode(int code, String msg) {
        // Integer.toString drops leading zeros, so fromCode(0, ...) yields "0", which is not equal
        // to SUCCESS ("00000"); other values are copied digit for digit, for example 23110 becomes
        // "23110".
        return new ErrorCode(Integer.toString(code), msg);
    }

    /**
     * 使用指定ErrorCode，添加详细信息
     */
    public static ErrorCode withDetail(ErrorCode errorCode, String detail) {
        // The detail is trimmed and appended after a colon, and a null or blank detail adds
        // nothing. For example ILLEGAL_DEVICE with " x " gives "发音评测：非法的机器:x". Because the already
        // prefixed text is stored, calling getMessage on the result does not add the prefix a
        // second time.
        String msg = errorCode.getMessage()
                + ((detail == null || detail.trim().isEmpty()) ? "" : (":" + detail.trim()));
        return new ErrorCode(errorCode.getCode(), msg);
    }

    /**
     * 创建ErrorCode对象
     */
    public static ErrorCode of(String code, String msg) {
        // Unlike fromCode, the code string is kept exactly as given, including leading zeros.
        return new ErrorCode(code, msg);
    }

    /**
     * Produces {"code": ..., "msg": ...} with the same trim-and-colon rule for detail as
     * withDetail, without creating a new ErrorCode.
     */
    public static String toJson(ErrorCode errorCode, String detail) {
        JSONObject obj = new JSONObject();
        try {
            obj.put("code", errorCode.getCode());
            String msg = errorCode.getMessage()
                    + (detail == null || detail.trim().isEmpty() ? "" : (":" + detail.trim()));
            obj.put("msg", msg);
        } catch (JSONException e) {
            // A JSONException is printed and swallowed, so the method still returns whatever
            // fields were already put, down to "{}".
            e.printStackTrace();
        }

        return obj.toString();
    }
}
