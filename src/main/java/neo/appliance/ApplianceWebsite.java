/*
 * The small public website: a reactor-netty HTTP server serving the site's pages (404 for unknown
 * paths), the Claude extension descriptor, and the gateway's authorized tools over MCP (JSON-RPC
 * over streamable HTTP at /mcp: initialize, tools/list, tools/call). The daemon starts and closes
 * it; the heartbeat reports its bound port.
 */
package neo.appliance;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import io.modelcontextprotocol.json.McpJsonDefaults;
import io.modelcontextprotocol.json.McpJsonMapper;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpMethod;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Map;
import java.util.UUID;

import org.reactivestreams.Publisher;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import reactor.core.publisher.Mono;
import reactor.core.scheduler.Schedulers;
import reactor.netty.DisposableServer;
import reactor.netty.http.server.HttpServer;
import reactor.netty.http.server.HttpServerRequest;
import reactor.netty.http.server.HttpServerResponse;

/**
 * The HttpServer is configured in the constructor but bound only by start. server is null before
 * start and after close, and start and close synchronize on this instance.
 */
final class ApplianceWebsite implements AutoCloseable {
    private static final Logger LOG = LoggerFactory.getLogger(ApplianceWebsite.class);
    private static final McpJsonMapper MCP_JSON = McpJsonDefaults.getMapper();
    /**
     * Limit on the MCP message, checked against the string's length in characters.
     */
    private static final int MAX_MCP_BYTES = 64 * 1024;

    private final HttpServer listener;
    private final ApplianceSiteContent site;
    private final ApplianceMcpGateway mcp;
    private final ApplianceClaudeExtension extension;
    private volatile DisposableServer server;

    ApplianceWebsite(String host, int port, ApplianceSiteContent site, ApplianceMcpGateway mcp,
                     ApplianceClaudeExtension extension) {
        this.site = site;
        this.mcp = mcp;
        this.extension = extension;
        listener = HttpServer.create().host(host).port(port).handle(this::handle);
    }

    synchronized void start() {
        if (server == null) {
            server = listener.bindNow();
            LOG.info("Start Appliance website [port={}]", server.port());
        }
    }

    /**
     * Returns -1 before start and after close; the local copy stops a concurrent close from
     * nulling server between the check and the call.
     */
    int port() {
        DisposableServer current = server;
        return current == null ? -1 : current.port();
    }

    private Publisher<Void> handle(HttpServerRequest request, HttpServerResponse response) {
        String path = request.fullPath();
        if (path.equals("/mcp")) {
            if (!HttpMethod.POST.equals(request.method())) {
                return response.status(405).header(HttpHeaderNames.ALLOW, "POST").send();
            }
            // The body, empty if none, must arrive within 10 seconds, and the blocking mcp method
            // runs on boundedElastic rather than the event loop. An empty answer means a
            // notification and gets 202 with no body. Any error on the way (timeout, parse or
            // tool) becomes 400.
            return request.receive().aggregate().asString(StandardCharsets.UTF_8).defaultIfEmpty("")
                    .timeout(Duration.ofSeconds(10))
                    .flatMap(body -> Mono.fromCallable(() -> mcp(body)).subscribeOn(Schedulers.boundedElastic()))
                    .flatMap(answer -> answer.isEmpty() ? response.status(202).send()
                            : response.header(HttpHeaderNames.CONTENT_TYPE, "application/json")
                            .sendString(Mono.just(answer)).then())
                    .onErrorResume(failure -> response.status(400).send());
        }
        // Apart from /mcp everything is read-only, so other methods get 405 with an Allow header.
        if (!HttpMethod.GET.equals(request.method()) && !HttpMethod.HEAD.equals(request.method())) {
            return response.status(405).header(HttpHeaderNames.ALLOW, "GET, HEAD").send();
        }
        if (path.equals(ApplianceClaudeExtension.PATH)) {
            String host = request.requestHeaders().get(HttpHeaderNames.HOST, "localhost");
            return response.header(HttpHeaderNames.CONTENT_TYPE, "application/json")
                    .header(HttpHeaderNames.CONTENT_DISPOSITION, "attachment; filename=\"nilo-appliance.json\"")
                    .sendByteArray(Mono.just(extension.descriptor("http://" + host + "/mcp")));
        }
        // Exact-path lookup in the policy's pages, with no index fallback, so "/" must itself be a
        // key.
        ApplianceServicePolicy.Page page = site.page(path);
        if (page == null) {
            return response.status(404).send();
        }
        // The page's own type becomes Content-Type, and nosniff stops browsers from treating the
        // body as another type.
        return response.header(HttpHeaderNames.CONTENT_TYPE, page.type())
                .header(HttpHeaderNames.ETAG, site.etag(page))
                .header("X-Content-Type-Options", "nosniff")
                .sendString(Mono.just(page.body()));
    }

    /** Answers one JSON-RPC message; a notification gets an empty answer. */
    private String mcp(String body) throws IOException {
        // Each of these throws, which handle turns into 400: an oversized body, JSON that is not
        // an object, a missing method, or a tools/call without params or name.
        if (body.length() > MAX_MCP_BYTES) {
            throw new IllegalArgumentException("MCP message too large");
        }
        JsonObject message = JsonParser.parseString(body).getAsJsonObject();
        JsonElement id = message.get("id");
        // A message without an id is a JSON-RPC notification and gets an empty answer.
        if (id == null) {
            return "";
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("jsonrpc", "2.0");
        answer.add("id", id);
        String method = message.get("method").getAsString();
        Object result = switch (method) {
            case "initialize" -> Map.of("protocolVersion", "2025-03-26",
                    "capabilities", Map.of("tools", Map.of()),
                    "serverInfo", Map.of("name", "nilo-appliance", "version", "1.0.0"));
            case "ping" -> Map.of();
            // Each tools/call below gets a fresh random call id.
            case "tools/list" -> Map.of("tools", mcp.localChatTools());
            case "tools/call" -> {
                JsonObject params = message.getAsJsonObject("params");
                JsonElement arguments = params.get("arguments");
                @SuppressWarnings("unchecked")
                Map<String, Object> values = arguments == null ? Map.of()
                        : MCP_JSON.readValue(arguments.toString(), Map.class);
                yield mcp.callLocalChatTool(UUID.randomUUID().toString(), params.get("name").getAsString(), values);
            }
            default -> null;
        };
        // Methods the switch does not name fall to default and get error -32601.
        if (result == null) {
            answer.add("error", JsonParser.parseString("{\"code\":-32601,\"message\":\"Method not found\"}"));
        } else {
            // The result is serialized with the MCP mapper and parsed again so Gson can embed it
            // in the answer.
            answer.add("result", JsonParser.parseString(MCP_JSON.writeValueAsString(result)));
        }
        return answer.toString();
    }

    @Override
    public synchronized void close() {
        // disposeNow blocks until the server is closed; resetting server to null lets a later
        // start bind again.
        if (server != null) {
            server.disposeNow();
            server = null;
        }
    }
}
