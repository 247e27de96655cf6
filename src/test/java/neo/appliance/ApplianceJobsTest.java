/*
 * One test a job, through the Spring context that ApplianceApplication builds (HTTPS on 8443, the
 * website on a free loopback port), with the Nilo Cloud stand-in, the model runtime stand-in,
 * Dovecot and a small MCP sidecar in place of what lies outside.
 */
package neo.appliance;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.UnixDomainSocketAddress;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.boot.WebApplicationType;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.context.ConfigurableApplicationContext;

/**
 * Starts the whole application once and shares it through static fields, so every test runs
 * against one context in no fixed order. A test that changes shared state, such as the mail
 * policy, puts it back before it returns.
 */
class ApplianceJobsTest {
    /**
     * The appliance's HTTPS endpoint, used by the management, proxy and chat helpers. The website
     * is reached separately over plain HTTP on websitePort.
     */
    private static final String HOME = "https://localhost:8443";
    private static final String ALICE = "/organizations/6f1c2b9e-4d3a-4f8e-9b7a-1c2d3e4f5a6b";
    /**
     * Maps each cloud session cookie to a workspace and user. Only alice's workspace is ALICE.
     * Bob's belongs to another organization, so the management test expects his session to be
     * refused with otherWorkspace.
     */
    private static final String ACCOUNTS = "{\"nilo_session=alice\":{\"workspace\":\"" + ALICE + "\",\"user\":\"alice\"},"
            + "\"nilo_session=bob\":{\"workspace\":\"/organizations/0a9b8c7d-6e5f-4a3b-8c2d-1e0f9a8b7c6d\",\"user\":\"bob\"}}";
    /**
     * A format template whose %s receives the entries of the mail accounts array. The "/" entry in
     * the website map is the page the website test expects verbatim.
     */
    private static final String POLICY = "{\"emailEnabled\":true,\"manualModelSelection\":true,"
            + "\"website\":{\"/\":{\"type\":\"text/html\",\"body\":\"<h1>Home</h1>\"}},"
            + "\"mailHosting\":{\"enabled\":true,\"accounts\":[%s]}}";
    /**
     * Begins with a comma because writePolicy appends it after alice's entry inside the accounts
     * array. Passing "" instead leaves alice as the only account.
     */
    private static final String BOB = ",{\"user\":\"bob\",\"password\":\"{PLAIN}bob-mail\"}";

    /**
     * JUnit creates this static folder before start runs, and every file read or written by the
     * cloud process, the appliance and the tests sits under it.
     */
    @TempDir
    static Path folder;
    private static Process cloud;
    private static HttpServer sidecar;
    private static ConfigurableApplicationContext context;
    private static HttpClient http;
    private static int websitePort;
    /**
     * Alice's appliance session, opened once in start and sent as the nilo-appliance-session
     * cookie by home and chat.
     */
    private static String session;

    @BeforeAll
    static void start() throws Exception {
        // The appliance's self-signed certificate names no host; the test client trusts it as is.
        System.setProperty("jdk.internal.httpclient.disableHostnameVerification", "true");
        // Must exist before the cloud process starts, because it is handed over through
        // --accounts.
        Files.writeString(folder.resolve("accounts.json"), ACCOUNTS);
        // The initial policy holds mail accounts for both alice and bob.
        writePolicy(BOB);
        // The first task's message is longer than the model's context, so the model refuses it.
        Files.writeString(folder.resolve("tasks.json"), "{\"tasks\":[{\"id\":\"t0\",\"instructions\":\"Summarize.\",\"message\":\""
                + "The plumber called again. ".repeat(400) + "\"},"
                + "{\"id\":\"t1\",\"instructions\":\"Summarize.\",\"message\":\"The plumber comes Tuesday.\"}]}");
        // With port 0 the cloud process chooses a free port and announces it on its first stdout
        // line. Stderr is discarded so that it is never read.
        cloud = new ProcessBuilder("python3", "stubs/nilo-cloud.py", "--port", "0", "--accounts",
                folder.resolve("accounts.json").toString(), "--policy", folder.resolve("policy.json").toString(),
                "--record", folder.resolve("cloud").toString(), "--tasks", folder.resolve("tasks.json").toString())
                .redirectError(ProcessBuilder.Redirect.DISCARD).start();
        String origin = "http://127.0.0.1:" + new BufferedReader(new InputStreamReader(cloud.getInputStream()))
                .readLine().replaceAll("\\D+", "");
        // Lies under the state directory that is later passed to the appliance as
        // nilo.appliance.state-directory.
        Path models = Files.createDirectories(folder.resolve("state/models"));
        // The current model's weights are missing, so the start rolls back to the previous one.
        byte[] weights = "stand-in weights\n".getBytes(StandardCharsets.UTF_8);
        // The weights file is named by the hash of its own content, so the previous artifact's
        // sha256 matches the bytes on disk. Its byte count is weights.length, which is 17 here.
        String sha = ApplianceCrypto.hash(new String(weights, StandardCharsets.UTF_8));
        Files.write(models.resolve(sha + ".gguf"), weights);
        Files.writeString(models.resolve("selection.json"), "{\"current\":" + artifact("broken", "1".repeat(64), 9)
                + ",\"previous\":" + artifact("stand-in-1", sha, weights.length) + "}");
        // Key and certificate for the IMAP listener configured below.
        Path tls = Files.createDirectories(folder.resolve("tls"));
        // Generates a self-signed RSA certificate valid for two days. waitFor makes sure both PEM
        // files exist before the context reads them.
        new ProcessBuilder("openssl", "req", "-x509", "-newkey", "rsa:2048", "-nodes", "-days", "2", "-subj",
                "/CN=127.0.0.1", "-keyout", tls.resolve("key.pem").toString(), "-out", tls.resolve("cert.pem").toString())
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start().waitFor();
        // The sidecar must already be listening when the enrollment event at the end of start
        // points the appliance at its endpoint.
        sidecar = echoSidecar();
        // Map.of takes at most ten pairs, so the mail settings are added with a second putAll. The
        // HashMap is needed because Map.of results cannot be changed. A website port of 0 asks for
        // a free port, which is read back after startup.
        Map<String, Object> properties = new HashMap<>(Map.of(
                "spring.config.name", "nilo-appliance",
                "nilo.appliance.state-directory", folder.resolve("state").toString(),
                "nilo.appliance.cloud.origin", origin,
                "nilo.appliance.metal-runtime", Path.of("stubs/llama-server").toAbsolutePath().toString(),
                "nilo.appliance.process-events.socket", folder.resolve("events.sock").toString(),
                "nilo.appliance.process-events.senders", "echo",
                "nilo.appliance.development.website-port", "0"));
        properties.putAll(Map.of("nilo.appliance.dovecot.binary", "/usr/sbin/dovecot",
                "nilo.appliance.dovecot.certificate", tls.resolve("cert.pem").toString(),
                "nilo.appliance.dovecot.key", tls.resolve("key.pem").toString(),
                "nilo.appliance.dovecot.accounts", folder.resolve("state/mail-users").toString(),
                "nilo.appliance.dovecot.address", "127.0.0.1:19993"));
        // WebApplicationType.NONE keeps Spring Boot from starting an embedded servlet server. run
        // returns once the context has been refreshed.
        context = new SpringApplicationBuilder(ApplianceApplication.class).web(WebApplicationType.NONE)
                .properties(properties).run();
        // The real port is known only after startup, because 0 was requested.
        websitePort = context.getBean(ApplianceWebsite.class).port();
        // Every check method returns without throwing, so both the appliance's certificate and the
        // openssl certificate are accepted. imapLogin reuses this same context for its socket.
        SSLContext trustAll = SSLContext.getInstance("TLS");
        trustAll.init(null, new TrustManager[] {new X509TrustManager() {
            public void checkClientTrusted(X509Certificate[] chain, String type) {}
            public void checkServerTrusted(X509Certificate[] chain, String type) {}
            public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
        }}, null);
        // HTTP/1.1 is fixed here, so no HTTP/2 upgrade is attempted on either port.
        http = HttpClient.newBuilder().sslContext(trustAll).version(HttpClient.Version.HTTP_1_1).build();
        // Posts alice's cloud cookie with openSession and keeps the "session" field of the JSON
        // reply.
        session = JsonParser.parseString(management("alice").body()).getAsJsonObject().get("session").getAsString();
        // "echo" is the only sender listed in the senders property. Its event tells the appliance
        // where the sidecar's MCP endpoint is.
        event("{\"sender\":\"echo\",\"mcpEndpoint\":\"http://127.0.0.1:" + sidecar.getAddress().getPort() + "/mcp\"}");
        // Waits up to about 30 seconds for the model, which includes the rollback from the broken
        // current artifact.
        awaitTrue(() -> context.getBean(ApplianceModelService.class).modelReady());
    }

    @AfterAll
    static void stop() {
        // The null checks cover a start that failed before these fields were assigned. The context
        // is closed before the sidecar and cloud process stop.
        if (context != null) {
            context.close();
        }
        if (sidecar != null) {
            sidecar.stop(0);
        }
        cloud.destroy();
    }

    @Test
    void managementOpensSessionsForTheEnrolledWorkspaceOnly() throws Exception {
        // Bob's cookie maps to another workspace, so the request is refused. Malformed JSON then
        // gets 400.
        String refused = management("bob").body();
        assertTrue(refused.contains("otherWorkspace"), refused);
        assertEquals(400, send(HttpRequest.newBuilder(URI.create(HOME + "/appliance/management"))
                .header("Content-Type", "application/json").POST(HttpRequest.BodyPublishers.ofString("{bad"))).statusCode());
        // A builder with no method set sends GET, which the management endpoint answers with 405.
        assertEquals(405, send(HttpRequest.newBuilder(URI.create(HOME + "/appliance/management"))).statusCode());
    }

    @Test
    void cloudProxyCarriesTheWorkspaceAndTheAccount() throws Exception {
        // The /cloud prefix is stripped, so the echoed path is /inbox. The proxy adds an
        // organization header built from ALICE's identifier and forwards alice's cloud cookie, not
        // the appliance session.
        JsonObject echo = JsonParser.parseString(home("/cloud/inbox").body()).getAsJsonObject();
        assertEquals("/inbox", echo.get("path").getAsString());
        JsonObject headers = echo.getAsJsonObject("headers");
        assertEquals("urn:nilo:tenant:6f1c2b9e-4d3a-4f8e-9b7a-1c2d3e4f5a6b", headers.get("X-Nilo-Organization").getAsString());
        assertEquals("nilo_session=alice", headers.get("cookie").getAsString());
    }

    @Test
    void localChatAnswersAndRefusesBusyAndOverlongTurns() throws Exception {
        // A plain greeting gets a reply that echoes it. 8000 characters exceed the model's
        // context, and the Spanish Accept-Language selects the Spanish refusal.
        assertTrue(chat("Hello", "en").contains("Nilo Cloud answers: Hello"));
        String tooLong = chat("x".repeat(8000), "es");
        assertTrue(tooLong.contains("Tu mensaje es demasiado largo"), tooLong);
        // Another virtual thread holds the model until release completes, so a chat sent in the
        // meantime must report that the model is busy.
        CountDownLatch held = new CountDownLatch(1);
        CompletableFuture<Void> release = new CompletableFuture<>();
        Thread other = Thread.ofVirtual().start(() -> {
            try {
                // The deadline is an absolute nanoTime value 30 s from now. held is also counted
                // down in the catch, so await cannot hang if withModel throws.
                context.getBean(ApplianceModelService.class).withModel(System.nanoTime() + 30_000_000_000L, turns -> {
                    held.countDown();
                    release.join();
                    return null;
                });
            } catch (Exception ignored) {
                held.countDown();
            }
        });
        held.await();
        // The finally block frees the model and joins the thread even when the assertion fails, so
        // later tests can use the model again.
        try {
            assertTrue(chat("Hello", "en").contains("The local model is answering another message"));
        } finally {
            release.complete(null);
            other.join();
        }
    }

    @Test
    void localToolsListCallClarifyAndDelegate() throws Exception {
        // Listing the tools names echo. An explicit argument runs the tool and returns toolName
        // together with its result. A missing required message produces a clarifying question. A
        // question no local tool covers points to ask_nilo_cloud.
        assertTrue(chat("Which tools do you have?", "en").contains("echo"));
        String call = chat("Use echo with message=hi", "en");
        assertTrue(call.contains("\"toolName\":\"echo\"") && call.contains("echoed hi"), call);
        assertTrue(chat("Please use echo", "en").contains("Which message should echo use?"));
        assertTrue(chat("What is the weather in Oslo?", "en").contains("ask_nilo_cloud"));
    }

    @Test
    void cloudSessionEndsAtLogoff() throws Exception {
        // A second session for alice is used, so logging it off leaves the shared session that
        // other tests rely on in place.
        String other = JsonParser.parseString(management("alice").body()).getAsJsonObject().get("session").getAsString();
        HttpRequest.Builder logoff = HttpRequest.newBuilder(URI.create(HOME + "/cloud/logoff"))
                .header("Cookie", "nilo-appliance-session=" + other);
        // The logoff request and a later proxy call with the same cookie both get 401, while the
        // shared session still gets 200.
        assertEquals(401, send(logoff).statusCode());
        assertEquals(401, send(HttpRequest.newBuilder(URI.create(HOME + "/cloud/inbox"))
                .header("Cookie", "nilo-appliance-session=" + other)).statusCode());
        assertEquals(200, home("/cloud/inbox").statusCode());
    }

    @Test
    void avatarIsCachedAndServed() throws Exception {
        // The avatar is fetched through the cloud proxy first, then served by the appliance path.
        // Equal strings mean equal bytes, because send decodes each byte as one character.
        HttpResponse<String> first = home("/cloud/profile/avatar");
        assertEquals("image/png", first.headers().firstValue("Content-Type").orElse(""));
        HttpResponse<String> cached = home("/appliance/profile/avatar");
        assertEquals("image/png", cached.headers().firstValue("Content-Type").orElse(""));
        assertEquals(first.body(), cached.body());
    }

    @Test
    void websiteServesPolicyPagesAndTheExtension() throws Exception {
        // Plain HTTP on the website port. An unknown path gets 404, and the extension descriptor
        // refers to /mcp.
        assertEquals("<h1>Home</h1>", website("/", null).body());
        assertEquals(404, website("/nope", null).statusCode());
        assertTrue(website("/claude-extension.json", null).body().contains("/mcp"));
    }

    @Test
    void mcpGatewayListsAndCallsSidecarTools() throws Exception {
        // The gateway on the website port forwards tools/list and tools/call to the enrolled
        // sidecar, so its echo reply comes back.
        assertTrue(website("/mcp", "{\"jsonrpc\":\"2.0\",\"id\":1,\"method\":\"tools/list\"}").body().contains("\"echo\""));
        assertTrue(website("/mcp", "{\"jsonrpc\":\"2.0\",\"id\":2,\"method\":\"tools/call\",\"params\":"
                + "{\"name\":\"echo\",\"arguments\":{\"message\":\"yo\"}}}").body().contains("echoed yo"));
    }

    @Test
    void processEventsOfEnrolledSendersOnlyReachTheCloud() throws Exception {
        // Waiting for the echo event before checking that intruder is absent gives the earlier
        // intruder event time to be handled.
        event("{\"sender\":\"intruder\",\"kind\":\"x\"}");
        event("{\"sender\":\"echo\",\"kind\":\"started\"}");
        awaitTrue(() -> recorded("process-events.jsonl").contains("started"));
        assertFalse(recorded("process-events.jsonl").contains("intruder"));
    }

    @Test
    void heartbeatReportsHostHealthAndTheModel() throws Exception {
        // Calls the heartbeat directly instead of waiting for a schedule. The last line of
        // heartbeats.jsonl is the newest beat, and its activeModel is the rolled-back version.
        context.getBean(ApplianceDaemon.class).heartbeat();
        String[] beats = recorded("heartbeats.jsonl").split("\n");
        JsonObject beat = JsonParser.parseString(beats[beats.length - 1]).getAsJsonObject();
        assertEquals("stand-in-1", beat.get("activeModel").getAsString());
        assertTrue(beat.getAsJsonObject("hostHealth").get("processors").getAsInt() > 0);
        assertTrue(beat.getAsJsonObject("hostHealth").has("dns"));
    }

    @Test
    void emailTaskIsAnsweredAndReported() throws Exception {
        // After a direct heartbeat, only t1's answer is awaited, because t0 is longer than the
        // model's context.
        context.getBean(ApplianceDaemon.class).heartbeat();
        awaitTrue(() -> recorded("email-results.jsonl").contains("Local answer to: The plumber comes Tuesday."));
    }

    @Test
    void modelStartRolledBackToThePreviousSelection() throws Exception {
        // The rollback is stored on disk as well as held in memory.
        JsonObject selection = JsonParser.parseString(
                Files.readString(folder.resolve("state/models/selection.json"))).getAsJsonObject();
        assertEquals("stand-in-1", selection.getAsJsonObject("current").get("version").getAsString());
        assertEquals("stand-in-1", context.getBean(ApplianceModelService.class).activeModel());
    }

    @Test
    void mailHostingLogsInPolicyAccountsAndDropsRemovedOnes() throws Exception {
        // awaitTrue allows for the mail server still starting. After bob is removed from the
        // policy, a heartbeat applies the change. The finally block restores both accounts for
        // later tests and heartbeats.
        awaitTrue(() -> imapLogin("bob", "bob-mail"));
        assertFalse(imapLogin("alice", "wrong"));
        writePolicy("");
        try {
            context.getBean(ApplianceDaemon.class).heartbeat();
            assertFalse(Files.readString(folder.resolve("state/mail-users")).contains("bob"));
            assertFalse(imapLogin("bob", "bob-mail"));
            assertTrue(imapLogin("alice", "alice-mail"));
        } finally {
            writePolicy(BOB);
        }
    }

    /**
     * Overwrites the policy file served by the cloud process. Alice's entry is always first,
     * followed by whatever more holds.
     */
    private static void writePolicy(String more) throws Exception {
        Files.writeString(folder.resolve("policy.json"),
                POLICY.formatted("{\"user\":\"alice\",\"password\":\"{PLAIN}alice-mail\"}" + more));
    }

    /**
     * Builds one selection entry whose source has a 40-zero commit path. contextTokens is 8192,
     * the value ApplianceRulesTest shows the constructor accepts, while it refuses 1024.
     */
    private static String artifact(String version, String sha, int bytes) {
        return "{\"version\":\"" + version + "\",\"runtime\":\"b13043\",\"source\":\"https://huggingface.co/a/b/resolve/"
                + "0".repeat(40) + "/m.gguf\",\"bytes\":" + bytes + ",\"sha256\":\"" + sha + "\",\"contextTokens\":8192}";
    }

    /**
     * Opens a session by posting openSession with the cloud cookie nilo_session=<cookie>.
     */
    private static HttpResponse<String> management(String cookie) throws Exception {
        return send(HttpRequest.newBuilder(URI.create(HOME + "/appliance/management"))
                .header("Content-Type", "application/json").POST(HttpRequest.BodyPublishers.ofString(
                        "{\"command\":\"openSession\",\"cloudCookie\":\"nilo_session=" + cookie + "\"}")));
    }

    private static HttpResponse<String> home(String path) throws Exception {
        return send(HttpRequest.newBuilder(URI.create(HOME + path)).header("Cookie", "nilo-appliance-session=" + session));
    }

    /**
     * Builds a multipart body by hand. Each field opens with --boundary and the body closes with
     * --boundary--. The nanoTime streamId differs on each call, and the history starts empty.
     */
    private static String chat(String message, String language) throws Exception {
        String boundary = "b0undary";
        StringBuilder form = new StringBuilder();
        Map.of("message", message, "streamId", "s" + System.nanoTime(), "temporaryHistory", "[]").forEach((name, value) ->
                form.append("--").append(boundary).append("\r\nContent-Disposition: form-data; name=\"").append(name)
                        .append("\"\r\n\r\n").append(value).append("\r\n"));
        form.append("--").append(boundary).append("--\r\n");
        return send(HttpRequest.newBuilder(URI.create(HOME + "/appliance/components/neo-chat-box/stream"))
                .header("Cookie", "nilo-appliance-session=" + session).header("Origin", HOME)
                .header("Accept-Language", language).header("Content-Type", "multipart/form-data; boundary=" + boundary)
                .POST(HttpRequest.BodyPublishers.ofString(form.toString()))).body();
    }

    /**
     * With json null this is a plain GET. Otherwise it is a JSON POST whose Accept lists JSON and
     * event-stream, as MCP streamable HTTP requires.
     */
    private static HttpResponse<String> website(String path, String json) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + websitePort + path));
        if (json != null) {
            request.header("Content-Type", "application/json").header("Accept", "application/json, text/event-stream")
                    .POST(HttpRequest.BodyPublishers.ofString(json));
        }
        return send(request);
    }

    /**
     * ISO-8859-1 maps every byte to exactly one character, so binary bodies such as the avatar
     * survive decoding without loss.
     */
    private static HttpResponse<String> send(HttpRequest.Builder request) throws Exception {
        return http.send(request.build(), HttpResponse.BodyHandlers.ofString(StandardCharsets.ISO_8859_1));
    }

    /**
     * Sends one newline-terminated JSON line per connection and closes the connection after
     * writing.
     */
    private static void event(String json) throws Exception {
        try (SocketChannel channel = SocketChannel.open(UnixDomainSocketAddress.of(folder.resolve("events.sock")))) {
            channel.write(ByteBuffer.wrap((json + "\n").getBytes(StandardCharsets.UTF_8)));
        }
    }

    /**
     * The cloud process writes its records under cloud/. A missing file reads as "", so awaitTrue
     * keeps polling instead of failing.
     */
    private static String recorded(String name) throws Exception {
        Path file = folder.resolve("cloud").resolve(name);
        return Files.exists(file) ? Files.readString(file) : "";
    }

    /**
     * Reads the greeting, then sends a LOGIN tagged "a". Untagged lines are skipped until the
     * tagged reply, and only "a OK" counts as success. A closed stream or an IOException, such as
     * a refused connection while the server starts, gives false.
     */
    private static boolean imapLogin(String user, String password) throws Exception {
        try (SSLSocket socket = (SSLSocket) http.sslContext().getSocketFactory().createSocket("127.0.0.1", 19993)) {
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            OutputStream out = socket.getOutputStream();
            in.readLine();
            out.write(("a LOGIN " + user + " " + password + "\r\n").getBytes(StandardCharsets.UTF_8));
            out.flush();
            for (String line = in.readLine(); line != null; line = in.readLine()) {
                if (line.startsWith("a ")) {
                    return line.startsWith("a OK");
                }
            }
            return false;
        } catch (java.io.IOException refused) {
            return false;
        }
    }

    /**
     * Unlike BooleanSupplier, this check may throw checked exceptions such as IOException.
     */
    private interface Check {
        boolean holds() throws Exception;
    }

    /**
     * Polls up to 150 times at 200 ms, about 30 seconds, then asserts once more. A condition that
     * turns true after the last sleep still passes.
     */
    private static void awaitTrue(Check check) throws Exception {
        for (int round = 0; round < 150 && !check.holds(); round++) {
            Thread.sleep(200);
        }
        assertTrue(check.holds());
    }

    /**
     * A minimal MCP server. A non-POST request gets 405, and a message without an id, a
     * notification, gets 202 with no body (-1). initialize echoes the requested protocol version.
     * For message "yo", tools/call answers "echoed yo".
     */
    private static HttpServer echoSidecar() throws Exception {
        // Port 0 picks a free port, and a backlog of 0 uses the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/mcp", exchange -> {
            JsonObject request = "POST".equals(exchange.getRequestMethod())
                    ? JsonParser.parseString(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8))
                    .getAsJsonObject() : null;
            if (request == null || !request.has("id")) {
                exchange.sendResponseHeaders(request == null ? 405 : 202, -1);
                exchange.close();
                return;
            }
            String result = switch (request.get("method").getAsString()) {
                case "initialize" -> "{\"protocolVersion\":" + request.getAsJsonObject("params").get("protocolVersion")
                        + ",\"capabilities\":{\"tools\":{}},\"serverInfo\":{\"name\":\"echo\",\"version\":\"1\"}}";
                case "tools/list" -> "{\"tools\":[{\"name\":\"echo\",\"description\":\"Echoes a message\",\"inputSchema\":"
                        + "{\"type\":\"object\",\"properties\":{\"message\":{\"type\":\"string\"}},\"required\":[\"message\"]}}]}";
                case "tools/call" -> "{\"content\":[{\"type\":\"text\",\"text\":\"echoed " + request.getAsJsonObject("params")
                        .getAsJsonObject("arguments").get("message").getAsString() + "\"}]}";
                default -> "{}";
            };
            // The id is copied as a JSON element, so a numeric or string id keeps its type in the
            // reply.
            byte[] body = ("{\"jsonrpc\":\"2.0\",\"id\":" + request.get("id") + ",\"result\":" + result + "}")
                    .getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        return server;
    }
}
