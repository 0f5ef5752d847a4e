/*
 * Adds Basic credentials from the settings to an Apache HTTP request, reading them again on each
 * call.
 */
package renretia.fusion.api.auth;

import com.google.inject.Inject;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Objects;

import org.apache.http.HttpHeaders;
import org.apache.http.HttpRequest;
import org.apache.http.protocol.HttpContext;

import renretia.fig.Fig;

/**
 * Adds Basic authorisation from fusion.user and fusion.password; with no user set, requests go out
 * as they are.
 */
public class AuthorisationRouter {

    private final Fig fig;

    @Inject
    public AuthorisationRouter(Fig fig) {
        this.fig = fig;
    }

    public void authoriseRequest(HttpRequest request, HttpContext context) {
        // The settings are read per request, so a system property changed between requests, as the
        // tests do, applies to the next one.
        String user = fig.get("fusion.user");
        if (user == null || user.isEmpty()) {
            return;
        }
        // A missing password becomes empty, so user fs with no password sends the Base64 of "fs:".
        String credentials = user + ":" + Objects.toString(fig.get("fusion.password"), "");
        // setHeader replaces any Authorization header already on the request instead of adding a
        // second one.
        request.setHeader(HttpHeaders.AUTHORIZATION,
                "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)));
    }
}
