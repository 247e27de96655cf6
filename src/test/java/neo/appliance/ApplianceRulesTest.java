/*
 * Rules the jobs rest on: management parsing, Artifact bounds, prompt trimming and sidecar
 * enrollment.
 */
package neo.appliance;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonParseException;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.jupiter.api.Test;

class ApplianceRulesTest {
    private static final URI SOURCE = URI.create(
            "https://huggingface.co/a/b/resolve/0000000000000000000000000000000000000000/m.gguf");

    @Test
    void managementRejectsMalformedRequests() {
        assertThrows(JsonParseException.class, () -> ManagementProtocol.read("{bad".getBytes(StandardCharsets.UTF_8)));
        assertThrows(IllegalArgumentException.class, () -> ManagementProtocol.read("{}".getBytes(StandardCharsets.UTF_8)));
        assertEquals("openSession", ManagementProtocol.read(
                "{\"command\":\"openSession\",\"cloudCookie\":\"c\"}".getBytes(StandardCharsets.UTF_8)).command());
    }

    @Test
    void artifactBoundsAndBootstrapDescriptor() throws Exception {
        String sha = "0".repeat(64);
        assertThrows(IllegalArgumentException.class,
                () -> new ApplianceModelStore.Artifact("v", "b13043", URI.create("https://example.org/m.gguf"), 1, sha, 8192));
        assertThrows(IllegalArgumentException.class,
                () -> new ApplianceModelStore.Artifact("v", "b13043", SOURCE, 1, sha, 1024));
        assertEquals(8192, ApplianceModelStore.bootstrap().contextTokens());
    }

    @Test
    void promptKeepsNewestHistoryThatFits() throws Exception {
        ApplianceLocalChat.Prompt prompt = new ApplianceLocalChat.Prompt("s", "now", List.of(
                new ApplianceLocalChat.Exchange("old " + "x".repeat(3000), "a"),
                new ApplianceLocalChat.Exchange("new", "b")));
        assertEquals(1 + 2 + 1, prompt.modelRequest(4096).getAsJsonArray("messages").size());
        assertThrows(ApplianceLocalChat.Rejected.class,
                () -> new ApplianceLocalChat.Prompt("s", "y".repeat(8000), List.of()).modelRequest(4096));
    }

    @Test
    void enrollmentAdmitsOnlyListedSenders() {
        ApplianceSidecarEnrollment enrollment = new ApplianceSidecarEnrollment("everything, files", null);
        assertTrue(enrollment.authority("files"));
        assertFalse(enrollment.authority("intruder"));
        assertFalse(enrollment.authority("../files"));
    }
}
