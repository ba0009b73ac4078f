/*
 * Adapts CalbedexLogger to java.util.logging: each call joins its strings with spaces, prefixes
 * the bracketed category and logs under the logger named after the class given to getLogger. Every
 * level check happens before the text is built, so disabled levels cost only that check.
 */
package net.calbedex.utils.log;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * {@link CalbedexLogger} that hands on to java.util.logging, under the name of the logging class;
 * each line starts with its category, and debug lines are logged at FINE.
 */
public class CalbedexLoggerImpl implements CalbedexLogger {
    private final Logger logger;
    private final String category;

    private CalbedexLoggerImpl(Logger logger, String category) {
        this.logger = logger;
        this.category = category;
    }

    public static CalbedexLogger getLogger(Class<?> type, String category) {
        return new CalbedexLoggerImpl(Logger.getLogger(type.getName()), category);
    }

    @Override
    public void info(String... messages) {
        log(Level.INFO, null, messages);
    }

    @Override
    public void warn(String... messages) {
        log(Level.WARNING, null, messages);
    }

    @Override
    public void warn(Throwable throwable, String... messages) {
        log(Level.WARNING, throwable, messages);
    }

    @Override
    public void error(String... messages) {
        log(Level.SEVERE, null, messages);
    }

    @Override
    public void error(Throwable throwable, String... messages) {
        log(Level.SEVERE, throwable, messages);
    }

    @Override
    public void debug(String... messages) {
        log(Level.FINE, null, messages);
    }

    @Override
    public void debug(Direction direction, String... messages) {
        if (logger.isLoggable(Level.FINE)) {
            // Checks FINE first so the messages are not joined when debug is off. The direction
            // name then becomes the first word: Out with "a", "b" and category tcp logs "[tcp] Out
            // a b".
            log(Level.FINE, null, direction.name(), String.join(" ", messages));
        }
    }

    private void log(Level level, Throwable throwable, String... messages) {
        if (logger.isLoggable(level)) {
            // The logger name is passed as the source class and the method as null, so
            // java.util.logging records these instead of working out a caller. The throwable may
            // be null for the plain overloads.
            logger.logp(level, logger.getName(), null, "[" + category + "] " + String.join(" ", messages), throwable);
        }
    }
}
