/*
 * A mutable holder of one blob's id, user, content type, ETag and modification time, filled
 * through setters. Fields that are never set stay null, and lastModified stays 0.
 */
package renretia.fusion.fs;

/**
 * A blob's metadata, as read from the headers of Fusion's reply.
 */
public class Metadata {

    private String id;
    private String user;
    private String contentType;
    private String entityTag;
    private long lastModified;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public String getContentType() {
        return contentType;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    /**
     * The ETag without its quotes.
     */
    public String getEntityTag() {
        return entityTag;
    }

    /**
     * Stores the value as given, so the unquoted form that getEntityTag describes depends on the
     * caller passing 1 rather than "1".
     */
    public void setEntityTag(String entityTag) {
        this.entityTag = entityTag;
    }

    /**
     * Epoch milliseconds.
     */
    public long getLastModified() {
        return lastModified;
    }

    /**
     * Until this runs, the value is 0, which the tests' check for a value above 0 tells apart from
     * a parsed time.
     */
    public void setLastModified(long lastModified) {
        this.lastModified = lastModified;
    }
}
