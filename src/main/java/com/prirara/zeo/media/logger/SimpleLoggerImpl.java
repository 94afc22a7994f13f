/*
 * Implements Logger for the instances LoggerFactory returns, each carrying a name taken either
 * from a Class or from a plain string.
 */
package com.prirara.zeo.media.logger;

// Every logging method is a no-op; output is disabled.
public class SimpleLoggerImpl implements Logger{
    /**
     * Holds the fully qualified class name when built from a Class, or the given string unchanged,
     * null included.
     */
    String loggerName;
    /**
     * Package-private, so outside this package instances come only through LoggerFactory; a null
     * Class throws NullPointerException at getName.
     */
    SimpleLoggerImpl (Class clazz){
        loggerName = clazz.getName();
    }

    SimpleLoggerImpl (String className){
        loggerName = className;
    }

    @Override
    public void d(String tag, String message) {
    }

    @Override
    public void d(String message) {
    }

    @Override
    public void i(String tag, String message) {
    }

    @Override
    public void i(String message){
    }

    @Override
    public void v(String tag, String message) {
    }

    @Override
    public void w(String tag, String message) {
    }

    @Override
    public void w(String message){
    }

    @Override
    public void v(String message) {
    }

    @Override
    public void e(String tag, String message) {
    }

    @Override
    public void e(String tag, String message, Throwable e) {
    }
    @Override
    public void e(String message, Throwable e) {
    }
    @Override
    public void e(Throwable e) {
    }

    @Override
    public void e(String message) {
    }
}
