/*
 * Keeps the MCP sidecars that process events announce (name to streamable HTTP endpoint), saved in
 * mcp-capture.json so they survive a restart. Only the sidecars that the authorization admits are
 * used: local chat gets their tools, listed with the MCP SDK client, and calls a tool on the
 * sidecar that offers it.
 */
package neo.appliance;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import io.modelcontextprotocol.client.McpClient;
import io.modelcontextprotocol.client.McpSyncClient;
import io.modelcontextprotocol.client.transport.HttpClientStreamableHttpTransport;
import io.modelcontextprotocol.spec.McpSchema;

import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Predicate;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class ApplianceMcpGateway implements AutoCloseable {
    private static final Logger LOG = LoggerFactory.getLogger(ApplianceMcpGateway.class);
    private static final Gson JSON = new Gson();

    private final Path capture;
    private final Supplier<String> installationReference;
    private final Map<String, String> sidecars = new TreeMap<>();
    private final Map<String, McpSyncClient> clients = new HashMap<>();
    private volatile Predicate<String> authority = sidecar -> false;

    ApplianceMcpGateway(Path capture, Supplier<String> installationReference) {
        this.capture = capture;
        this.installationReference = installationReference;
        try {
            if (Files.exists(capture)) {
                sidecars.putAll(JSON.<Map<String, String>>fromJson(Files.readString(capture),
                        new TypeToken<Map<String, String>>() {}.getType()));
            }
        } catch (IOException | RuntimeException unreadable) {
            LOG.warn("Read Appliance MCP capture fails [file={}]", capture, unreadable);
        }
    }

    void configureAuthorization(Predicate<String> authority) {
        this.authority = authority;
    }

    /** Records the endpoint that a sidecar announced. */
    synchronized void announce(String sidecar, URI endpoint) throws IOException {
        if (endpoint.toString().equals(sidecars.get(sidecar))) {
            return;
        }
        sidecars.put(sidecar, endpoint.toString());
        McpSyncClient stale = clients.remove(sidecar);
        if (stale != null) {
            stale.closeGracefully();
        }
        ApplianceState.write(capture, JSON.toJson(sidecars).getBytes(StandardCharsets.UTF_8));
        LOG.info("Capture Appliance MCP sidecar [sidecar={}, endpoint={}]", sidecar, endpoint);
    }

    List<McpSchema.Tool> localChatTools() {
        return offers().values().stream().flatMap(List::stream).toList();
    }

    List<String> localChatCatalogNames() {
        return localChatTools().stream().map(McpSchema.Tool::name).toList();
    }

    McpSchema.CallToolResult callLocalChatTool(String turn, String name, Map<String, Object> arguments) {
        for (Map.Entry<String, List<McpSchema.Tool>> offer : offers().entrySet()) {
            if (offer.getValue().stream().anyMatch(tool -> tool.name().equals(name))) {
                LOG.debug("Call Appliance MCP tool [turn={}, sidecar={}, tool={}]", turn, offer.getKey(), name);
                return client(offer.getKey()).callTool(new McpSchema.CallToolRequest(name, arguments));
            }
        }
        throw new IllegalArgumentException("No authorized sidecar offers " + name);
    }

    /** The tools of each authorized sidecar; one that cannot be reached offers none. */
    private synchronized Map<String, List<McpSchema.Tool>> offers() {
        Map<String, List<McpSchema.Tool>> offers = new TreeMap<>();
        for (String sidecar : sidecars.keySet()) {
            if (!authority.test(sidecar)) {
                continue;
            }
            try {
                offers.put(sidecar, new ArrayList<>(client(sidecar).listTools().tools()));
            } catch (RuntimeException unreachable) {
                McpSyncClient broken = clients.remove(sidecar);
                if (broken != null) {
                    broken.close();
                }
                LOG.warn("List Appliance MCP tools fails [sidecar={}]", sidecar, unreachable);
            }
        }
        return offers;
    }

    private synchronized McpSyncClient client(String sidecar) {
        McpSyncClient client = clients.get(sidecar);
        if (client == null) {
            URI endpoint = URI.create(sidecars.get(sidecar));
            client = McpClient.sync(HttpClientStreamableHttpTransport
                            .builder(endpoint.getScheme() + "://" + endpoint.getRawAuthority())
                            .endpoint(endpoint.getRawPath()).build())
                    .requestTimeout(Duration.ofSeconds(20))
                    .clientInfo(new McpSchema.Implementation("nilo-appliance-" + installationReference.get(), "1.0.0"))
                    .build();
            client.initialize();
            clients.put(sidecar, client);
        }
        return client;
    }

    @Override
    public synchronized void close() {
        clients.values().forEach(McpSyncClient::closeGracefully);
        clients.clear();
    }
}
