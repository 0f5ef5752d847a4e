package renretia;

import com.google.inject.AbstractModule;

/**
 * Base class of the back end's Guice modules.
 */
public abstract class AbstractRenreTiaModule extends AbstractModule {
}
