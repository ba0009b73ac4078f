package net.calbedex.utils.log;

/**
 * Logger the Calbedex libraries write through; each call makes one log line of its strings.
 */
public interface CalbedexLogger {

    /**
     * Direction of the message a debug line tells of.
     */
    enum Direction {
        /**
         * Implementations may print these constant names as they stand, so renaming one changes
         * the log output.
         */
        In, Out
    }

    /**
     * An empty messages array is allowed and yields a line with no text.
     */
    void info(String... messages);

    void warn(String... messages);

    void warn(Throwable throwable, String... messages);

    void error(String... messages);

    void error(Throwable throwable, String... messages);

    void debug(String... messages);

    void debug(Direction direction, String... messages);
}
