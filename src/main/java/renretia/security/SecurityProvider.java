package renretia.security;

import renretia.model.User;

/**
 * The back end's login layer; the application that installs FileSystemModule binds it.
 */
public interface SecurityProvider {

    /**
     * The user of the current call, or null when nobody is logged in.
     */
    User getUser();
}
