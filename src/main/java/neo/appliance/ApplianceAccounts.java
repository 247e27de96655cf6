/*
 * The cloud workspace this appliance belongs to, kept in account.json in the state directory. The
 * first session pairs the appliance with its workspace; sessions of any other workspace are
 * refused from then on.
 */
package neo.appliance;

import com.google.gson.Gson;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class ApplianceAccounts {
    private static final Logger LOG = LoggerFactory.getLogger(ApplianceAccounts.class);
    private static final Gson JSON = new Gson();

    private record Pairing(String workspace) {}

    private final Path file;
    private String workspace;

    ApplianceAccounts(Path state) throws IOException {
        Files.createDirectories(state);
        file = state.resolve("account.json");
        workspace = Files.exists(file) ? JSON.fromJson(Files.readString(file), Pairing.class).workspace() : null;
    }

    /** Pairs the first workspace and then admits only that one. */
    synchronized boolean admit(String candidate) throws IOException {
        if (workspace == null) {
            ApplianceState.write(file, JSON.toJson(new Pairing(candidate)).getBytes(StandardCharsets.UTF_8));
            workspace = candidate;
            LOG.info("Pair Appliance workspace [workspace={}]", candidate);
        }
        return workspace.equals(candidate);
    }
}
