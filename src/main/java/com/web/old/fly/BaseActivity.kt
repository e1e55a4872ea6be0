/*
 * Base activity that gives subclasses a title-less window, an immersion bar with navigation bar
 * handling turned off, and one shared progress dialog. onCreate requests the window feature before
 * super.onCreate, then builds the bar and the dialog. All show and dismiss methods of IProgressBar
 * go through a SingleDialogHelper that returns that same dialog, so they work only after onCreate
 * has run.
 */
package com.web.old.fly

import android.os.Bundle
import android.view.Window
import androidx.annotation.StringRes
import androidx.appcompat.app.AppCompatActivity
import com.gyf.immersionbar.ImmersionBar
import com.web.old.fly.httpPlus.SingleDialogHelper
import com.web.old.fly.httpPlus.interfaces.IProgressBar
import com.web.old.fly.view.ProgressDialog

open class BaseActivity : AppCompatActivity(), IProgressBar<ProgressDialog> {

    lateinit var mDialogHelper: SingleDialogHelper<ProgressDialog>
    lateinit var mImmersionBar: ImmersionBar
    lateinit var mProgressDialog: ProgressDialog
    /**
     * 初始化对话框
     */
    private fun initDialog() {
        // If construction fails here, the lateinit fields stay unset and any later show or dismiss
        // throws UninitializedPropertyAccessException.
        try {
            mProgressDialog = ProgressDialog(this)
            mProgressDialog.setText("载入中...")
            mDialogHelper = object : SingleDialogHelper<ProgressDialog>() {
                override fun getDialog(): ProgressDialog {
                    return mProgressDialog
                }
            }

        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun dismiss() {
        mDialogHelper.dismiss()
    }

    /**
     * Open so subclasses can style the bar differently; the exception is caught so a styling
     * failure does not stop onCreate.
     */
    open fun initImmersionBar() {
        try {
            mImmersionBar = ImmersionBar.with(this)
            mImmersionBar
                .navigationBarEnable(false)
                .init()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Window features must be requested before any content is added, so this comes before
        // super.onCreate and any setContentView in a subclass.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        super.onCreate(savedInstanceState)
        initImmersionBar()
        initDialog()
    }

    override fun getDialog(): ProgressDialog {
        return mProgressDialog
    }

    override fun show() {
        mDialogHelper.show()
    }

    override fun show(text: Char?) {
        // A null text throws NullPointerException at the !! assertion before the dialog is
        // touched.
        show(text!!)
    }

    fun show(text: Char) {
        // The new text replaces the default loading text and stays for later show() calls, which
        // do not reset it.
        mProgressDialog.setText(text.toString())
        mDialogHelper.show()
    }

    override fun show(@StringRes resId: Int) {
        mProgressDialog.setText(resId)
        mDialogHelper.show()
    }

}
