/*
 * Declares the logging contract callers depend on: v, i, w and d each come in a tagged and an
 * untagged form, while e adds variants that carry a Throwable.
 */
package com.prirara.zeo.media.logger;

public interface Logger {
    void v(String tag,String message);
    void i(String tag,String message);
    void w(String tag,String message);
    void d(String tag,String message);
    void d(String message);
    void i(String message);
    void w(String message);
    void v(String message);
    void e(String tag,String message);
    void e(Throwable throwable);
    void e(String message,Throwable e);
    void e(String tag,String message,Throwable e);
    void e(String message);
}
