package com.lanvifen.dataparser;

/**
 * 资源文件类<br>
 * Description：数据解析模块
 */
public final class R {
    private R() {
    }
}
