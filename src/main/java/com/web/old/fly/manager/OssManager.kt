/*
 * Loads object-storage settings from a server endpoint into shared mutable fields and builds one
 * OSS client from them. getOssConfigFromServer posts to the settings endpoint, decrypts the
 * returned data with EncryptUtil, parses it as JSON into the fields, and then calls createOss, so
 * mOss stays null until a reply with code 0 arrives. Each later successful reply replaces mOss
 * with a new client.
 */
package com.web.old.fly.manager

import com.lzy.okrx2.adapter.ObservableBody
import com.alibaba.sdk.android.oss.ClientConfiguration
import com.alibaba.sdk.android.oss.OSS
import com.alibaba.sdk.android.oss.OSSClient
import com.alibaba.sdk.android.oss.common.OSSLog
import com.alibaba.sdk.android.oss.common.auth.OSSCustomSignerCredentialProvider
import com.alibaba.sdk.android.oss.common.utils.OSSUtils
import com.syvinix.http.okgoclient.rx.RxHttp
import com.syvinix.http.okgoclient.rx.convert.JsonConvert
import com.syvinix.http.okgoclient.utils.RxUtils
import com.web.old.fly.bean.HttpResultNew
import com.web.old.fly.httpPlus.observer.RxObserver
import com.syvinix.utils.CLogger
import com.web.old.fly.utils.EncryptUtil
import org.json.JSONObject

object OssManager {
    var OSS_ACCESS_ID: String = ""
    var OSS_ACCESS_KEY_SECRET: String = ""
    var OSS_POINT: String = "oss-cn-beijing.aliyuncs.com"
    var OSS_URL: String = "https://app-oss.example"
    var OSS_BUCKET: String = ""

    var mOss: OSS? = null
    var OSS_OPTION: MutableList<String> = mutableListOf()

    //创建OSS
    private fun createOss() {
        val credentialProvider =
            object : OSSCustomSignerCredentialProvider() {
                override fun signContent(content: String): String {
                    // The SDK calls this whenever a request needs signing, and it reads the id and
                    // secret at that moment, so values loaded after the client was built are still
                    // used.
                    return OSSUtils.sign(OSS_ACCESS_ID, OSS_ACCESS_KEY_SECRET, content)
                }
            }

        val conf = ClientConfiguration()
        // Timeouts are in milliseconds: 10 * 1000 gives 10 seconds.
        conf.setConnectionTimeout(10 * 1000) // 连接超时
        conf.setSocketTimeout(10 * 1000) // Socket超时
        conf.setMaxConcurrentRequest(5) // 最大并发请求数
        conf.setMaxErrorRetry(1) // 失败后最大重试次数
        OSSLog.enableLog()

        // The endpoint is read only here, so a later change to OSS_POINT affects only clients
        // created after it.
        mOss = OSSClient(ResourceManager.getInstance().getContext(), OSS_POINT, credentialProvider, conf)
    }

    //从接口获取OSS配置信息
    fun getOssConfigFromServer() {
        RxHttp.getInstance().post<HttpResultNew<String?>>("https://api.app.example/comm/setting/getosssetting").converter(object : JsonConvert<HttpResultNew<String?>>() {}).adapt(ObservableBody()).compose(RxUtils.apply()).subscribe(object : RxObserver<HttpResultNew<String?>>() {
            override fun onNext(result: HttpResultNew<String?>) {
                if (result.code == 0) {
                    val data = EncryptUtil.decryptResourceKey(result.data)
                    try {
                        val jobj = JSONObject(data)

                        // optString turns a missing key into an empty string; if the JSON text
                        // itself fails to parse, the constructor throws before any field is
                        // assigned, so all fields keep their earlier values.
                        OSS_ACCESS_ID = jobj.optString("accessId", "")
                        OSS_ACCESS_KEY_SECRET = jobj.optString("key", "")
                        OSS_POINT = jobj.optString("point", "")
                        OSS_URL = jobj.optString("url", "")
                        OSS_BUCKET = jobj.optString("bucket", "")
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                    // 配置中含有密钥，不输出到日志
                    CLogger.e("OSS-Config", "获取OSS配置成功")
                    // This runs after the catch as well, so a parse failure still builds a client
                    // from whatever values the fields already held.
                    createOss()
                } else {
                    // A nonzero code leaves mOss and every field unchanged.
                    CLogger.e("OSS-Config", "获取OSS配置失败")
                }
            }
        })
    }
}
