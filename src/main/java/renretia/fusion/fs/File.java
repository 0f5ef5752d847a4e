/*
 * Holds a blob's id, fixed at construction, with its bytes and metadata set afterwards; both stay
 * null until their setters run.
 */
package renretia.fusion.fs;

/**
 * A blob loaded from Fusion's blob store.
 */
public class File {

    private final String id;
    private byte[] content;
    private Metadata metadata;

    public File(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    /**
     * Returns the stored array itself, so changes made by a caller show in this File.
     */
    public byte[] getContent() {
        return content;
    }

    public void setContent(byte[] content) {
        this.content = content;
    }

    public Metadata getMetadata() {
        return metadata;
    }

    public void setMetadata(Metadata metadata) {
        this.metadata = metadata;
    }
}
