/*
 * Rules the jobs rest on: management parsing, Artifact bounds, the model channel's signature, prompt
 * trimming and sidecar enrollment.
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

/**
 * Tests the static parsers and value types directly, without starting a context or any outside
 * process.
 */
class ApplianceRulesTest {
    private static final URI SOURCE = URI.create(
            "https://huggingface.co/a/b/resolve/0000000000000000000000000000000000000000/m.gguf");

    @Test
    void managementRejectsMalformedRequests() {
        // Malformed JSON fails in the parser. Valid JSON with no command fails with
        // IllegalArgumentException.
        assertThrows(JsonParseException.class, () -> ManagementProtocol.read("{bad".getBytes(StandardCharsets.UTF_8)));
        assertThrows(IllegalArgumentException.class, () -> ManagementProtocol.read("{}".getBytes(StandardCharsets.UTF_8)));
        assertEquals("openSession", ManagementProtocol.read(
                "{\"command\":\"openSession\",\"cloudCookie\":\"c\"}".getBytes(StandardCharsets.UTF_8)).command());
    }

    @Test
    void artifactBoundsAndBootstrapDescriptor() throws Exception {
        // The constructor rejects a source URL not shaped like SOURCE, and also a 1024-token
        // context. The bootstrap descriptor uses 8192.
        String sha = "0".repeat(64);
        assertThrows(IllegalArgumentException.class,
                () -> new ApplianceModelStore.Artifact("v", "b13043", URI.create("https://example.org/m.gguf"), 1, sha, 8192));
        assertThrows(IllegalArgumentException.class,
                () -> new ApplianceModelStore.Artifact("v", "b13043", SOURCE, 1, sha, 1024));
        assertEquals(8192, ApplianceModelStore.bootstrap().contextTokens());
    }

    @Test
    void signedManifestMustMatchTheChannelKey() throws Exception {
        // releaseKey receives the public key's standard X.509 encoding in Base64. The envelope
        // always carries the signature over the original payload.
        java.security.KeyPair pair = java.security.KeyPairGenerator.getInstance("Ed25519").generateKeyPair();
        byte[] payload = ("{\"version\":\"v2\",\"runtime\":\"b13043\",\"source\":\"" + SOURCE + "\",\"bytes\":1,"
                + "\"sha256\":\"" + "0".repeat(64) + "\",\"contextTokens\":8192}").getBytes(StandardCharsets.UTF_8);
        java.security.Signature signer = java.security.Signature.getInstance("Ed25519");
        signer.initSign(pair.getPrivate());
        signer.update(payload);
        String signature = java.util.Base64.getEncoder().encodeToString(signer.sign());
        java.util.function.Function<byte[], byte[]> envelope = body -> ("{\"payload\":\""
                + java.util.Base64.getEncoder().encodeToString(body) + "\",\"signature\":\"" + signature + "\"}")
                .getBytes(StandardCharsets.UTF_8);
        java.security.PublicKey key = ApplianceModelStore.releaseKey(
                java.util.Base64.getEncoder().encodeToString(pair.getPublic().getEncoded()));
        assertEquals("v2", ApplianceModelStore.verifyManifest(envelope.apply(payload), key).version());
        // The payload ends with "8192}", so its second-to-last byte changes 2 to 3, giving 8193.
        // The old signature no longer matches, and verification throws.
        payload[payload.length - 2] = '3';
        assertThrows(java.security.GeneralSecurityException.class,
                () -> ApplianceModelStore.verifyManifest(envelope.apply(payload), key));
    }

    @Test
    void promptKeepsNewestHistoryThatFits() throws Exception {
        ApplianceLocalChat.Prompt prompt = new ApplianceLocalChat.Prompt("s", "now", List.of(
                new ApplianceLocalChat.Exchange("old " + "x".repeat(3000), "a"),
                new ApplianceLocalChat.Exchange("new", "b")));
        // With 4096 tokens the 3000-character old exchange does not fit. What remains is system,
        // the newer exchange's two messages and the current message: 1 + 2 + 1 = 4.
        assertEquals(1 + 2 + 1, prompt.modelRequest(4096).getAsJsonArray("messages").size());
        // A current message too long on its own is rejected rather than trimmed.
        assertThrows(ApplianceLocalChat.Rejected.class,
                () -> new ApplianceLocalChat.Prompt("s", "y".repeat(8000), List.of()).modelRequest(4096));
    }

    @Test
    void enrollmentAdmitsOnlyListedSenders() {
        // Enrolls from a comma-separated list. "files" is admitted despite its leading space.
        // Neither an unlisted name nor a path-like "../files" is admitted.
        ApplianceSidecarEnrollment enrollment = new ApplianceSidecarEnrollment("everything, files", null);
        assertTrue(enrollment.authority("files"));
        assertFalse(enrollment.authority("intruder"));
        assertFalse(enrollment.authority("../files"));
    }
}
