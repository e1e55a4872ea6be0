/*
 * Lets ProgressCallBack subclasses skip onFinish, which does nothing here.
 */
package com.syvinix.http.common.imp;

import com.syvinix.http.common.interfaces.ProgressCallBack;

public abstract class BaseProgressCallBack implements ProgressCallBack {
    @Override
    public void onFinish() {
    }
}
