/*
 * Registers FileSystemService through bind in configure, then logs a line once the module has been
 * configured.
 */
package renretia.fusion.fs;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import renretia.AbstractRenreTiaModule;

public class FileSystemModule extends AbstractRenreTiaModule {

    private static final Logger logger = LoggerFactory.getLogger(FileSystemModule.class);

    @Override
    protected void configure() {
        bind(FileSystemService.class);
        logger.info("Fusion File System Module loaded!");
    }
}
