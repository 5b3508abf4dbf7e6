/*
 * Stand-in for the Android WebRTC Java API's MediaConstraints (its native library runs only on Android). Mandatory and optional key/value constraints.
 */
package org.webrtc;

import java.util.LinkedList;
import java.util.List;

public class MediaConstraints {
    public static class KeyValuePair {
        private final String key;
        private final String value;

        public KeyValuePair(String key, String value) {
            this.key = key;
            this.value = value;
        }

        public String getKey() {
            return key;
        }

        public String getValue() {
            return value;
        }
    }

    public final List<KeyValuePair> mandatory = new LinkedList<KeyValuePair>();
    public final List<KeyValuePair> optional = new LinkedList<KeyValuePair>();

    /**
     * Not part of WebRTC's public MediaConstraints: it reads a key as a flag, checking mandatory
     * first, and counts only "true".
     */
    boolean isTrue(String key) {
        for (KeyValuePair pair : mandatory) {
            if (pair.getKey().equals(key)) return "true".equals(pair.getValue());
        }
        for (KeyValuePair pair : optional) {
            if (pair.getKey().equals(key)) return "true".equals(pair.getValue());
        }
        return false;
    }
}
