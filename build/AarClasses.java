import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Collections;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

/**
 * Maven puts no AAR on a class path. Run by the build: explodes the classes.jar and libs/*.jar of
 * each AAR on the class path args[1] into the class folder args[0].
 */
public class AarClasses {
    public static void main(String[] args) throws IOException {
        Path out = Paths.get(args[0]);
        // With no second argument the loop runs zero times. Empty segments, such as the one a
        // trailing separator leaves, are skipped just below.
        for (String aar : args.length > 1 ? args[1].split(File.pathSeparator) : new String[0]) {
            if (aar.isEmpty()) continue;
            try (ZipFile zip = new ZipFile(aar)) {
                for (ZipEntry jar : Collections.list(zip.entries())) {
                    String name = jar.getName();
                    if (!name.equals("classes.jar") && !(name.startsWith("libs/") && name.endsWith(".jar"))) continue;
                    try (ZipInputStream in = new ZipInputStream(zip.getInputStream(jar))) {
                        for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) {
                            // Directories come from the createDirectories call below. Each inner
                            // jar's manifest is left out so that the jars do not overwrite one
                            // another's manifest in the shared folder.
                            if (entry.isDirectory() || entry.getName().startsWith("META-INF/MANIFEST")) continue;
                            Path target = out.resolve(entry.getName()).normalize();
                            Files.createDirectories(target.getParent());
                            // Files.copy reads the nested stream only to the end of the current
                            // entry, so the next getNextEntry carries on with the following file.
                            Files.copy(in, target, StandardCopyOption.REPLACE_EXISTING);
                        }
                    }
                }
            }
        }
    }
}
