package ru.galtatra.util.logging;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class Log {
    private static final Map<String, Log> instances = new HashMap<>();

    // java.util.logging holds its loggers weakly, so the reference keeps the level set here
    private final Logger logger;

    private Log(boolean debug, String name) {
        logger = Logger.getLogger(name);
        logger.setLevel(debug ? Level.FINE : Level.INFO);
    }

    /**
     * One logger a name; the flag turns on debug output.
     */
    public static synchronized Log getInstance(boolean debug, String name) {
        return instances.computeIfAbsent(name, n -> new Log(debug, n));
    }
}
