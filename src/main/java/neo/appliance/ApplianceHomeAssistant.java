/*
 * Relays one Local Chat turn to the Cloud assistant over HTTP and returns its answer text. bind
 * captures a session and language in a lambda that calls answer. answer GETs the working
 * conversation to learn an optional session id, then POSTs the message as a multipart form to the
 * streaming endpoint and parses the server-sent events. It falls back to the saved transcript when
 * no text was streamed. The GETs and the stream POST go through authenticated for headers and
 * read, which enforces the shared nanoTime deadline, status, media type and size cap; a runtime
 * failure surfaces as Rejected("cloudFailed").
 */
package neo.appliance;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import io.netty.buffer.Unpooled;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpMethod;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Set;
import java.util.function.Consumer;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import reactor.core.publisher.Mono;
import reactor.netty.http.client.HttpClient;

/** Relays Local Chat turns to the Cloud components/neo-chat-box assistant. */
final class ApplianceHomeAssistant {
  private static final Logger LOG =
      LoggerFactory.getLogger(ApplianceMcpGateway.class.getName() + ".HomeAssistant");
  private static final String COMPONENT = "/components/neo-chat-box";
  private static final String STREAM_ID = "X-Nilo-Chat-Stream-Id";
  /**
   * Ids from the Cloud must be 1 to 128 letters, digits or hyphens before they are placed in
   * headers or URL paths.
   */
  private static final Pattern ID = Pattern.compile("[A-Za-z0-9-]{1,128}");
  /**
   * Any of these event names makes parse throw, even when the frame carries no data.
   */
  private static final Set<String> ERRORS =
      Set.of("error", "generation-error", "turn-error", "revoked");
  /**
   * 2 << 20 is 2,097,152 bytes (2 MiB), the most read will accumulate for one response body.
   */
  private static final int MAX_RESPONSE_BYTES = 2 << 20;

  private final HttpClient cloud;
  private final URI origin;

  ApplianceHomeAssistant(HttpClient cloud, URI origin) {
    this.cloud = cloud;
    this.origin = origin;
  }

  /** Binds a Cloud session and language to a Local Chat assistant. */
  ApplianceLocalChat.CloudAssistant bind(ApplianceCloudSessions.Session session, String language) {
    // The deadline is an absolute System.nanoTime value, because read subtracts the current
    // nanoTime from it.
    return (deadline, turn, message, activity) ->
        answer(session, language, deadline, turn, message, activity);
  }

  private HttpClient authenticated(ApplianceCloudSessions.Session session, String language) {
    return cloud.headers(
        headers -> {
          headers.set(HttpHeaderNames.COOKIE, session.upstreamCookies());
          headers.set(HttpHeaderNames.ORIGIN, origin.toString());
          // The tenant is the workspace with its first 15 characters ("/organizations/".length())
          // dropped, so "/organizations/acme" becomes "urn:nilo:tenant:acme".
          headers.set(
              "X-Nilo-Organization",
              "urn:nilo:tenant:" + session.workspace().substring("/organizations/".length()));
          if (language != null) {
            headers.set(HttpHeaderNames.ACCEPT_LANGUAGE, language);
          }
        });
  }

  private String answer(
      ApplianceCloudSessions.Session session,
      String language,
      long deadline,
      String turn,
      String message,
      Consumer<ApplianceLocalChat.CloudActivity> activity)
      throws IOException {
    long started = System.nanoTime();
    boolean submitted = false;
    LOG.debug(
        "Start Local Chat Cloud call [turn={}, provider=nilo-cloud, model=workspace-default,"
            + " prompt={}]",
        turn,
        message);
    try {
      JsonObject working =
          json(get(session, language, "/assistant/working-conversation", deadline));
      JsonElement configured = working.get("sessionId");
      // A JSON null sessionId means no working conversation, and both the session header and the
      // form attribute are then left out.
      String workingId = configured.isJsonNull() ? null : id(configured.getAsString());
      HttpClient.ResponseReceiver<?> request =
          authenticated(session, language)
              .headers(
                  headers -> {
                    headers.set(HttpHeaderNames.ACCEPT, "text/event-stream");
                    // The turn doubles as the stream id, so stop can later abort this same stream
                    // by it.
                    headers.set(STREAM_ID, turn);
                    if (workingId != null) {
                      headers.set("X-Nilo-Chat-Session-Id", workingId);
                    }
                  })
              .post()
              .uri(target(COMPONENT + "/stream"))
              .sendForm(
                  (ignored, form) -> {
                    form.multipart(true)
                        .attr("message", message)
                        .attr("streamId", turn)
                        .attr("allowUnassignedProject", "true");
                    if (workingId != null) {
                      form.attr("sessionId", workingId);
                    }
                  });
      // Set before read because the request is only sent once read subscribes; from here on a
      // failure may leave a stream running in the Cloud.
      submitted = true;
      // read blocks until the whole event stream has arrived, so parsing and tool relaying happen
      // only after the stream ends.
      Reply reply = parse(read(request, session, "text/event-stream", deadline), turn, activity);
      String answer = reply.text();
      if (answer.isBlank()) {
        // An empty streamed reply is recovered from the transcript by the saved timestamp.
        answer = readSavedAnswer(session, language, reply, deadline);
      }
      if (answer.isBlank()) {
        throw new IllegalArgumentException("Cloud assistant returned no text");
      }
      LOG.debug(
          "Complete Local Chat Cloud call [turn={}, provider=nilo-cloud,"
              + " model=workspace-default, outcome=SUCCESS, durationMs={}, response={}]",
          turn,
          Duration.ofNanos(System.nanoTime() - started).toMillis(),
          answer);
      return answer;
    } catch (RuntimeException failure) {
      // An abort is posted only when the turn was interrupted or ran past its deadline after
      // submission; other failures, such as a bad status, do not abort.
      if (submitted && (Thread.currentThread().isInterrupted() || System.nanoTime() >= deadline)) {
        stop(authenticated(session, language), turn);
      }
      LOG.debug(
          "Complete Local Chat Cloud call [turn={}, provider=nilo-cloud,"
              + " model=workspace-default, outcome=FAILED, durationMs={}]",
          turn,
          Duration.ofNanos(System.nanoTime() - started).toMillis(),
          failure);
      // The cause is only logged; callers see the fixed "cloudFailed" code.
      throw new ApplianceLocalChat.Rejected("cloudFailed");
    }
  }

  private String readSavedAnswer(
      ApplianceCloudSessions.Session session, String language, Reply reply, long deadline) {
    // id runs first, so a reply with no session event fails here as an invalid reference before
    // savedAt is checked.
    String path = COMPONENT + "/sessions/" + id(reply.session());
    if (reply.savedAt() != null) {
      JsonArray messages = json(get(session, language, path, deadline)).getAsJsonArray("messages");
      for (JsonElement entry : messages) {
        JsonObject message = entry.getAsJsonObject();
        // The first assistant message whose timestamp equals the reply-saved value is the answer.
        if ("assistant".equals(message.get("role").getAsString())
            && reply.savedAt() == message.get("timestamp").getAsLong()) {
          // A protected answer holds its content behind a separate answers endpoint, fetched with
          // the same deadline.
          JsonElement protectedId = message.get("protectedAnswerId");
          return protectedId == null || protectedId.isJsonNull()
              ? message.get("content").getAsString()
              : json(get(session, language, path + "/answers/" + id(protectedId.getAsString()), deadline))
                  .get("content")
                  .getAsString();
        }
      }
      throw new IllegalArgumentException("Cloud's saved answer was unavailable");
    }
    throw new IllegalArgumentException("Cloud reply did not report a saved answer");
  }

  /**
   * Fire-and-forget abort: subscribe returns at once, the POST body is {"streamId": turn}, and the
   * result or a failure after the 5-second timeout is only logged.
   */
  private void stop(HttpClient http, String turn) {
    JsonObject body = new JsonObject();
    body.addProperty("streamId", turn);
    http.headers(
            headers ->
                headers
                    .set(STREAM_ID, turn)
                    .set(HttpHeaderNames.CONTENT_TYPE, "application/json"))
        .post()
        .uri(target(COMPONENT + "/abort"))
        .send(Mono.fromSupplier(() -> Unpooled.copiedBuffer(
            body.toString(), StandardCharsets.UTF_8)))
        .response()
        .timeout(Duration.ofSeconds(5))
        .subscribe(
            received ->
                LOG.debug(
                    "Stop Local Chat Cloud call [turn={}, status={}]",
                    turn,
                    received.status().code()),
            failure ->
                LOG.debug("Stop Local Chat Cloud call fails [turn={}]", turn, failure));
  }

  private String get(
      ApplianceCloudSessions.Session session, String language, String path, long deadline) {
    return read(
        authenticated(session, language)
            .headers(headers -> headers.set(HttpHeaderNames.ACCEPT, "application/json"))
            .request(HttpMethod.GET)
            .uri(target(path)),
        session,
        "application/json",
        deadline);
  }

  private static String read(
      HttpClient.ResponseReceiver<?> request,
      ApplianceCloudSessions.Session session,
      String mediaType,
      long deadline) {
    // The deadline becomes a block timeout; if it has already passed or the thread is interrupted,
    // nothing is sent.
    long remaining = deadline - System.nanoTime();
    if (remaining <= 0 || Thread.currentThread().isInterrupted()) {
      throw new IllegalStateException("Cloud turn stopped");
    }
    return request
        .response(
            (received, content) -> {
              // Set-Cookie values reach the session before the status check, so affinity is
              // updated even from rejected responses.
              session.acceptReleaseAffinity(received.responseHeaders().getAll(HttpHeaderNames.SET_COOKIE));
              String type = received.responseHeaders().get(HttpHeaderNames.CONTENT_TYPE, "");
              // Parameters are ignored in the comparison, so "text/event-stream; charset=utf-8"
              // matches "text/event-stream"; a missing Content-Type becomes "" and fails.
              if (received.status().code() != 200
                  || !type.split(";", 2)[0].trim().equalsIgnoreCase(mediaType)) {
                return Mono.error(
                    new IllegalStateException(
                        "Unexpected Cloud response status " + received.status().code()));
              }
              return content
                  .asByteArray()
                  .reduceWith(
                      ByteArrayOutputStream::new,
                      (body, chunk) -> {
                        // Written as a subtraction so the sum cannot overflow; with 2,097,000
                        // bytes held, a 200-byte chunk gives 200 > 152 and throws.
                        if (chunk.length > MAX_RESPONSE_BYTES - body.size()) {
                          throw new IllegalStateException("Cloud reply exceeds limit");
                        }
                        body.writeBytes(chunk);
                        return body;
                      })
                  .map(body -> body.toString(StandardCharsets.UTF_8));
            })
        .single()
        .block(Duration.ofNanos(remaining));
  }

  /**
   * text is all message events joined; session and savedAt stay null when their events never
   * arrived.
   */
  record Reply(String text, String session, Long savedAt) {}

  /**
   * Frames are split on blank lines (LF or CRLF), the event defaults to "message", data lines are
   * joined with newlines and one leading space is stripped; "event: session\ndata: \"abc-1\""
   * yields session "abc-1".
   */
  static Reply parse(String stream, String turn, Consumer<ApplianceLocalChat.CloudActivity> activity) {
    StringBuilder reply = new StringBuilder();
    String session = null;
    Long savedAt = null;
    for (String frame : stream.split("\\r?\\n\\r?\\n")) {
      String event = "message";
      StringBuilder data = new StringBuilder();
      for (String line : frame.split("\\r?\\n")) {
        if (line.startsWith("event:")) {
          event = line.substring(6).trim();
        }
        if (line.startsWith("data:")) {
          if (!data.isEmpty()) {
            data.append('\n');
          }
          String value = line.substring(5);
          data.append(value.startsWith(" ") ? value.substring(1) : value);
        }
      }
      if (ERRORS.contains(event)) {
        throw new IllegalStateException("Cloud assistant reported " + event);
      }
      // Frames without data and unknown event names are skipped, since the switch has no default.
      if (!data.isEmpty()) {
        switch (event) {
          // Each message chunk is a JSON string literal, decoded before appending.
          case "message" ->
              reply.append(JsonParser.parseString(data.toString()).getAsString());
          case "session" ->
              session = id(JsonParser.parseString(data.toString()).getAsString());
          // reply-saved data is a bare number; anything else throws NumberFormatException.
          case "reply-saved" -> savedAt = Long.valueOf(data.toString());
          case "tool" -> {
            JsonObject tool = json(data.toString());
            LOG.debug("Relay Local Chat Cloud tool activity [turn={}, activity={}]", turn, tool);
            activity.accept(new ApplianceLocalChat.CloudActivity(tool));
          }
        }
      }
    }
    return new Reply(reply.toString(), session, savedAt);
  }

  private String target(String path) {
    // Paths starting with "/" replace any path on the origin rather than appending to it.
    return origin.resolve(path).toString();
  }

  private static JsonObject json(String text) {
    return JsonParser.parseString(text).getAsJsonObject();
  }

  private static String id(String value) {
    if (value != null && ID.matcher(value).matches()) {
      return value;
    }
    throw new IllegalArgumentException("Invalid Cloud conversation reference");
  }
}
