/*
 * Wraps a user's id, fixed at construction and never changed.
 */
package renretia.model;

public class User {

    private final String id;

    public User(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
