/*
 * Tests FusionResponse without a server by building replies directly from a status code, headers
 * and body bytes. It pins down which status codes count as ok and how JSON bodies become
 * DataObject values.
 */
package renretia.fusion.fs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.apache.http.Header;
import org.junit.Test;

import renretia.model.DataObject;

public class FusionResponseTest {

    private static FusionResponse reply(String body) {
        // Status 200 with no headers, since only the body matters for the parsing tests.
        return new FusionResponse(200, new Header[]{}, body.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void onlyStatus200IsOk() {
        assertTrue(new FusionResponse(200).isOk());
        assertFalse(new FusionResponse(201).isOk());
        // 201 and 204 are HTTP successes too, yet isOk must be false for them: it means exactly
        // 200.
        assertFalse(new FusionResponse(204).isOk());
    }

    @Test
    public void readsJsonObjectsAndArrays() throws IOException {
        DataObject object = reply("{\"name\":\"a.pdf\",\"size\":3}").getContentAsMap();
        assertEquals("a.pdf", object.get("name"));
        // The JSON number 3 must equal the Integer 3, so small whole numbers come back as Integer,
        // as Jackson's default mapping gives.
        assertEquals(3, object.get("size"));

        DataObject[] array = reply("[{\"id\":\"a\"},{\"id\":\"b\"}]").getContentAsArray();
        assertEquals(2, array.length);
        assertEquals("b", array[1].get("id"));
    }

    @Test
    public void bodyThatIsNotJsonThrows() {
        // An HTML error page, such as a gateway's, must surface as IOException rather than as an
        // empty or partial map.
        assertThrows(IOException.class, () -> reply("<html>Bad Gateway</html>").getContentAsMap());
    }
}
