/*
 * Generic holder for a request body, with an enum whose numeric ids convert entity kinds to and
 * from plain integers.
 */
package com.dorbetor.megafleet.mfhttp;

import java.util.EnumSet;

public abstract class MFHttpEntity<T> {

    public enum HttpEntityType {
        Void(0),
        String(1),
        File(2);

        private int id_;

        private HttpEntityType(int id) {
            id_ = id;
        }

        public int getId() {
            return id_;
        }

        /**
         * Scans the three constants in order; any id other than 0, 1 or 2 throws
         * IllegalArgumentException instead of returning null.
         */
        public static HttpEntityType getHttpEntityTypeById(int id) {
            for (HttpEntityType item : EnumSet.allOf(HttpEntityType.class)) {
                if (item.getId() == id)
                    return item;
            }
            throw new IllegalArgumentException("id: unknown HttpEntityType id!");
        }
    }

    public abstract T getContent();
}
