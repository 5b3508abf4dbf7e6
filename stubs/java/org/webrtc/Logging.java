/*
 * Stand-in for the Android WebRTC Java API's Logging (its native library runs only on Android). Tracing settings, which this stand-in keeps and does not use.
 */
package org.webrtc;

import java.util.EnumSet;

public class Logging {
    public enum TraceLevel { TRACE_NONE, TRACE_DEFAULT, TRACE_ALL }

    public enum Severity { LS_SENSITIVE, LS_VERBOSE, LS_INFO, LS_WARNING, LS_ERROR }

    static Severity severity = Severity.LS_WARNING;

    public static void enableTracing(String path, EnumSet<TraceLevel> levels, Severity severity) {
        Logging.severity = severity;
    }
}
