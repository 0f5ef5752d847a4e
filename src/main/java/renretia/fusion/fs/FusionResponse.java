/*
 * Holds one HTTP reply as plain values: status code, headers and the body already read into bytes.
 * FusionService.sendRequest builds it after closing the connection, so the body stays readable
 * afterwards. The status helpers each compare against exactly one code, and the body can be read
 * as text or parsed from JSON into DataObject.
 */
package renretia.fusion.fs;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;

import javax.ws.rs.core.Response;

import org.apache.http.Header;

import renretia.model.DataObject;
import renretia.util.ObjectMapperFactory;

public class FusionResponse {

    private int statusCode;
    private Header[] headers;
    private byte[] content;
    /**
     * Each response gets its own mapper from ObjectMapperFactory, used only by getContentAs.
     */
    private ObjectMapper mapper = ObjectMapperFactory.get();

    public FusionResponse(int statusCode) {
        // Defaults to no headers and an empty body, so a bodiless reply still gives an empty array
        // from getContent and "" from getContentAsString.
        this(statusCode, new Header[]{});
    }

    public FusionResponse(int statusCode, Header[] headers) {
        this(statusCode, headers, new byte[]{});
    }

    public FusionResponse(int statusCode, Header[] headers, byte[] content) {
        this.statusCode = statusCode;
        this.headers = headers;
        this.content = content;
    }

    public int getStatusCode() {
        return this.statusCode;
    }

    public Header[] getHeaders() {
        return headers;
    }

    public byte[] getContent() {
        return content;
    }

    public String getContentAsString() {
        // Decodes with the platform default charset, since none is given.
        return new String(this.content);
    }

    public DataObject getContentAsMap() throws IOException {
        return getContentAs(DataObject.class);
    }

    public DataObject[] getContentAsArray() throws IOException {
        return getContentAs(DataObject[].class);
    }

    /**
     * Parses the body text into a JSON tree, then binds that tree to the requested class.
     * Malformed JSON surfaces as an IOException.
     */
    private <T> T getContentAs(Class<T> contentClass) throws IOException {
        final JsonNode entityNode = mapper.readTree(new String(this.getContent()));
        return mapper.treeToValue(entityNode, contentClass);
    }

    /**
     * True only for exactly 200. A 204 reply is not OK here; hasNoContent checks it separately.
     */
    public boolean isOk() {
        return this.getStatusCode() == Response.Status.OK.getStatusCode();
    }

    public boolean hasConflict() {
        return this.getStatusCode() == Response.Status.CONFLICT.getStatusCode();
    }

    public boolean hasNoContent() {
        return this.getStatusCode() == Response.Status.NO_CONTENT.getStatusCode();
    }

    public boolean isNotFound() {
        return this.getStatusCode() == Response.Status.NOT_FOUND.getStatusCode();
    }

    public boolean threwServerError() {
        return this.getStatusCode() == Response.Status.INTERNAL_SERVER_ERROR.getStatusCode();
    }
}
