/*
 * Tests FileSystemService end to end against an in-memory BlobStore on a loopback port. The
 * service is built through Guice from FileSystemModule and a SecurityProvider that returns the
 * static user field. Settings travel as system properties: fusion.url points at the store, while
 * fusion.user and fusion.password switch on Basic authorisation. Tests change the user and these
 * properties, and reset restores them after each test. The store and its blobs are shared by the
 * whole class, and each test uses its own blob ids.
 */
package renretia.fusion.fs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.google.inject.Guice;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import fusion.BlobStore;
import renretia.model.DataObject;
import renretia.model.User;
import renretia.security.SecurityProvider;

public class FileSystemServiceTest {

    private static BlobStore blobStore;
    /**
     * The lambda reads this static field each time getUser is called, so assigning it mid-test
     * changes the user the next request acts for.
     */
    private static User user = new User("alice");
    /**
     * JUnit 4 makes one instance per test method, so each test gets a service from a fresh
     * injector.
     */
    private final FileSystemService service = newService();

    private static FileSystemService newService() {
        return Guice.createInjector(new FileSystemModule(),
                binder -> binder.bind(SecurityProvider.class).toInstance(() -> user)).getInstance(FileSystemService.class);
    }

    @BeforeClass
    public static void startBlobStore() throws IOException {
        // Port 0 takes a free port, and with no user the store asks for no credentials.
        blobStore = new BlobStore(0, null, null);
        pointAt(blobStore);
    }

    @AfterClass
    public static void stopBlobStore() {
        blobStore.stop();
    }

    @After
    public void reset() {
        // Undoes the tests that set user to null or change the credentials and URL, so later tests
        // start as alice against the open store.
        user = new User("alice");
        System.clearProperty("fusion.user");
        System.clearProperty("fusion.password");
        pointAt(blobStore);
    }

    private static void pointAt(BlobStore store) {
        System.setProperty("fusion.url", "http://localhost:" + store.getPort() + "/api");
    }

    private static InputStream text(String content) {
        return new ByteArrayInputStream(content.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void storeThenLoad() throws Exception {
        // The slash and the space in the id check that it survives the URL round trip; the content
        // type with its charset parameter must come back unchanged.
        assertTrue(service.store("docs/a b.txt", text("hello"), "text/plain; charset=UTF-8"));

        File file = service.load("docs/a b.txt");
        assertEquals("hello", new String(file.getContent(), StandardCharsets.UTF_8));
        Metadata metadata = file.getMetadata();
        assertEquals("docs/a b.txt", metadata.getId());
        assertEquals("alice", metadata.getUser());
        assertEquals("text/plain; charset=UTF-8", metadata.getContentType());
        // The store sends ETags in quotes, such as "1", so this asserts the service hands back a
        // non-empty tag with the quotes stripped.
        assertFalse(metadata.getEntityTag().isEmpty() || metadata.getEntityTag().contains("\""));
        // The store formats Last-Modified in whole seconds as RFC 1123, so only closeness to now,
        // within a minute, is checked.
        assertTrue(Math.abs(System.currentTimeMillis() - metadata.getLastModified()) < 60_000);
    }

    @Test
    public void storeOverwritesAnExistingBlob() throws Exception {
        assertTrue(service.store("b.txt", text("first"), "text/plain"));
        String firstTag = service.fileMetadata("b.txt").getEntityTag();
        // With no user, the next PUT is stored under a user of "" when it has no fusion-blob-user
        // header, which the check on getUser below expects.
        user = null;

        assertTrue(service.store("b.txt", text("second"), "text/plain"));
        File file = service.load("b.txt");
        assertEquals("second", new String(file.getContent(), StandardCharsets.UTF_8));
        assertEquals("", file.getMetadata().getUser());
        // Each PUT takes a new version number from the store, so overwriting must change the ETag.
        assertNotEquals(firstTag, file.getMetadata().getEntityTag());

        // A stream that fails on its first read checks that the IOException reaches the caller and
        // that the earlier content stays in place.
        InputStream unreadable = new InputStream() {
            @Override
            public int read() throws IOException {
                throw new IOException("unreadable");
            }
        };
        assertThrows(IOException.class, () -> service.store("b.txt", unreadable, "text/plain"));
        assertEquals("second", new String(service.load("b.txt").getContent(), StandardCharsets.UTF_8));
    }

    @Test
    public void metadataIsReadUnderAnyLocale() throws Exception {
        Locale locale = Locale.getDefault();
        // The service is built under a German default locale, so parsing the English day and month
        // names of Last-Modified by the default locale would fail here.
        Locale.setDefault(Locale.GERMANY);
        try {
            FileSystemService german = newService();
            german.store("g.txt", text("g"), "text/plain");
            assertTrue(german.fileMetadata("g.txt").getLastModified() > 0);
        } finally {
            // The default locale is restored in finally, so a failed assertion cannot leave the
            // German locale for later tests in the same JVM.
            Locale.setDefault(locale);
        }
    }

    @Test
    public void exists() throws Exception {
        service.store("c.txt", text("c"), "text/plain");
        assertTrue(service.exists("c.txt"));
        // An id that was never stored gives false rather than an exception.
        assertFalse(service.exists("other.txt"));
    }

    @Test
    public void missingBlobLoadsAsNull() throws Exception {
        // The store's 404 must come back as null from both methods, not as an exception.
        assertNull(service.load("missing.txt"));
        assertNull(service.fileMetadata("missing.txt"));
    }

    @Test
    public void downloadWritesTheBlobOnlyWhenFound() throws Exception {
        service.store("d.bin", new ByteArrayInputStream(new byte[]{1, 2, 3}), "application/octet-stream");
        Path folder = Files.createTempDirectory("download");
        java.io.File target = folder.resolve("d.bin").toFile();
        java.io.File missing = folder.resolve("missing.bin").toFile();

        // download and delete take a URL, which addIdToUrl builds from an id, while the other
        // methods take the bare id.
        service.download(service.addIdToUrl("d.bin"), target);
        assertArrayEquals(new byte[]{1, 2, 3}, Files.readAllBytes(target.toPath()));
        // A missing blob must throw IOException and leave no file behind, as the next assertion
        // checks.
        assertThrows(IOException.class, () -> service.download(service.addIdToUrl("missing.bin"), missing));
        assertFalse(missing.exists());
    }

    @Test
    public void deleteRemovesTheBlob() throws Exception {
        service.store("e.txt", text("e"), "text/plain");
        // The store answers a deletion with 204 and no body, which hasNoContent is expected to
        // report.
        assertTrue(service.delete(service.addIdToUrl("e.txt")).hasNoContent());
        assertFalse(service.exists("e.txt"));
    }

    @Test
    public void postSendsJsonAndReadsTheReply() throws Exception {
        // The blob API has no POST, so a handler of this test's own echoes the JSON it receives.
        HttpServer echo = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // The handler returns the request body byte for byte, so equality checks that post writes
        // the DataObject as JSON and that getContentAsMap reads the same map back.
        echo.createContext("/", exchange -> {
            byte[] body = exchange.getRequestBody().readAllBytes();
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        echo.start();
        try {
            DataObject entity = new DataObject();
            entity.put("name", "a.pdf");
            FusionResponse response = service.post("http://localhost:" + echo.getAddress().getPort() + "/echo", entity);
            assertEquals(entity, response.getContentAsMap());
        } finally {
            echo.stop(0);
        }
    }

    @Test
    public void requestsAreAuthorised() throws Exception {
        // This store accepts only Basic credentials for fs and secret, and it holds its own blobs
        // apart from the shared store.
        BlobStore guarded = new BlobStore(0, "fs", "secret");
        try {
            pointAt(guarded);
            System.setProperty("fusion.user", "fs");
            System.setProperty("fusion.password", "secret");
            assertTrue(service.store("f.txt", text("f"), "text/plain"));
            assertEquals("f", new String(service.load("f.txt").getContent(), StandardCharsets.UTF_8));

            System.setProperty("fusion.password", "wrong");
            // With the wrong password the store answers 401: exists throws FusionException, while
            // load and fileMetadata return null just as they do for a missing blob.
            assertThrows(FusionException.class, () -> service.exists("f.txt"));
            assertNull(service.load("f.txt"));
            assertNull(service.fileMetadata("f.txt"));
            // store checks existence first, so the refusal surfaces from exists.
            assertThrows(FusionException.class, () -> service.store("f.txt", text("g"), "text/plain"));
        } finally {
            // Stopped in finally; reset afterwards points fusion.url back at the shared store and
            // clears the credentials.
            guarded.stop();
        }
    }

    @Test
    public void emptyOrNullIdIsRefused() {
        // Null and the empty string must each give NullPointerException from all four methods.
        for (String id : new String[]{null, ""}) {
            assertThrows(NullPointerException.class, () -> service.load(id));
            assertThrows(NullPointerException.class, () -> service.store(id, text("x"), "text/plain"));
            assertThrows(NullPointerException.class, () -> service.exists(id));
            assertThrows(NullPointerException.class, () -> service.fileMetadata(id));
        }
    }
}
