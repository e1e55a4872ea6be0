package com.syvinix.http.okgoclient.rx.entity;

import com.web.old.fly.bean.ErrorEntityNew;

/**
 * The server's error envelope {"code":...,"msg":"..."}: the web/old ErrorEntityNew under the
 * name the HTTP code uses.
 */
public class ErrorEntity extends ErrorEntityNew {

    public ErrorEntity() {
    }

    public ErrorEntity(int code, String msg) {
        super(code, msg);
    }
}
