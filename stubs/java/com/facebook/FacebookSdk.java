// Stand-in for the social SDK's FacebookSdk: the setters only store their values.
package com.facebook;

import java.util.EnumSet;
import java.util.Set;

public final class FacebookSdk {

    private static boolean debugEnabled;
    private static final EnumSet<LoggingBehavior> loggingBehaviors = EnumSet.noneOf(LoggingBehavior.class);

    private FacebookSdk() {
    }

    public static synchronized void setIsDebugEnabled(boolean enabled) {
        debugEnabled = enabled;
    }

    public static synchronized boolean isDebugEnabled() {
        return debugEnabled;
    }

    public static synchronized void addLoggingBehavior(LoggingBehavior behavior) {
        loggingBehaviors.add(behavior);
    }

    public static synchronized Set<LoggingBehavior> getLoggingBehaviors() {
        return EnumSet.copyOf(loggingBehaviors);
    }
}
