/*
 * Abstract base for HTTP requests: subclasses supply the method, URI and headers, while the base
 * keeps a persistence level that defaults to DeleteOnApplicationRecreation. Its three enums each
 * pair a constant with a fixed int id and offer a lookup from id back to constant, throwing
 * IllegalArgumentException for an unknown id, so the values can be turned into ints and back.
 */
package com.dorbetor.megafleet.mfhttp;

import java.util.EnumSet;
import java.util.Map;

public abstract class MFHttpBaseRequest {
    //region Constants
    protected static final String CONTENT_TYPE_HEADER = "Content-Type";
    protected static final String JSON_CONTENT_TYPE = "application/json";
    //endregion Constants

    //region Enums
    public enum HttpMethod {
        /**
         * Ids are explicit rather than ordinals, so reordering constants leaves them unchanged;
         * they must stay unique because the lookup returns the first match.
         */
        Get(0),
        Post(1),
        Put(2),
        Delete(3);

        private int id_;

        HttpMethod(int id) {
            id_ = id;
        }

        public int getId() {
            return id_;
        }

        public static HttpMethod getHttpMethodById(int id) {
            // Linear scan over the constants, e.g. id 2 returns Put while id 7 finds nothing and
            // throws.
            for (HttpMethod item : EnumSet.allOf(HttpMethod.class)) {
                if (item.getId() == id) {
                    return item;
                }
            }
            throw new IllegalArgumentException("id: unknown HttpMethod id!");
        }
    }

    /**
     * Request lifecycle ids, looked up the same way as HttpMethod.
     */
    public enum HttpRequestStatus {
        Created(0),
        InProgress(1),
        Completed(2);

        private int id_;

        HttpRequestStatus(int id){
            id_ = id;
        }

        public int getId() {
            return id_;
        }

        public static HttpRequestStatus getHttpRequestStatusById(int id) {
            for (HttpRequestStatus item : EnumSet.allOf(HttpRequestStatus.class)) {
                if (item.getId() == id) {
                    return item;
                }
            }
            throw new IllegalArgumentException("id: unknown HttpRequestStatus id!");
        }
    }

    /**
     * Whether a request outlives the application being recreated; ids 0 and 1.
     */
    public enum HttpRequestPersistenceLevel {
        PersistAccrossApplicationRecreation(0),
        DeleteOnApplicationRecreation(1);

        private int id_;

        HttpRequestPersistenceLevel(int id) {
            id_ = id;
        }

        public int getId() {
            return id_;
        }

        public static HttpRequestPersistenceLevel getPersistenceLevelById(int id) {
            for (HttpRequestPersistenceLevel item : EnumSet.allOf(HttpRequestPersistenceLevel.class)){
                if (item.getId() == id) {
                    return item;
                }
            }
            throw new IllegalArgumentException("id: unknown PersistenceLevel id!");
        }
    }
    //endregion Enums

    //region Fields
    private HttpRequestPersistenceLevel persistenceLevel_ = HttpRequestPersistenceLevel.DeleteOnApplicationRecreation;
    //endregion Fields

    //region Properties
    public HttpRequestPersistenceLevel getPersistenceLevel() {
        return persistenceLevel_;
    }

    /**
     * No null check, so null is stored and later returned as the level.
     */
    public void setPersistenceLevel(HttpRequestPersistenceLevel value) {
        persistenceLevel_ = value;
    }
    //endregion Properties

    //region Abstract methods
    public abstract HttpMethod getHttpMethod();

    public abstract String getUri();

    public abstract Map<String, String> getHeaders();
    //endregion Abstract methods
}
