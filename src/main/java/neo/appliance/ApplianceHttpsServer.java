/*
 * Runs a TLS 1.3 HTTPS listener that checks every request path and then does one of three things:
 * it answers a POST-only JSON management endpoint, serves the viewer avatar and local chat routes
 * under /appliance, or forwards /cloud requests and WebSockets to the configured cloud origin.
 * handle is the single entry point. It rejects malformed or encoded paths, strips the prefix and
 * an optional workspace scope, finds the session from its cookie, and checks the scope, the Mini
 * header, Host and Origin before dispatching. Proxied requests carry the session's own cookies,
 * and cloud redirects are rewritten under /cloud or become a 502 or a session-expired 401. start
 * and close are synchronized around the volatile server field, which port and active read without
 * the lock.
 */
package neo.appliance;

import static io.netty.handler.codec.http.HttpMethod.DELETE;
import static io.netty.handler.codec.http.HttpMethod.GET;
import static io.netty.handler.codec.http.HttpMethod.HEAD;
import static io.netty.handler.codec.http.HttpMethod.PATCH;
import static io.netty.handler.codec.http.HttpMethod.POST;
import static io.netty.handler.codec.http.HttpMethod.PUT;

import com.google.gson.JsonParseException;

import io.netty.channel.ChannelOption;
import io.netty.channel.group.DefaultChannelGroup;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpMethod;
import io.netty.handler.codec.http.cookie.Cookie;
import io.netty.handler.codec.http.websocketx.WebSocketFrame;
import io.netty.handler.ssl.SslContext;
import io.netty.handler.ssl.SslContextBuilder;
import io.netty.handler.ssl.SslProvider;
import io.netty.resolver.DefaultAddressResolverGroup;
import io.netty.util.concurrent.ImmediateEventExecutor;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URI;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeoutException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.reactivestreams.Publisher;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import reactor.core.publisher.Mono;
import reactor.core.scheduler.Schedulers;
import reactor.netty.DisposableServer;
import reactor.netty.http.client.HttpClient;
import reactor.netty.http.client.WebsocketClientSpec;
import reactor.netty.http.server.HttpServer;
import reactor.netty.http.server.HttpServerRequest;
import reactor.netty.http.server.HttpServerResponse;
import reactor.netty.http.server.WebsocketServerSpec;

/**
 * The appliance HTTPS listener. It serves local routes under /appliance and proxies /cloud to the
 * cloud origin within the session's workspace, without exposing internal, admin or service-only paths.
 * The cloud cookie stays on the appliance and is never handed to the browser.
 */
final class ApplianceHttpsServer implements AutoCloseable {
  private static final String APPLIANCE_PREFIX = "/appliance";
  static final String MANAGEMENT_PATH = APPLIANCE_PREFIX + "/management";

  private static final String CLOUD_PREFIX = "/cloud";
  private static final Logger LOG = LoggerFactory.getLogger(ApplianceHttpsServer.class);
  /**
   * Caps concurrent management commands at 16; tryAcquire is used so an extra command fails at
   * once with 503 instead of waiting.
   */
  private final Semaphore managementCapacity = new Semaphore(16);
  private final ApplianceManagement management;
  private final ApplianceLocalChatHttp localChat;
  private final ApplianceAvatarCache avatars;

  /**
   * The workspace prefix of a request path. It must match the session's own workspace;
   * browser-chosen workspace IDs are only untrusted path data.
   */
  private static final Pattern WORKSPACE =
      Pattern.compile("^/organizations/[0-9a-f-]{36}(?=/|$)");

  /** Encoded separators, dots, percent signs and semicolons, backslashes and control characters. */
  private static final Pattern UNSAFE_PATH =
      Pattern.compile("(?i)%2f|%5c|%2e|%25|%3b|\\\\|;|[\\p{Cntrl}]");

  /**
   * Matched against both the scope-free path and the full decoded path, so "/admin" and
   * "/organizations/<id>/admin" both get 404; the trailing (?:/|$) leaves "/adminx" unmatched.
   */
  private static final Pattern SERVICE_ONLY = Pattern.compile(
      "^/(?:appliance|internal|admin|actuator|test|oauth|mcp|api-docs|swagger-ui|api/(?:appliance|runner)|ws/runner|organizations/switch|public/(?:signin|signup|auth|iam))(?:/|$)");

  /** Paths forwarded without the workspace header. */
  private static final Pattern NON_WORKSPACE =
      Pattern.compile("^/(?:public|p|\\.well-known|_assets|css|js|images|account|mini|organizations|telegram|meta|openai|api/(?:public|v1|accounting/v1))(?:/|$)");

  /** Request headers copied from the browser to the cloud request. */
  private static final List<String> REQUEST_HEADERS = List.of("Accept",
      "Accept-Language", "Content-Type", "Range", "If-None-Match", "If-Modified-Since",
      "If-Match", "If-Unmodified-Since", "If-Range", "X-Requested-With", "X-CSRF-Token",
      "X-Nilo-Project", "X-Nilo-Mailbox", "X-Nilo-Timezone");

  /** Header by which the Mini shell asks to act in the account workspace. */
  private static final String MINI_WORKSPACE = "X-Nilo-Mini-Workspace";

  /** Routes that admit the Mini header for reads. */
  private static final String MINI_ACCOUNT_PATH = "/mini/workspaces/account";
  /**
   * A WebSocket route, so it is admitted with the Mini header only through the GET branch of
   * admitsMiniHeader.
   */
  private static final String MINI_ACCOUNT_SOCKET = "/ws/app-data/workspaces/account";
  private static final Set<String> MINI_ACCOUNT_READS = Set.of("/api/session",
      "/profile/nilo-appearance", "/components/neo-calendar-alerts",
      "/components/neo-day-outlook", "/components/neo-message-mini");

  /** Response headers copied from the cloud response to the browser. */
  private static final List<String> RESPONSE_HEADERS = List.of("Content-Type",
      "Content-Disposition", "Content-Range", "Cache-Control", "ETag", "Last-Modified",
      "Accept-Ranges", "Content-Language", "Retry-After", "Vary", "X-Nilo-Release",
      "X-Nilo-Transient-State-Not-Started", "X-Frame-Options", "X-Content-Type-Options",
      "Referrer-Policy");

  /**
   * Obtained from management in the constructor; looked up by cookie token on each request and
   * cleared when the listener closes.
   */
  private final ApplianceCloudSessions sessions;
  /**
   * Shared by proxied requests and the home-assistant helper: compressed, without automatic retry,
   * using the default resolver and a 5 second connect timeout.
   */
  private final HttpClient cloud = HttpClient.create().compress(true).disableRetry(true)
      .resolver(DefaultAddressResolverGroup.INSTANCE).option(ChannelOption.CONNECT_TIMEOUT_MILLIS, 5_000);
  private final URI origin;
  private final HttpServer listener;
  /**
   * Every accepted channel joins this group through channelGroup in start, so close can shut
   * connections that outlive disposeNow.
   */
  private final DefaultChannelGroup connections =
      new DefaultChannelGroup(ImmediateEventExecutor.INSTANCE);

  /**
   * Written only inside synchronized start and close; volatile so port and active can read it
   * without the lock.
   */
  private volatile DisposableServer server;

  ApplianceHttpsServer(Path state, ApplianceManagement management, URI origin, int port)
      throws Exception {
    // Binds immediately, since enabled is true.
    this(state, management, origin, port, true);
  }

  ApplianceHttpsServer(Path state, ApplianceManagement management, URI origin, int port,
      boolean enabled) throws Exception {
    // Uses a local chat built with a null argument.
    this(state, management, origin, port, enabled, new ApplianceLocalChat(null));
  }

  ApplianceHttpsServer(Path state, ApplianceManagement management, URI origin, int port,
      boolean enabled, ApplianceLocalChat chat) throws Exception {
    this.management = management;
    // The home-assistant helper shares the cloud client and origin used for proxying.
    localChat = new ApplianceLocalChatHttp(chat, new ApplianceHomeAssistant(cloud, origin));
    avatars = new ApplianceAvatarCache(state.resolve("avatars"));
    this.sessions = management.cloudSessions();
    this.origin = origin;
    SslContext tls = SslContextBuilder.forServer(ApplianceTls.keyManager(state))
        .sslProvider(SslProvider.JDK).protocols("TLSv1.3").build();
    // Listens on every IPv4 interface; every request, management included, goes through handle.
    listener = HttpServer.create().host("0.0.0.0").port(port)
        .secure(ssl -> ssl.sslContext(tls)).handle(this::handle);
    // With enabled false the listener is configured but unbound until start is called.
    if (enabled) {
      start();
    }
  }

  /**
   * Does nothing while a server is active; after close has set server to null, it can bind again
   * because listener is kept. bindNow blocks until the port is bound.
   */
  synchronized void start() {
    if (!active()) {
      server = listener.channelGroup(connections).bindNow();
      LOG.info("Start Appliance HTTPS listener [port={}]", server.port());
    }
  }

  private Publisher<Void> handle(HttpServerRequest request, HttpServerResponse response) {
    URI uri;
    try {
      // URI.create throws on characters such as a raw space, which becomes 400.
      uri = URI.create(request.uri());
    } catch (IllegalArgumentException invalid) {
      return response.status(400).send();
    }
    String rawPath = uri.getRawPath();
    // Accepts only an origin-form path. UNSAFE_PATH is applied to the raw and the decoded path,
    // and the normalize comparison rejects dot segments, e.g. "/cloud/a/../b" normalizes to
    // "/cloud/b" and differs.
    if (uri.isAbsolute() || uri.getRawAuthority() != null || rawPath == null
        || !rawPath.startsWith("/") || uri.getRawFragment() != null || rawPath.startsWith("//")
        || UNSAFE_PATH.matcher(rawPath).find() || UNSAFE_PATH.matcher(uri.getPath()).find()
        || !rawPath.equals(uri.normalize().getRawPath())
        || List.of(uri.getPath().split("/")).stream()
            .anyMatch(segment -> segment.equals(".") || segment.equals(".."))) {
      return response.status(400).send();
    }
    // Compared against the whole request URI, so "/appliance/management?x" does not match here and
    // later gets 404 as an appliance route with a query.
    if (request.uri().equals(MANAGEMENT_PATH)) {
      return manage(request, response);
    }
    // Prefix checks end at "/" or the end of the path, so "/appliancex" and "/cloudy" fall to 404.
    boolean applianceRoute = rawPath.equals(APPLIANCE_PREFIX) || rawPath.startsWith(APPLIANCE_PREFIX + "/");
    if (!applianceRoute && !rawPath.equals(CLOUD_PREFIX) && !rawPath.startsWith(CLOUD_PREFIX + "/")) {
      return response.status(404).send();
    }
    String suffix = rawPath.substring((applianceRoute ? APPLIANCE_PREFIX : CLOUD_PREFIX).length());
    // A leading "//" in the rebuilt URI would parse as an authority, so it is refused.
    if (suffix.startsWith("//")) {
      return response.status(400).send();
    }
    // Rebuilds a relative URI from the suffix and the raw query, e.g. "/cloud/inbox?x=1" becomes
    // "/inbox?x=1" and "/cloud" becomes "/".
    uri = URI.create((suffix.isEmpty() ? "/" : suffix)
        + (uri.getRawQuery() == null ? "" : "?" + uri.getRawQuery()));
    String decodedPath = uri.getPath();

    Matcher workspace = WORKSPACE.matcher(decodedPath);
    // An empty scope means the path has no workspace prefix; the lookahead leaves the following
    // "/" in the remainder.
    String scope = workspace.find() ? workspace.group() : "";
    String path = scope.isEmpty() ? decodedPath : decodedPath.substring(scope.length());
    // "/organizations/<id>" alone leaves nothing, so the remainder is treated as "/".
    if (path.isEmpty()) {
      path = "/";
    }
    boolean viewerAvatar = path.equals(ApplianceAvatarCache.PATH);
    // Appliance routes admit only the avatar path or a local chat path, and never a query string.
    if (applianceRoute && (!viewerAvatar && !ApplianceLocalChatHttp.matches(path)
        || uri.getRawQuery() != null)) {
      return response.status(404).send();
    }
    if (SERVICE_ONLY.matcher(path).find() || SERVICE_ONLY.matcher(decodedPath).find()) {
      return response.status(404).send();
    }
    // A WebSocket upgrade must be a GET, and any other method outside MUTATIONS, e.g. OPTIONS,
    // gets 405.
    boolean read = request.method().equals(GET) || request.method().equals(HEAD);
    boolean socket = "websocket".equalsIgnoreCase(
        request.requestHeaders().get(HttpHeaderNames.UPGRADE));
    if ((socket && !request.method().equals(GET))
        || (!read && !MUTATIONS.contains(request.method()))) {
      return response.status(405).send();
    }
    Set<Cookie> cookies = request.cookies().get(ApplianceCloudSessions.COOKIE);
    // A missing or repeated session cookie yields a null token, which is passed to the session
    // lookup.
    String token = cookies != null && cookies.size() == 1
        ? cookies.iterator().next().value() : null;
    ApplianceCloudSessions.Session session = sessions.find(token);
    if (session == null) {
      return sessionExpired(response);
    }
    // A scoped path must name exactly the session's workspace; the browser cannot switch
    // workspaces through the URL.
    if (!scope.isEmpty() && !scope.equals(session.workspace())) {
      return response.status(403).send();
    }
    List<String> miniHeaders = request.requestHeaders().getAll(MINI_WORKSPACE);
    /* The Mini header is admitted only once, with the value "account", on unscoped listed routes. */
    boolean miniHeader = miniHeaders.size() == 1 && "account".equals(miniHeaders.getFirst())
        && scope.isEmpty() && admitsMiniHeader(request.method(), path);
    // A Mini header that is present but not admitted causes a 403 rather than being silently
    // dropped.
    if (!miniHeaders.isEmpty() && !miniHeader) {
      return response.status(403).send();
    }

    /*
     * The Host must carry an explicit port. WebSockets and writes additionally need an Origin equal
     * to https://Host, which keeps cross-site pages from driving the proxy.
     */
    String host = request.requestHeaders().get(HttpHeaderNames.HOST);
    // "host.local:8443" passes; a Host without a port, or a bracketed IPv6 literal, gets 400.
    if (host == null || !host.matches("[a-zA-Z0-9.-]+:[0-9]{1,5}")) {
      return response.status(400).send();
    }
    boolean sameOrigin = ("https://" + host).equals(request.requestHeaders().get(HttpHeaderNames.ORIGIN));
    if (socket || !read) {
      if (!sameOrigin) {
        return response.status(403).send();
      }
    }
    if (applianceRoute) {
      if (socket) {
        // Local appliance routes do not serve WebSockets.
        return response.status(405).send();
      }
      if (viewerAvatar) {
        return avatars.serve(session.user(), request.method(), response);
      }
      return localChat.handle(path, session, request, response);
    }

    /* Logging off ends the appliance session without contacting the cloud. */
    if (decodedPath.equals("/logoff") && request.method().equals(GET)) {
      sessions.close(token);
      // no-store keeps the logoff 401 out of caches.
      return response.status(401).header("Cache-Control", "no-store").send();
    }

    /* Requests outside the workspace-free routes carry the session's workspace header. */
    boolean workspaceRequest = !miniHeader && !MINI_ACCOUNT_SOCKET.equals(decodedPath)
        && !NON_WORKSPACE.matcher(path).find()
        && !List.of("/manifest.json", "/service-worker.js", "/offline.html", "/favicon.ico",
            "/llms.txt", "/llms-full.txt").contains(path);
    // uri is a relative path starting with "/", so it replaces the origin's path and keeps its
    // scheme, host and port.
    URI target = origin.resolve(uri);
    HttpClient upstream = cloud.headers(headers -> {
      // Cookie is replaced by the session's upstream cookies; browser cookies are never forwarded.
      headers.set(HttpHeaderNames.COOKIE, session.upstreamCookies());
      if (workspaceRequest) {
        // The tenant value is the session workspace with its "/organizations/" prefix removed.
        headers.set("X-Nilo-Organization", "urn:nilo:tenant:"
            + session.workspace().substring("/organizations/".length()));
      }
      if (miniHeader) {
        headers.set(MINI_WORKSPACE, "account");
      }
      // Only the allowlisted headers are copied; Origin is not in the list and is set below only
      // for same-origin requests.
      REQUEST_HEADERS.forEach(name -> {
        String value = request.requestHeaders().get(name);
        if (value != null) {
          headers.set(name, value);
        }
      });
      if (sameOrigin) {
        /* Same-origin requests present the cloud origin upstream. */
        headers.set(HttpHeaderNames.ORIGIN, origin.toString());
      }
    });
    if (socket) {
      // Maps the origin scheme to its WebSocket form; getRawSchemeSpecificPart keeps
      // "//host:port/path?query".
      String scheme = target.getScheme().equals("https") ? "wss" : "ws";
      WebsocketClientSpec.Builder toCloud = WebsocketClientSpec.builder();
      WebsocketServerSpec.Builder toClient = WebsocketServerSpec.builder();
      /* Only the XMPP socket negotiates a subprotocol, and only when the browser offers it. */
      if (path.equals("/ws/xmpp") && request.requestHeaders().containsValue(
          HttpHeaderNames.SEC_WEBSOCKET_PROTOCOL, "xmpp", false)) {
        toCloud.protocols("xmpp");
        toClient.protocols("xmpp");
      }
      // Bridges frames both ways; firstWithSignal ends the bridge when either direction completes
      // or fails and cancels the other. Frames are retained because they are written to the other
      // connection, which releases them.
      return response.sendWebsocket(
          (downstreamIn, downstreamOut) -> upstream.websocket(toCloud.build())
              .uri(scheme + ":" + target.getRawSchemeSpecificPart())
              .handle((cloudIn, cloudOut) -> Mono.firstWithSignal(
                  cloudOut.sendObject(
                      downstreamIn.receiveFrames().map(WebSocketFrame::retain)).then(),
                  downstreamOut.sendObject(
                      cloudIn.receiveFrames().map(WebSocketFrame::retain)).then())),
          toClient.build());
    }
    // The browser body is retained and streamed upstream as it arrives.
    return upstream.request(request.method()).uri(target.toString())
        .send(request.receive().retain())
        .response((received, content) -> {
          // Set-Cookie goes only to the session; it is not in RESPONSE_HEADERS, so the browser
          // never sees it.
          session.acceptReleaseAffinity(received.responseHeaders().getAll(HttpHeaderNames.SET_COOKIE));
          String location = received.responseHeaders().get(HttpHeaderNames.LOCATION);
          if (location != null) {
            // A redirect away from the cloud origin cannot be followed locally and becomes 502.
            String local = localRedirect(target, location);
            if (local == null) {
              return response.status(502).send();
            }
            // A redirect to sign-in means the cloud session ended, so the appliance session is
            // closed and the browser gets the expired 401.
            if (local.equals("/public/signin") || local.startsWith("/public/signin?")) {
              sessions.close(token);
              return sessionExpired(response);
            }
            /* Redirects stay under the /cloud prefix of this listener. */
            response.header(HttpHeaderNames.LOCATION, CLOUD_PREFIX + local);
          }
          // The status is copied as is, e.g. 304 or 206 for conditional and range requests.
          response.status(received.status());
          RESPONSE_HEADERS.forEach(name -> {
            String value = received.responseHeaders().get(name);
            if (value != null) {
              response.header(name, value);
            }
          });
          // Content-Security-Policy may repeat, so every value is added rather than only the
          // first.
          received.responseHeaders().getAll("Content-Security-Policy").forEach(
              policy -> response.addHeader("Content-Security-Policy", policy));
          /* Event streams are flushed chunk by chunk. */
          String type = received.responseHeaders().get(HttpHeaderNames.CONTENT_TYPE);
          boolean stream = type != null && type.startsWith("text/event-stream");
          // Retained for the same reason as the request body: it is written to another connection.
          var body = content.retain();
          // Only a successful GET of the avatar is passed through the cache capture.
          if (viewerAvatar && request.method().equals(GET)
              && received.status().code() == 200) {
            return response.send(avatars.capture(session.user(), type, body));
          }
          // The flush predicate is true for event streams, so each chunk is flushed as it arrives.
          return response.send(body, ignored -> stream);
        }).then().onErrorResume(failure -> response.hasSentHeaders()
            /* After Cloud emits headers/body, HTTP has no safe place for a replacement status. */
            ? Mono.error(failure)
            : response.status(502).header("Cache-Control", "no-store").send());
  }

  private Publisher<Void> manage(HttpServerRequest request, HttpServerResponse response) {
    // Set before any check, so every reply, errors included, carries these headers.
    response.header("Cache-Control", "no-store").header("X-Content-Type-Options", "nosniff");
    if (!HttpMethod.POST.equals(request.method())) {
      return response.status(405).header("Allow", "POST").send();
    }
    /* Browser requests carry Origin or Fetch metadata; management accepts neither. */
    if (request.requestHeaders().contains(HttpHeaderNames.ORIGIN)
        || request.requestHeaders().contains("Sec-Fetch-Site")) {
      return response.status(403).send();
    }
    String type = request.requestHeaders().get(HttpHeaderNames.CONTENT_TYPE);
    // Parameters after ";" are ignored, so "application/json; charset=utf-8" is accepted.
    if (type == null || !type.split(";", 2)[0].strip()
        .equalsIgnoreCase("application/json")) {
      return response.status(415).send();
    }
    return request.receive().reduce(new ByteArrayOutputStream(), (body, chunk) -> {
      // Rejects a body once it would exceed 8192 bytes, e.g. 8000 buffered plus a 300-byte chunk
      // gives 413.
      if (body.size() + chunk.readableBytes() > 8192) {
        throw new BodyTooLarge();
      }
      byte[] bytes = new byte[chunk.readableBytes()];
      chunk.readBytes(bytes);
      body.writeBytes(bytes);
      return body;
    }).timeout(Duration.ofSeconds(10))
        .flatMap(body -> Mono.fromCallable(() -> {
          /* A bounded number of management commands run at once, off the event loop. */
          if (!managementCapacity.tryAcquire()) {
            // Mapped to 503 below.
            throw new ManagementBusy();
          }
          try {
            // Parse failures surface as the exception types mapped to 400 below.
            ManagementProtocol.Request command = ManagementProtocol.read(body.toByteArray());
            return ManagementProtocol.write(management.dispatch(command));
          } finally {
            // Released in finally so a failing command cannot leak a permit.
            managementCapacity.release();
          }
        }).subscribeOn(Schedulers.boundedElastic()))
        .timeout(Duration.ofSeconds(10)).flatMap(body -> response
            .header(HttpHeaderNames.CONTENT_TYPE, "application/json")
            .header(HttpHeaderNames.CONTENT_LENGTH, Integer.toString(body.length))
            .sendByteArray(Mono.just(body)).then())
        .onErrorResume(BodyTooLarge.class, failure -> response.status(413).send().then())
        .onErrorResume(ManagementBusy.class, failure -> response.status(503).send().then())
        .onErrorResume(TimeoutException.class, failure -> response.status(504).send().then())
        .onErrorResume(failure -> {
          /* Decode problems are peer input; any other failure is a local fault. */
          if (failure instanceof JsonParseException || failure instanceof IllegalArgumentException
              || failure instanceof IOException) {
            // Logged at debug level without the failure itself.
            LOG.debug("Reject Appliance management request [reason=invalid-message]");
            return response.status(400).send().then();
          }
          // Any other failure, including one raised by dispatch, is logged with its cause and
          // answered with 500.
          LOG.error("Handle Appliance management request fails [outcome=unavailable]", failure);
          return response.status(500).send().then();
        });
  }

  /**
   * Marker exceptions that exist only to be mapped to 413 and 503 by the error handlers in manage.
   */
  private static final class BodyTooLarge extends RuntimeException {}
  private static final class ManagementBusy extends RuntimeException {}

  /**
   * Write methods that the proxy accepts; any other non-read method gets 405.
   */
  private static final Set<HttpMethod> MUTATIONS = Set.of(POST, PUT, PATCH, DELETE);

  /**
   * The Mini header admits one write, marking calendar alerts as received, and reads of the listed
   * account routes. The route must match the method.
   */
  private static boolean admitsMiniHeader(HttpMethod method, String path) {
    // A write passes only as a POST to the calendar-alerts received path; e.g. a POST to
    // "/components/neo-calendar-alerts" is refused.
    if (!GET.equals(method) && !HEAD.equals(method)) {
      return POST.equals(method) && "/components/neo-calendar-alerts/received".equals(path);
    }
    // Reads pass for the account page, the account socket and the listed component reads.
    return MINI_ACCOUNT_PATH.equals(path) || MINI_ACCOUNT_SOCKET.equals(path)
        || MINI_ACCOUNT_READS.contains(path);
  }

  /**
   * The expired marker header tells the client the 401 came from the appliance session, not from
   * the cloud.
   */
  private static Mono<Void> sessionExpired(HttpServerResponse response) {
    return response.status(401).header("Cache-Control", "no-store")
        .header("X-Nilo-Appliance-Session", "expired").send().then();
  }

  /**
   * Permit only redirects into the cloud origin's scheme, host and port, and return their path, query
   * and fragment. Any other target yields null.
   */
  private String localRedirect(URI target, String location) {
    try {
      // Relative locations resolve against the upstream target, e.g. "../x" becomes an absolute
      // URI on the cloud host.
      URI redirect = target.resolve(location);
      if (!origin.getScheme().equalsIgnoreCase(redirect.getScheme())
          || !origin.getHost().equalsIgnoreCase(redirect.getHost())
          || redirect.getRawUserInfo() != null
          || effectivePort(origin) != effectivePort(redirect)
          || redirect.getRawPath() == null || !redirect.getRawPath().startsWith("/")
          || redirect.getRawPath().startsWith("//")
          || UNSAFE_PATH.matcher(redirect.getRawPath()).find()) {
        return null;
      }
      return redirect.getRawPath()
          + (redirect.getRawQuery() == null ? "" : "?" + redirect.getRawQuery())
          + (redirect.getRawFragment() == null ? "" : "#" + redirect.getRawFragment());
    } catch (IllegalArgumentException invalid) {
      // A malformed location is treated like a foreign one.
      return null;
    }
  }

  private static int effectivePort(URI uri) {
    if (uri.getPort() != -1) {
      return uri.getPort();
    }
    // An absent port means 443 for https and 80 for any other scheme.
    return "https".equalsIgnoreCase(uri.getScheme()) ? 443 : 80;
  }

  int port() {
    DisposableServer current = server;
    // -1 when nothing is bound or the server has been disposed.
    return current == null || current.isDisposed() ? -1 : current.port();
  }

  boolean active() {
    DisposableServer current = server;
    return current != null && !current.isDisposed();
  }

  /**
   * Clears every session even when no server is bound. It then disposes the server, nulls the
   * field so start can bind again, and waits for the group's remaining connections to close.
   */
  @Override
  public synchronized void close() {
    /* Closing the listener ends all appliance sessions. */
    sessions.clear();
    if (server == null) {
      return;
    }
    server.disposeNow();
    server = null;
    connections.close().awaitUninterruptibly();
  }
}
