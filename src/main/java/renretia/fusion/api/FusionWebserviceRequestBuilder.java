/*
 * Subclasses name an API path through getApi. build joins the fusion.url setting, that path and
 * the parameters into one URL, with each name and value URL-encoded as UTF-8 in the map's
 * insertion order.
 */
package renretia.fusion.api;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.StringJoiner;

import renretia.fig.Fig;
import renretia.model.Parameters;

/**
 * Builds the URL of one of Fusion's REST APIs from the fusion.url setting.
 */
public abstract class FusionWebserviceRequestBuilder {

    private final Fig fig;

    protected FusionWebserviceRequestBuilder(Fig fig) {
        this.fig = fig;
    }

    protected abstract String getApi();

    public String build(Parameters parameters) {
        // setEmptyValue makes empty Parameters add no "?", giving base/api rather than base/api?;
        // {q: "a b"} gives base/api?q=a+b.
        StringJoiner query = new StringJoiner("&", "?", "").setEmptyValue("");
        parameters.forEach((name, value) -> query.add(encode(name) + "=" + encode(value)));
        return fig.get("fusion.url") + "/" + getApi() + query;
    }

    private static String encode(String value) {
        return URLEncoder.encode(value, StandardCharsets.UTF_8);
    }
}
