/*
 * Takes the host's DNS resolvers from /etc/resolv.conf with the time they were observed; the cloud
 * link hands the report to the host health snapshot.
 */
package neo.appliance;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.List;

final class ApplianceDns {
    record Report(String observedAt, List<String> resolvers, List<String> searchDomains) {}

    private ApplianceDns() {}

    static Report observe(Path resolvConf) {
        try {
            List<String[]> lines = Files.readAllLines(resolvConf).stream()
                    .map(line -> line.strip().split("\\s+")).filter(fields -> fields.length >= 2).toList();
            return new Report(Instant.now().toString(),
                    lines.stream().filter(fields -> fields[0].equals("nameserver")).map(fields -> fields[1]).toList(),
                    lines.stream().filter(fields -> fields[0].equals("search"))
                            .flatMap(fields -> List.of(fields).subList(1, fields.length).stream()).toList());
        } catch (IOException unavailable) {
            return null;
        }
    }
}
