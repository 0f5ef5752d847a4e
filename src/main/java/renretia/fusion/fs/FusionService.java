/*
 * Base class that sends HTTP requests to the remote service and wraps each reply in a
 * FusionResponse. Each helper builds one request (GET, POST with a JSON body, PUT with a byte
 * body, DELETE or HEAD) and hands it to sendRequest. sendRequest opens a fresh client, lets
 * AuthorisationRouter authorise the request, executes it, reads the whole body into memory and
 * closes the client. Failure statuses come back as ordinary responses for callers to judge; only
 * download turns a non-200 status into an exception.
 */
package renretia.fusion.fs;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import renretia.fusion.api.auth.AuthorisationRouter;
import renretia.model.DataObject;
import renretia.util.ObjectMapperFactory;

public abstract class FusionService {

    private static final Logger logger = LoggerFactory.getLogger(FusionService.class);

    /**
     * Shared by all subclasses; serialises DataObject bodies for post.
     */
    protected static ObjectMapper mapper = ObjectMapperFactory.get();

    private AuthorisationRouter authorisationRouter;

    public FusionService(AuthorisationRouter authorisationRouter) {
        this.authorisationRouter = authorisationRouter;
    }

    public FusionResponse get(String url) throws Exception {
        return sendRequest(new HttpGet(url));
    }

    public FusionResponse post(String url, DataObject entity) throws Exception {
        HttpPost request = new HttpPost(url);
        setEntity(request, entity);
        return sendRequest(request);
    }

    /**
     * A null url sends nothing and returns null. The extra headers are added before the body is
     * set, and the content stream is read fully into memory and then closed.
     */
    public FusionResponse upload(String url, InputStream content, String contentType, List<Header> headers) throws Exception {
        if (url != null) {
            HttpPut request = new HttpPut(url);
            if (headers != null) {
                headers.forEach(request::addHeader);
            }
            this.setEntity(request, content, contentType);
            return sendRequest(request);
        }
        return null;
    }

    /**
     * The whole body is buffered before writing. Any non-200 status throws IOException with the
     * reply text before target is opened, so no file is created then.
     */
    public FusionResponse download(String url, java.io.File target) throws Exception {
        FusionResponse response = sendRequest(new HttpGet(url));

        if (!response.isOk()) {
            throw new IOException(response.getContentAsString());
        }

        try (FileOutputStream fos = new FileOutputStream(target)) {
            IOUtils.write(response.getContent(), fos);
        }

        return response;
    }

    public FusionResponse delete(String url) throws Exception {
        return sendRequest(new HttpDelete(url));
    }

    /**
     * HEAD returns headers only, so the response usually carries an empty body and callers read
     * its headers.
     */
    public FusionResponse metadata(String url) throws Exception {
        return sendRequest(new HttpHead(url));
    }

    private void setEntity(HttpPost request, DataObject entity) {
        try {

            request.setEntity(new StringEntity(mapper.writeValueAsString(entity), ContentType.APPLICATION_JSON));

        } catch (JsonProcessingException ex) {
            logger.error("Error processing JSON request body", ex);
        }
    }

    /**
     * A null stream leaves the PUT without a body. Otherwise the stream is read fully and closed
     * in every case, so callers must not reuse it.
     */
    private void setEntity(HttpPut request, InputStream content, String contentType) throws IOException {
        if (content != null) {
            try {
                // If reading fails, the error is thrown, so no PUT goes out without a body.
                request.setEntity(new ByteArrayEntity(IOUtils.toByteArray(content), ContentType.parse(contentType)));
            } catch (IOException ex) {
                logger.error("Error converting input stream into byte array");
                throw ex;
            } finally {
                try {
                    content.close();
                } catch (IOException ex) {
                    logger.error("Error closing input stream");
                }
            }
        }
    }

    protected FusionResponse sendRequest(HttpUriRequest request) throws Exception {
        FusionResponse response;
        long startTime = System.currentTimeMillis();

        // A new client is built per request and closed by try-with-resources. This is why the body
        // is copied into the FusionResponse inside this block.
        try (CloseableHttpClient httpClient = HttpClientBuilder.create().build()) {

            HttpClientContext httpContext = new HttpClientContext();
            // Authorisation must run before execute, and the same context is passed to execute so
            // that whatever the router sets on it applies to this call.
            authorisationRouter.authoriseRequest(request, httpContext);

            HttpResponse httpResponse = httpClient.execute(request, httpContext);
            int statusCode = httpResponse.getStatusLine().getStatusCode();

            HttpEntity entity = httpResponse.getEntity();

            if (entity != null) {
                response = new FusionResponse(statusCode, httpResponse.getAllHeaders(), IOUtils.toByteArray(entity.getContent()));
            } else {
                response = new FusionResponse(statusCode, httpResponse.getAllHeaders());
            }
        } catch (Exception ex) {
            logger.error("Request {} {} failed", request.getMethod(), request.getURI(), ex);
            throw new Exception("Fusion request failed", ex);

        } finally {

            // Runs in finally, so the duration is logged for failed requests as well.
            long timeTaken = System.currentTimeMillis() - startTime;
            logger.trace("Requesting {} {} took {} ms", request.getMethod(), request.getURI(), timeTaken);
        }

        return response;
    }
}
