/*
 * Reads, writes and inspects blobs on the remote "blobs" API using the HTTP helpers inherited from
 * FusionService. Every method that takes an id rejects a null or empty id with
 * NullPointerException, turns the id into a URL with addIdToUrl and decides the outcome from the
 * reply status. load sends a GET for the body and then a separate HEAD through fileMetadata. store
 * sends up to two HEADs (exists, then fileMetadata) before its PUT, so that an overwrite carries
 * the blob's current entity tag. Metadata is built only from response headers, and the current
 * user id from SecurityProvider goes out as a header on each upload.
 */
package renretia.fusion.fs;

import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.io.InputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.apache.http.Header;
import org.apache.http.HttpHeaders;
import org.apache.http.message.BasicHeader;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import renretia.fig.Fig;
import renretia.fusion.api.auth.AuthorisationRouter;
import renretia.model.Parameters;
import renretia.security.SecurityProvider;
import renretia.util.StringUtils;

@Singleton
public class FileSystemService extends FusionService {

    private static final Logger logger = LoggerFactory.getLogger(FileSystemService.class);

    /**
     * Parses Last-Modified values. The z field must match, but LocalDateTime keeps only the
     * wall-clock time, which fileMetadata then reads as UTC, matching HTTP dates given in GMT.
     */
    protected DateTimeFormatter formatter = DateTimeFormatter.ofPattern("EEE, d MMM yyyy HH:mm:ss z", Locale.ENGLISH);

    /**
     * Header name used twice: store sends the current user id under it, and fileMetadata reads it
     * back into Metadata's user.
     */
    public static final String FUSION_BLOB_USER = "fusion-blob-user";

    private SecurityProvider securityProvider;
    /**
     * Built from Fig in the constructor rather than injected; it yields the base URL that
     * addIdToUrl appends ids to.
     */
    private FileSystemUrlBuilder urlBuilder;

    @Inject
    public FileSystemService(AuthorisationRouter authRouter, SecurityProvider securityProvider, Fig fig) {
        super(authRouter);
        this.securityProvider = securityProvider;
        this.urlBuilder = new FileSystemUrlBuilder(fig);
    }

    /**
     * A 404 or any other non-200 reply gives null rather than an exception; only transport
     * failures from sendRequest propagate.
     */
    public File load(String id) throws Exception {
        if (id == null || id.isEmpty()) {
            throw new NullPointerException("Unable to load file - id is undefined");
        }

        logger.trace("Retrieving {}", id);

        FusionResponse response = this.get(addIdToUrl(id));

        if (response.isNotFound()) {
            logger.debug("[{}] could not be found", id);
            return null;
        }

        if (!response.isOk()) {
            logger.debug("Error retrieving {}. Fusion responded with: {}", id, response.getContentAsString());
            return null;
        }

        // File resolves to a type in this package, since java.io.File is not imported. Its
        // metadata may be null if the HEAD that follows the GET fails or finds nothing.
        File file = new File(id);
        file.setContent(response.getContent());
        file.setMetadata(this.fileMetadata(id));
        return file;
    }

    /**
     * Upload a file to Fusion blob store <br>
     * If the file already exists then this will be overwritten
     */
    public boolean store(String id, InputStream content, String contentType) throws Exception {
        if (id == null || id.isEmpty()) {
            throw new NullPointerException("Unable to upload file - id is undefined");
        }

        List<Header> headers = new ArrayList<>();
        // When no user is signed in, getUser gives an empty string, so the header is still sent.
        headers.add(new BasicHeader(FUSION_BLOB_USER, getUser()));

        // exists throws FusionException on any status other than 200 or 404, which stops the
        // upload before any PUT.
        if (exists(id)) {
            logger.debug("Overwriting file {} in Fusion blob store", id);
            Metadata metadata = fileMetadata(id);
            // The blob can be gone by the second HEAD; it is then stored without If-Match.
            if (metadata != null) {
                String eTag = metadata.getEntityTag();
                // fileMetadata strips the quotes from the ETag, so they are added back here.
                // If-Match makes the PUT conditional on the blob being unchanged since this HEAD.
                headers.add(new BasicHeader(HttpHeaders.IF_MATCH, StringUtils.quote(eTag)));
            }
        }

        logger.trace("Uploading {}", id);

        FusionResponse response = this.upload(addIdToUrl(id), content, contentType, headers);

        // Only status 200 counts as success; for example, a 201 or 204 reply returns false and is
        // logged as an error.
        if (response.isOk()) {
            return true;
        }

        logger.error("Error uploading {} - Fusion responded with: {}", id, response.getContentAsString());

        return false;
    }

    /**
     * Returns the current user's id, or an empty string when SecurityProvider has no user.
     */
    public String getUser() {
        return this.securityProvider.getUser() != null ? this.securityProvider.getUser().getId() : "";
    }

    /**
     * Unlike fileMetadata, which returns null on errors, this throws FusionException with the
     * reply body for any status other than 200 or 404.
     */
    public boolean exists(String id) throws Exception {
        if (id == null || id.isEmpty()) {
            throw new NullPointerException("Unable to check if file exists - id is undefined");
        }

        FusionResponse response = this.metadata(addIdToUrl(id));

        if (response.isNotFound()) {
            return false;
        }

        if (!response.isOk()) {
            logger.error("Error checking for the existence of {}.", id);
            logger.error("Fusion response status code: {}, content: {}", response.getStatusCode(), response.getContentAsString());
            throw new FusionException(response.getContentAsString());
        }

        return true;
    }

    /**
     * Returns null on 404 or any other non-200 reply. Any header that is absent leaves its
     * Metadata field unset.
     */
    public Metadata fileMetadata(String id) throws Exception {
        if (id == null || id.isEmpty()) {
            throw new NullPointerException("Unable to retrieve file metadata - id is undefined");
        }

        logger.debug("Acquiring metadata for {}", id);

        FusionResponse response = this.metadata(addIdToUrl(id));

        if (response.isNotFound()) {
            logger.trace("The metadata for {} could not be found", id);
            return null;
        }

        if (!response.isOk()) {
            logger.debug("Error retrieving metadata for {} - Fusion responded with: {}", id, response.getContentAsString());
            return null;
        }

        // Header names are compared ignoring case, as HTTP header names are case-insensitive.
        List<Header> headers = Arrays.asList(response.getHeaders());
        Metadata metadata = new Metadata();

        // findFirst keeps only the first header when a name appears more than once.
        headers.stream()
                .filter(h -> h.getName().equalsIgnoreCase("fusion-blob-path"))
                .findFirst()
                .ifPresent(h -> metadata.setId(h.getValue()));

        headers.stream()
                .filter(h -> h.getName().equalsIgnoreCase(FUSION_BLOB_USER))
                .findFirst()
                .ifPresent(h -> metadata.setUser(h.getValue()));

        headers.stream()
                .filter(h -> h.getName().equalsIgnoreCase("Content-Type"))
                .findFirst()
                .ifPresent(h -> metadata.setContentType(h.getValue()));

        headers.stream()
                .filter(h -> h.getName().equalsIgnoreCase(HttpHeaders.ETAG))
                .findFirst()
                .ifPresent(h -> metadata.setEntityTag(StringUtils.unQuote(h.getValue())));

        headers.stream()
                .filter(h -> h.getName().equalsIgnoreCase(HttpHeaders.LAST_MODIFIED))
                .findFirst()
                .ifPresent(h -> {
                    // A value that does not fit the formatter's pattern throws
                    // DateTimeParseException, which escapes fileMetadata and so also load and
                    // store.
                    LocalDateTime parsedDate = LocalDateTime.parse(h.getValue(), formatter);
                    metadata.setLastModified(parsedDate.toInstant(ZoneOffset.UTC).toEpochMilli());
                });

        return metadata;
    }

    /**
     * URLEncoder writes spaces as "+", so they are turned into "%20". A literal "+" in the id was
     * already encoded as "%2B" and is left as it is.
     */
    public String addIdToUrl(String id) {
        // For example, id "docs/a b.pdf" gives "<blobs base URL>/docs/a%20b.pdf"; the id is
        // percent-encoded, keeping its slashes.
        return this.urlBuilder.build(new Parameters()) + "/"
                + URLEncoder.encode(id, StandardCharsets.UTF_8).replace("+", "%20").replace("%2F", "/");
    }

}
