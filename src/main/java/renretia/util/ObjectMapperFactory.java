package renretia.util;

import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * One ObjectMapper, shared because it is thread-safe once configured.
 */
public final class ObjectMapperFactory {

    /**
     * Every caller gets this one instance, so none may change its configuration.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private ObjectMapperFactory() {
    }

    public static ObjectMapper get() {
        return MAPPER;
    }
}
