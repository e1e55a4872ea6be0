/*
 * Checks permission first and connectivity second, and reports exactly one outcome to the
 * listener. A failing check gives the matching ErrorCode's code and message to onError and
 * returns. If both pass, onPrepared gets a null path and true.
 */
package prepare;

import android.content.Context;

import com.selrarel.speech_eval_sdk.ErrorCodes;
import com.selrarel.speech_eval_sdk.HttpUtils;

/**
 * 在线评测前检查网络权限与网络连接
 */
public class SessionPreparer {

    /**
     * @param saveFile 是否需要准备录音文件；评测会话自行创建录音文件，传false
     */
    public static void prepare(Context context, boolean saveFile, PrepareListener listener) {
        if (!HttpUtils.hasInternetPermission(context)) {
            ErrorCodes.ErrorCode err = ErrorCodes.NO_NETWORK_PERMISSION;
            listener.onError(err.getCode(), err.getMessage());
            return;
        }
        if (!HttpUtils.isNetworkAvailable(context)) {
            ErrorCodes.ErrorCode err = ErrorCodes.NO_NETWORK_CONNECTION;
            listener.onError(err.getCode(), err.getMessage());
            return;
        }
        // This is reached only after both checks pass. The path is null because no recording file
        // is made here.
        listener.onPrepared(null, true);
    }

    public interface PrepareListener {
        void onError(String code, String msg);

        void onPrepared(String filepath, boolean isSucess);
    }
}
