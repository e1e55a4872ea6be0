/*
 * ResourceActivity lays out its views, starts observing the resource result and then starts the
 * update check, in that order. Views come first because both failure paths write to the lateinit
 * text views. Success can arrive either through the htmlResourceSuccess LiveData or through
 * FlushZipCallback.unzipFinish, and both lead to gotoMain. Failure from either source shows a
 * message and reveals tvExit. The "htmlCanUse" preference is set to true on success and to false
 * on an unzip error.
 */
package com.web.old.fly

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.widget.TextView

import com.web.old.R
import com.web.old.fly.manager.ResourceManager
import com.web.old.fly.utils.GlobalPath
import com.web.old.fly.utils.SpUtils
import com.web.old.fly.utils.ZipUtils

import java.lang.ref.WeakReference

/**
 * Checks and updates the HTML resources before opening the bundle's index.html in CommonWebViewAct. Back is blocked, so leaving
 * without success is only possible through tvExit.
 */
class ResourceActivity : BaseActivity() {
    /**
     * Both are assigned in initView; any use before that throws
     * UninitializedPropertyAccessException.
     */
    lateinit var tvMessage: TextView
    lateinit var tvExit: TextView

    override fun initImmersionBar() {
        super.initImmersionBar()

        mImmersionBar
                .statusBarView(R.id.top_bar)
                .statusBarDarkFont(true, 0.5f)
                .init()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.act_flush)
        initView()
        initObserve()
        checkHtmlResource()
    }

    private fun initObserve() {
        // Tied to this activity's lifecycle, so values arrive only while it is started and the
        // observer is removed on destroy.
        ResourceManager.getInstance().htmlResourceSuccess.observe(this, {
            if (it) {
                gotoMain()
            } else {
                Log.e("000000------","initView："+"---:---htmlResourceSuccess"+tvMessage.text)
                runError(true, "加载出错\n请退出重试")
            }
        })


    }

    private fun gotoMain() {
        // Marks the HTML usable, then finishes so back from the web screen cannot return here.
        SpUtils.getResourceSp(applicationContext).edit().putBoolean("htmlCanUse", true).apply()
        val intent = Intent(this, CommonWebViewAct::class.java)
        intent.putExtra("url", "file://" + GlobalPath.HTML_PATH + "index.html")
        startActivity(intent)
        finish()
    }

    private fun initView() {
        tvMessage = findViewById(R.id.tv_message)
        tvExit = findViewById(R.id.tv_exit)
        // The first call passes false, so the exit button stays hidden while loading.
        runError(false, "内容获取中…")
        tvExit.setOnClickListener {
            ResourceManager.getInstance().onDestroy()
            finish()
        }
    }

    private fun runError(isError: Boolean, message: String) {
        tvMessage.text = message
        // tvExit is shown only for errors; GONE also frees its layout space.
        tvExit.visibility = if (isError) View.VISIBLE else View.GONE
    }

    private fun checkHtmlResource() {
        // The five InitHolder values are passed in this order; the outcome comes back through
        // FlushZipCallback or the LiveData observed above.
        ResourceManager.getInstance().checkResourceUpdate(
                FlushZipCallback(this),
                InitHolder.getInstance().token,
                InitHolder.getInstance().serverVersion,
                InitHolder.getInstance().appUnique,
                InitHolder.getInstance().appProduct,
                InitHolder.getInstance().appVersion
        )
    }

    /**
     * The activity is held weakly so a pending unzip does not keep a finished activity alive. If
     * it has been collected, every callback does nothing. Work is posted with runOnUiThread
     * because it touches views and starts an activity.
     */
    class FlushZipCallback(act: ResourceActivity) : ZipUtils.UnzipListener {
        private val weakReference: WeakReference<ResourceActivity> = WeakReference(act)

        override fun unzipStart() {

        }

        override fun unzipFinish() {
            weakReference.get()?.let {
                it.runOnUiThread {
                    SpUtils.getResourceSp(it.applicationContext).edit().putBoolean("htmlCanUse", true).apply()
                    it.gotoMain()
                }
            }
        }

        override fun unzipPing() {

        }

        /**
         * Marks the HTML as unusable, then shows the unzip message together with the exit button.
         */
        override fun unzipError(msg: String) {


            weakReference.get()?.let {
                it.runOnUiThread {
                    SpUtils.getResourceSp(it.applicationContext).edit().putBoolean("htmlCanUse", false).apply()
                    Log.e("000000------","initView："+"---:---unzipError")
                    it.runError(true, msg)
                }
            }
        }
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // Consumes back so this screen cannot be left before the check ends, except through
        // tvExit.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return true
        }
        return super.onKeyDown(keyCode, event)
    }
}
