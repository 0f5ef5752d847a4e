/*
 * Runs the blob service as the user named in the first argument. For each following pair of blob
 * id and local file, it stores the file, then prints the blob's existence and metadata, loads it
 * and downloads it into a temporary folder. Last, it deletes every blob it stored. The user is
 * fixed by binding SecurityProvider to a lambda that returns it. A failure in one pair is printed
 * and the loop moves on to the next pair.
 */
package renretia.example;

import com.google.inject.Guice;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashSet;
import java.util.Set;

import renretia.fusion.fs.FileSystemModule;
import renretia.fusion.fs.FileSystemService;
import renretia.fusion.fs.Metadata;
import renretia.model.User;
import renretia.security.SecurityProvider;

/**
 * Uses the module as an application does. Arguments: user, then pairs of blob id and local file.
 */
public class FileSystemExample {

    public static void main(String[] args) throws Exception {
        User user = new User(args[0]);
        FileSystemService service = Guice.createInjector(new FileSystemModule(),
                binder -> binder.bind(SecurityProvider.class).toInstance(() -> user))
                .getInstance(FileSystemService.class);
        Path folder = Files.createTempDirectory("blobs");
        Set<String> stored = new LinkedHashSet<>();

        // i starts at 1 because args[0] is the user, and i + 1 < args.length drops a trailing id
        // that has no file; with four arguments only the pair at 1 and 2 runs.
        for (int i = 1; i + 1 < args.length; i += 2) {
            String id = args[i];
            Path local = Path.of(args[i + 1]);
            try {
                String type = Files.probeContentType(local);
                // probeContentType gives null when it cannot tell the type, so
                // application/octet-stream is sent instead.
                boolean ok = service.store(id, Files.newInputStream(local), type != null ? type : "application/octet-stream");
                System.out.println(id + ": stored " + ok);
                // A refused store skips the rest and keeps the id out of stored, so the final loop
                // deletes only blobs this run wrote.
                if (!ok) {
                    continue;
                }
                stored.add(id);
                Metadata metadata = service.fileMetadata(id);
                System.out.printf("%s: exists %s; id %s, user %s, type %s, ETag %s, Last-Modified %d%n", id,
                        service.exists(id), metadata.getId(), metadata.getUser(), metadata.getContentType(),
                        metadata.getEntityTag(), metadata.getLastModified());
                System.out.println(id + ": loaded " + service.load(id).getContent().length + " bytes");
                Path target = folder.resolve(id);
                // Ids may hold slashes, so docs/a.txt resolves to folder/docs/a.txt and its parent
                // folders must exist before the download writes there.
                Files.createDirectories(target.getParent());
                service.download(service.addIdToUrl(id), target.toFile());
                System.out.println(id + ": downloaded to " + target);
            } catch (Exception ex) {
                System.out.println(id + ": failed: " + ex + (ex.getCause() != null ? " (" + ex.getCause() + ")" : ""));
            }
        }

        // The LinkedHashSet keeps store order and one entry per id, so an id given twice is
        // deleted once.
        for (String id : stored) {
            service.delete(service.addIdToUrl(id));
            System.out.println(id + ": deleted, exists " + service.exists(id));
        }
    }
}
