package renretia.fig;

import com.google.inject.Singleton;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Properties;

/**
 * The back end's settings, read from fig.properties on the classpath.
 */
@Singleton
public class Fig {

    private final Properties properties = new Properties();

    public Fig() {
        try (InputStream in = Fig.class.getResourceAsStream("/fig.properties")) {
            // Without fig.properties on the classpath every setting is unset, so get gives null
            // unless a system property of that name exists.
            if (in != null) {
                properties.load(in);
            }
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
    }

    /**
     * A system property of the same name wins over the file, so a run can point a setting elsewhere.
     */
    public String get(String key) {
        return System.getProperty(key, properties.getProperty(key));
    }
}
