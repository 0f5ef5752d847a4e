package renretia.model;

import java.util.LinkedHashMap;

/**
 * A JSON object.
 */
public class DataObject extends LinkedHashMap<String, Object> {
}
