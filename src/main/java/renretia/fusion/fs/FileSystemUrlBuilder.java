/*
 * Supplies "blobs" as the API name to FusionWebserviceRequestBuilder, giving FileSystemService its
 * base URL.
 */
package renretia.fusion.fs;

import renretia.fig.Fig;
import renretia.fusion.api.FusionWebserviceRequestBuilder;

public class FileSystemUrlBuilder extends FusionWebserviceRequestBuilder {

    public FileSystemUrlBuilder(Fig fig) {
        super(fig);
    }

    protected String getApi() {
        return "blobs";
    }
}
