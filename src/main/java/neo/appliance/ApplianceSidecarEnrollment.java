/*
 * Which senders of process events are enrolled: the comma-separated senders of the properties,
 * plus every sidecar enrolled by a file of its name in the enrollment directory. The MCP gateway
 * asks authority before it uses a sidecar, and the intake before it accepts an event.
 */
package neo.appliance;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Set;
import java.util.stream.Collectors;

final class ApplianceSidecarEnrollment {
    private static final String NAME = "[A-Za-z0-9._-]{1,64}";

    private final Set<String> senders;
    private final Path directory;

    ApplianceSidecarEnrollment(String senders, Path directory) {
        this.senders = Arrays.stream(senders.split(",")).map(String::strip).filter(name -> !name.isEmpty())
                .collect(Collectors.toUnmodifiableSet());
        this.directory = directory;
    }

    boolean authority(String sender) {
        if (sender == null || !sender.matches(NAME) || sender.startsWith(".")) {
            return false;
        }
        return senders.contains(sender) || directory != null && Files.isRegularFile(directory.resolve(sender));
    }
}
