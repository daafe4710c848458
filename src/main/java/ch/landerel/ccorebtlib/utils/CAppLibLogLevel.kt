package ch.landerel.ccorebtlib.utils

/**
 * Log levels the app may force on the console and the log file, from the most to the least verbose.
 */
enum class CAppLibLogLevel {
    DEBUG, INFO, WARNING, ERROR, NONE
}
