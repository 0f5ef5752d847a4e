package renretia.model;

import java.util.LinkedHashMap;

/**
 * A request's query parameters, by name.
 */
public class Parameters extends LinkedHashMap<String, String> {
}
