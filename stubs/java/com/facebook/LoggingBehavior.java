// Stand-in for the social SDK's LoggingBehavior: the log categories passed to FacebookSdk.
package com.facebook;

/**
 * Holds only three of the real SDK's logging behaviors.
 */
public enum LoggingBehavior {
    APP_EVENTS,
    GRAPH_API_DEBUG_INFO,
    GRAPH_API_DEBUG_WARNING
}
