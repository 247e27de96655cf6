/*
 * One running llama.cpp server process for an artifact: started with the weights, the artifact's
 * context size and reasoning mode, listening on a Unix socket. start waits until /health answers,
 * then runs the readiness probe of the artifact's probe length; a failure ends the process. complete
 * posts an OpenAI-style chat completion over the socket and returns choices[0].message.
 */
package neo.appliance;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Each instance owns one process and its socket file, and close stops both. TIMEOUTS is shared by
 * all instances and runs on a daemon thread, so it never keeps the JVM running.
 */
final class MetalModelProcess implements AutoCloseable {
    private static final Logger LOG = LoggerFactory.getLogger(MetalModelProcess.class);
    private static final Duration STARTUP = Duration.ofMinutes(5);
    private static final ScheduledExecutorService TIMEOUTS = Executors.newSingleThreadScheduledExecutor(
            Thread.ofPlatform().daemon().name("appliance-model-timeouts").factory());

    private final Process process;
    private final Path socket;
    private final ApplianceModelStore.Artifact artifact;

    private MetalModelProcess(Process process, Path socket, ApplianceModelStore.Artifact artifact) {
        this.process = process;
        this.socket = socket;
        this.artifact = artifact;
    }

    static MetalModelProcess start(Path executable, Path weights, Path socket, ApplianceModelStore.Artifact artifact)
            throws IOException, InterruptedException {
        // Removes a socket file left by an earlier process so the server can bind the path again.
        Files.deleteIfExists(socket);
        // --reasoning-budget is -1 only for Reasoning.ON; OFF and MINIMUM both pass 0. stdout and
        // stderr are merged into metal.log beside the socket, which is truncated on each start.
        Process process = new ProcessBuilder(executable.toString(), "--model", weights.toString(),
                "--ctx-size", Integer.toString(artifact.contextTokens()), "--host", socket.toString(), "--jinja",
                "--reasoning-budget", artifact.reasoning() == ApplianceServicePolicy.Reasoning.ON ? "-1" : "0")
                .redirectErrorStream(true).redirectOutput(socket.resolveSibling("metal.log").toFile()).start();
        MetalModelProcess model = new MetalModelProcess(process, socket, artifact);
        try {
            // Polls /health every 200 ms and gives up once the process has exited or 5 minutes
            // have passed. Each poll has its own 2-second timeout.
            long deadline = System.nanoTime() + STARTUP.toNanos();
            while (!model.healthy()) {
                if (!process.isAlive() || System.nanoTime() > deadline) {
                    throw new IOException("Appliance model process did not become healthy");
                }
                Thread.sleep(200);
            }
            JsonObject probe = new JsonObject();
            // The probe sends readinessTokens copies of ok separated by spaces (e.g. 3 gives "ok
            // ok ok") and asks for one token. It must complete within 120 seconds.
            probe.add("messages", JsonParser.parseString("[{\"role\":\"user\",\"content\":\""
                    + "ok ".repeat(artifact.readinessTokens()).strip() + "\"}]"));
            probe.addProperty("max_tokens", 1);
            model.complete(probe, 120);
            LOG.info("Start Appliance model process [model={}, contextTokens={}]", artifact.version(),
                    artifact.contextTokens());
            return model;
        } catch (IOException | InterruptedException | RuntimeException failure) {
            // Any failure, including a probe timeout or an interrupt, stops the process and
            // deletes the socket before the exception is rethrown.
            model.close();
            throw failure;
        }
    }

    boolean isAlive() {
        return process.isAlive();
    }

    ApplianceServicePolicy.Reasoning reasoning() {
        return artifact.reasoning();
    }

    int contextTokens() {
        return artifact.contextTokens();
    }

    String modelVersion() {
        return artifact.version();
    }

    /**
     * A non-200 status, a timeout, or an answer without choices[0].message all surface as
     * IOException.
     */
    JsonObject complete(JsonObject request, int seconds) throws IOException {
        String body = exchange("POST", "/v1/chat/completions", request.toString(), seconds);
        try {
            return JsonParser.parseString(body).getAsJsonObject().getAsJsonArray("choices").get(0)
                    .getAsJsonObject().getAsJsonObject("message");
        } catch (RuntimeException invalid) {
            throw new IOException("Appliance model answered an invalid completion", invalid);
        }
    }

    /**
     * Any failure counts as not yet healthy, including a refused connect before the server has
     * bound its socket.
     */
    private boolean healthy() {
        try {
            exchange("GET", "/health", null, 2);
            return true;
        } catch (IOException notYet) {
            return false;
        }
    }

    /** One HTTP/1.1 exchange over the Unix socket; the channel is closed when the seconds run out. */
    private String exchange(String method, String path, String json, int seconds) throws IOException {
        // A GET carries an empty body and Content-Length 0.
        byte[] body = json == null ? new byte[0] : json.getBytes(StandardCharsets.UTF_8);
        try (SocketChannel channel = SocketChannel.open(StandardProtocolFamily.UNIX)) {
            // The scheduled close aborts a connect or read still blocked after the given seconds;
            // the blocked call then throws an IOException, which exchange passes on.
            ScheduledFuture<?> timeout = TIMEOUTS.schedule(() -> {
                try {
                    channel.close();
                } catch (IOException ignored) {
                    // Already closed.
                }
            }, seconds, TimeUnit.SECONDS);
            try {
                channel.connect(UnixDomainSocketAddress.of(socket));
                // Connection: close makes the server end the stream after its answer, which is
                // what stops the read loop below at -1.
                String head = method + " " + path + " HTTP/1.1\r\nHost: localhost\r\nConnection: close\r\n"
                        + "Content-Type: application/json\r\nContent-Length: " + body.length + "\r\n\r\n";
                channel.write(ByteBuffer.wrap(head.getBytes(StandardCharsets.US_ASCII)));
                channel.write(ByteBuffer.wrap(body));
                ByteArrayOutputStream received = new ByteArrayOutputStream();
                ByteBuffer buffer = ByteBuffer.allocate(16 * 1024);
                // Reads to end of stream and keeps the whole answer in memory.
                while (channel.read(buffer) >= 0) {
                    received.write(buffer.array(), 0, buffer.position());
                    buffer.clear();
                }
                String response = received.toString(StandardCharsets.UTF_8);
                int split = response.indexOf("\r\n\r\n");
                // Only status 200 passes. Any other status, or a response with no blank line after
                // the headers, throws with the status line; otherwise the body is everything after
                // that blank line.
                if (split < 0 || !response.startsWith("HTTP/1.1 200") && !response.startsWith("HTTP/1.0 200")) {
                    throw new IOException("Appliance model answered " + response.lines().findFirst().orElse(""));
                }
                return response.substring(split + 4);
            } finally {
                // Cancelled whichever way the exchange ends, so no close stays scheduled for a
                // finished exchange.
                timeout.cancel(false);
            }
        }
    }

    @Override
    public void close() {
        // Asks the process to end, waits up to 10 seconds, then kills it. An interrupt kills it at
        // once and restores the thread's interrupt flag.
        process.destroy();
        try {
            if (!process.waitFor(10, TimeUnit.SECONDS)) {
                process.destroyForcibly();
            }
            Files.deleteIfExists(socket);
        } catch (InterruptedException interrupted) {
            process.destroyForcibly();
            Thread.currentThread().interrupt();
        } catch (IOException ignored) {
            // The socket file stays; the next start removes it.
        }
    }
}
