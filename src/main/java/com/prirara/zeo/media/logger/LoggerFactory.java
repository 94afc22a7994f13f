/*
 * Hands out loggers by building a fresh SimpleLoggerImpl on every call rather than caching one per
 * name.
 */
package com.prirara.zeo.media.logger;

public class LoggerFactory {
    public static Logger getLogger(Class clazz){
        return new SimpleLoggerImpl(clazz);
    }

    public static Logger getLogger(String className){
        return new SimpleLoggerImpl(className);
    }
}
