/*
 * Lists the mounted filesystems for the host health snapshot: on Linux the device, mount point
 * and type of each line of /proc/mounts; null where they cannot be read.
 */
package neo.appliance;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

final class ApplianceMountedFilesystems {
    record Mount(String device, String mountPoint, String type) {}

    private ApplianceMountedFilesystems() {}

    static List<Mount> sample(String os) {
        if (!"Linux".equals(os)) {
            return null;
        }
        try {
            return Files.readAllLines(Path.of("/proc/mounts")).stream()
                    .map(line -> line.split(" "))
                    .filter(fields -> fields.length >= 3)
                    .map(fields -> new Mount(fields[0], fields[1].replace("\\040", " "), fields[2]))
                    .toList();
        } catch (IOException unavailable) {
            return null;
        }
    }
}
