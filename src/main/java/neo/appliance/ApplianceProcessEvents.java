/*
 * The intake of process events: listens on a Unix socket, and on the package socket when one is
 * set, for JSON events, one per line. An event whose sender is enrolled is handed to the cloud
 * and, when it announces an MCP endpoint ("mcpEndpoint"), to the gateway; others are dropped with
 * a log line. The last accepted event of each sender is kept in the state directory.
 */
package neo.appliance;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.StandardProtocolFamily;
import java.net.URI;
import java.net.UnixDomainSocketAddress;
import java.nio.channels.Channels;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Each socket given to listen adds one entry to sockets, listeners and threads. close walks all
 * three lists. publishSocket relies on the first entry being the main socket, which the
 * constructor binds before the package socket.
 */
final class ApplianceProcessEvents implements AutoCloseable {
    private static final Logger LOG = LoggerFactory.getLogger(ApplianceProcessEvents.class);
    /**
     * Longest event line accept takes, in characters (16384); a longer line is logged and dropped
     * as invalid.
     */
    private static final int MAX_LINE = 16 * 1024;

    private final List<Path> sockets = new ArrayList<>();
    private final List<ServerSocketChannel> listeners = new ArrayList<>();
    private final List<Thread> threads = new ArrayList<>();
    private final Path stateDirectory;
    private final ApplianceSidecarEnrollment enrollment;
    private final Consumer<JsonObject> reportToCloud;
    private final ApplianceMcpGateway mcp;

    ApplianceProcessEvents(Path socket, Path packageSocket, Path stateDirectory, ApplianceSidecarEnrollment enrollment,
                           Consumer<JsonObject> reportToCloud, ApplianceMcpGateway mcp) throws IOException {
        this.stateDirectory = stateDirectory;
        this.enrollment = enrollment;
        this.reportToCloud = reportToCloud;
        this.mcp = mcp;
        // accept writes each sender's last event into this directory, so it must exist before any
        // event arrives.
        Files.createDirectories(stateDirectory);
        listen(socket);
        if (packageSocket != null) {
            listen(packageSocket);
        }
    }

    private void listen(Path socket) throws IOException {
        // A socket file left by a previous start would make bind fail, so it is removed first.
        Files.deleteIfExists(socket);
        ServerSocketChannel listener = ServerSocketChannel.open(StandardProtocolFamily.UNIX);
        listener.bind(UnixDomainSocketAddress.of(socket));
        sockets.add(socket);
        listeners.add(listener);
        // Each socket gets one daemon platform thread that accepts connections and gives each one
        // its own virtual thread, so a slow writer holds up no other sender. When close shuts the
        // listener, accept throws an IOException and the thread returns.
        threads.add(Thread.ofPlatform().daemon().name("appliance-process-events").start(() -> {
            while (listener.isOpen()) {
                try {
                    SocketChannel connection = listener.accept();
                    Thread.ofVirtual().start(() -> read(connection));
                } catch (IOException closed) {
                    return;
                }
            }
        }));
        LOG.info("Start Appliance process events [socket={}]", socket);
    }

    /**
     * Reads newline-separated events until the peer closes and skips blank lines; a read failure
     * ends only this connection and is logged at debug.
     */
    private void read(SocketChannel connection) {
        try (connection; BufferedReader lines = new BufferedReader(
                new InputStreamReader(Channels.newInputStream(connection), StandardCharsets.UTF_8))) {
            String line;
            while ((line = lines.readLine()) != null) {
                if (!line.isBlank()) {
                    accept(line);
                }
            }
        } catch (IOException failure) {
            LOG.debug("Read Appliance process events fails", failure);
        }
    }

    /**
     * Every parse problem lands in the first catch: a line that is too long, JSON that is not an
     * object, or a missing sender (get returns null and getAsString throws).
     */
    void accept(String line) {
        JsonObject event;
        String sender;
        try {
            if (line.length() > MAX_LINE) {
                throw new IllegalArgumentException("too long");
            }
            event = JsonParser.parseString(line).getAsJsonObject();
            sender = event.get("sender").getAsString();
        } catch (RuntimeException invalid) {
            LOG.info("Drop Appliance process event [reason=invalid]");
            return;
        }
        // authority admits only names made of letters, digits, dot, underscore and hyphen that do
        // not start with a dot, so the file name built below stays inside the state directory.
        if (!enrollment.authority(sender)) {
            LOG.info("Drop Appliance process event [sender={}, reason=not_enrolled]", sender);
            return;
        }
        try {
            // The event is stored before its endpoint is checked, so an event whose mcpEndpoint
            // fails still replaces the sender's last-event file, but it is neither announced nor
            // reported to the cloud.
            ApplianceState.write(stateDirectory.resolve(sender + ".json"), line.getBytes(StandardCharsets.UTF_8));
            if (event.has("mcpEndpoint")) {
                URI endpoint = URI.create(event.get("mcpEndpoint").getAsString());
                // A relative URI has a null scheme and fails both checks, like any scheme other
                // than http or https.
                if (!"http".equals(endpoint.getScheme()) && !"https".equals(endpoint.getScheme())) {
                    throw new IllegalArgumentException("MCP endpoint must be HTTP");
                }
                mcp.announce(sender, endpoint);
            }
        } catch (IOException | RuntimeException failure) {
            LOG.warn("Accept Appliance process event fails [sender={}]", sender, failure);
            return;
        }
        reportToCloud.accept(event);
        LOG.info("Accept Appliance process event [sender={}]", sender);
    }

    void publishSocket(Path discovery) throws IOException {
        // Writes the absolute path of the first socket, the main one, followed by a newline.
        ApplianceState.write(discovery, (sockets.getFirst().toAbsolutePath() + "\n").getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public void close() throws IOException, InterruptedException {
        // Closing the listeners first makes each blocked accept throw and its thread return; each
        // join then waits at most 2 seconds, and the socket files go last. Connections already
        // open keep their virtual threads until their peers close.
        for (ServerSocketChannel listener : listeners) {
            listener.close();
        }
        for (Thread thread : threads) {
            thread.join(2000);
        }
        for (Path socket : sockets) {
            Files.deleteIfExists(socket);
        }
    }
}
