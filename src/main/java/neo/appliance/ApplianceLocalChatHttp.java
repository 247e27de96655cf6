/*
 * Serves two POST endpoints under the chat component. The stream path takes a multipart form,
 * validates it into a Prompt, runs ApplianceLocalChat.reply and writes each event as a
 * server-sent-event frame. The abort path takes a JSON body naming one stream and stops the
 * matching turn. handle() checks the method, the session user and the media type, reads the body
 * under a size cap and a 10-second timeout, and then dispatches by path. User-facing text comes
 * from the "localchat.messages" bundle chosen by Accept-Language, and Rejected codes double as its
 * keys.
 */
package neo.appliance;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import io.netty.buffer.Unpooled;
import io.netty.handler.codec.http.DefaultFullHttpRequest;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpMethod;
import io.netty.handler.codec.http.HttpVersion;
import io.netty.handler.codec.http.multipart.Attribute;
import io.netty.handler.codec.http.multipart.DefaultHttpDataFactory;
import io.netty.handler.codec.http.multipart.HttpPostRequestDecoder;
import io.netty.handler.codec.http.multipart.InterfaceHttpData;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.concurrent.TimeoutException;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;
import reactor.netty.http.server.HttpServerRequest;
import reactor.netty.http.server.HttpServerResponse;

/**
 * Appliance-owned HTTP endpoint for the Local Chat component.
 * <p>
 * The browser uploads only the request fields required by the component. The endpoint
 * streams SSE answer chunks and tool receipts until the appliance-owned turn completes or
 * fails; the component never talks to the model backend itself.
 */
final class ApplianceLocalChatHttp {

    private static final String COMPONENT = "/components/neo-chat-box";
    private static final String STREAM = COMPONENT + "/stream";
    private static final String ABORT = COMPONENT + "/abort";
    /**
     * An abort must send this header exactly once, carrying the same stream id as its body.
     */
    private static final String STREAM_HEADER = "X-Nilo-Chat-Stream-Id";
    /**
     * The form must contain exactly these three fields, each once.
     */
    private static final Set<String> FORM_FIELDS =
            Set.of("message", "streamId", "temporaryHistory");
    /**
     * Stream ids are 1 to 100 ASCII letters, digits or hyphens.
     */
    private static final Pattern STREAM_ID = Pattern.compile("[A-Za-z0-9-]{1,100}");
    /**
     * Caps the stream form at 1 MiB; abort bodies are capped at 8192 bytes in handle().
     */
    private static final int MAX_FORM_BYTES = 1024 * 1024;

    private static final Gson JSON = new Gson();

    private final ApplianceLocalChat chat;
    private final ApplianceHomeAssistant home;

    /**
     * @param chat Local Chat turn runner
     * @param home Home Assistant binding for the Cloud assistant of a browser turn
     */
    ApplianceLocalChatHttp(ApplianceLocalChat chat, ApplianceHomeAssistant home) {
        this.chat = chat;
        this.home = home;
    }

    /**
     * Recognizes the only two component-scoped paths owned by this endpoint.
     */
    static boolean matches(String path) {
        return STREAM.equals(path) || ABORT.equals(path);
    }

    /**
     * Checks the method, session user and content type before reading the body.
     */
    Mono<Void> handle(String path, ApplianceCloudSessions.Session session, HttpServerRequest request,
                      HttpServerResponse response) {
        // Set first, so every response, including error statuses, carries no-store.
        response.header(HttpHeaderNames.CACHE_CONTROL, "no-store");
        if (!HttpMethod.POST.equals(request.method()))
            return response.status(405).header(HttpHeaderNames.ALLOW, "POST").send().then();
        // Rejected before the body is read, so a session without a user costs no upload.
        if (session.user().isBlank()) return response.status(403).send().then();
        ApplianceLocalChat.Owner owner =
                new ApplianceLocalChat.Owner(session.workspace(), session.user());

        boolean stream = STREAM.equals(path);
        String contentType = request.requestHeaders().get(HttpHeaderNames.CONTENT_TYPE, "");
        // Only the media type is compared; the full header, with its multipart boundary, is kept
        // for the decoder.
        String mediaType = contentType.split(";", 2)[0].trim();
        if (!(stream ? "multipart/form-data" : "application/json").equalsIgnoreCase(mediaType))
            return response.status(415).send().then();

        // Only body-reading failures map to 413 and 408 here; errors from the chat stream are
        // turned into SSE error frames inside reply().
        return readBody(request, stream ? MAX_FORM_BYTES : 8192)
                .flatMap(bytes -> stream
                        ? reply(owner, session, contentType, bytes, request, response)
                        : abort(owner, bytes, request, response))
                .onErrorResume(TooLarge.class, failure -> response.status(413).send().then())
                .onErrorResume(TimeoutException.class,
                        failure -> response.status(408).send().then());
    }

    private Mono<Void> reply(ApplianceLocalChat.Owner owner,
                             ApplianceCloudSessions.Session session,
                             String contentType, byte[] bytes,
                             HttpServerRequest request, HttpServerResponse response) {
        ApplianceLocalChat.Prompt prompt;
        try {
            prompt = prompt(contentType, bytes);
        } catch (IOException | RuntimeException invalid) {
            // Any invalid form ends the request with 400 before a turn starts.
            return response.status(400).send().then();
        }

        ResourceBundle messages = strings(request);
        // The Cloud assistant is bound per request to this session and the raw Accept-Language
        // value.
        Flux<String> events = chat.reply(owner, prompt,
                        home.bind(session, request.requestHeaders()
                                .get(HttpHeaderNames.ACCEPT_LANGUAGE)))
                .map(reply -> frame(reply, messages))
                .onErrorResume(failure -> {
                    String code = failure instanceof ApplianceLocalChat.Rejected
                            ? failure.getMessage() : "failed";
                    return Mono.just("event: error\ndata: " +
                            JSON.toJson(messages.getString(code)) + "\n\n");
                });
        // The flush predicate returns true, so each frame is flushed as soon as it is written.
        return response.header(HttpHeaderNames.CONTENT_TYPE, "text/event-stream; charset=UTF-8")
                .send(events.map(frame -> Unpooled.copiedBuffer(frame, StandardCharsets.UTF_8)),
                        ignored -> true)
                .then();
    }

    private static String catalogReply(List<String> names, ResourceBundle messages) {
        if (names.isEmpty()) return messages.getString("toolsEmpty");
        String entries = names.stream().map(name -> "- `" +
                        name.replace("`", "\\u0060").replaceAll("\\p{Cntrl}", " ") + "`")
                .collect(Collectors.joining("\n"));
        return messages.getString("toolsHeading") + "\n\n" + entries;
    }

    /**
     * Text is JSON-encoded so embedded newlines stay on one data line; answers use the default
     * event type and progress uses "tool".
     */
    private static String frame(ApplianceLocalChat.Event event, ResourceBundle messages) {
        return switch (event) {
            case ApplianceLocalChat.Reply reply ->
                    "data: " + JSON.toJson(reply.text()) + "\n\n";
            case ApplianceLocalChat.ToolCatalog catalog ->
                    "data: " + JSON.toJson(catalogReply(catalog.names(), messages)) + "\n\n";
            // A CloudQuestion is resolved by the Turn before emission, so reaching here makes map
            // throw, and the stream ends with a "failed" error frame.
            case ApplianceLocalChat.CloudQuestion question ->
                    throw new IllegalStateException("Unresolved Cloud delegation");
            case ApplianceLocalChat.ToolReceipt receipt ->
                    "event: tool\ndata: " + JSON.toJson(receipt) + "\n\n";
            case ApplianceLocalChat.CloudActivity activity ->
                    "event: tool\ndata: " + JSON.toJson(activity.data()) + "\n\n";
        };
    }

    /**
     * Answers 202 with {"aborted": true|false}, where false means no running turn matched this
     * owner and stream id.
     */
    private Mono<Void> abort(ApplianceLocalChat.Owner owner, byte[] bytes,
                             HttpServerRequest request, HttpServerResponse response) {
        String stream;
        try {
            JsonObject object = JsonParser.parseString(
                            new String(bytes, StandardCharsets.UTF_8)).getAsJsonObject();
            // Throws when the member is missing, not a string, blank or over 100 characters, which
            // the catch below turns into 400.
            stream = text(object.get("streamId"), 100);
            // The body must contain streamId only, and the header list must equal exactly that one
            // value.
            if (object.size() != 1 || !STREAM_ID.matcher(stream).matches() ||
                    !request.requestHeaders().getAll(STREAM_HEADER).equals(List.of(stream)))
                return response.status(400).send().then();
        } catch (RuntimeException invalid) {
            return response.status(400).send().then();
        }

        String receipt = JSON.toJson(Map.of("aborted", chat.stop(owner, stream)));
        return response.status(202).header(HttpHeaderNames.CONTENT_TYPE, "application/json")
                .sendString(Mono.just(receipt), StandardCharsets.UTF_8)
                .then();
    }

    private static ApplianceLocalChat.Prompt prompt(String contentType, byte[] bytes)
            throws IOException {
        // Wraps the buffered bytes in a synthetic full request so Netty's multipart decoder can
        // parse them with the original boundary.
        DefaultFullHttpRequest message = new DefaultFullHttpRequest(HttpVersion.HTTP_1_1,
                HttpMethod.POST, STREAM, Unpooled.wrappedBuffer(bytes));
        message.headers().set(HttpHeaderNames.CONTENT_TYPE, contentType);
        try {
            HttpPostRequestDecoder decoder = new HttpPostRequestDecoder(
                    new DefaultHttpDataFactory(false, StandardCharsets.UTF_8), message,
                    StandardCharsets.UTF_8, FORM_FIELDS.size(), MAX_FORM_BYTES);
            try {
                Map<String, String> fields = new HashMap<>();
                for (InterfaceHttpData item : decoder.getBodyHttpDatas()) {
                    // Accepts only plain attributes with known names, rejecting file uploads,
                    // unknown fields and repeated fields.
                    if (!(item instanceof Attribute value) ||
                            !FORM_FIELDS.contains(value.getName()) ||
                            fields.putIfAbsent(value.getName(), value.getValue()) != null)
                        throw new IllegalArgumentException();
                }
                String stream = fields.get("streamId");
                String text = fields.get("message");
                // All three fields must be present; the message must be non-blank and at most 8000
                // UTF-16 characters.
                if (!fields.keySet().equals(FORM_FIELDS) || !STREAM_ID.matcher(stream).matches() ||
                        text.isBlank() || text.length() > 8000)
                    throw new IllegalArgumentException();
                JsonArray history = JsonParser.parseString(fields.get("temporaryHistory"))
                        .getAsJsonArray();
                // Caps history at eight exchanges; each must be an object with exactly two
                // members, and text() requires those to be "user" (at most 8000) and "assistant"
                // (at most 16000), both non-blank.
                if (history.size() > 8) throw new IllegalArgumentException();
                ArrayList<ApplianceLocalChat.Exchange> exchanges = new ArrayList<>();
                for (JsonElement entry : history) {
                    JsonObject exchange = entry.getAsJsonObject();
                    if (exchange.size() != 2) throw new IllegalArgumentException();
                    exchanges.add(new ApplianceLocalChat.Exchange(text(exchange.get("user"), 8000),
                            text(exchange.get("assistant"), 16000)));
                }
                return new ApplianceLocalChat.Prompt(stream, text, List.copyOf(exchanges));
            } finally {
                // The decoder is destroyed and then the wrapped message is released, on success
                // and on every validation failure.
                decoder.destroy();
            }
        } finally {
            message.release();
        }
    }

    /**
     * Length counts UTF-16 characters, not bytes.
     */
    private static String text(JsonElement value, int maximum) {
        if (value == null || !value.isJsonPrimitive() ||
                !value.getAsJsonPrimitive().isString())
            throw new IllegalArgumentException();
        String text = value.getAsString();
        if (text.isBlank() || text.length() > maximum) throw new IllegalArgumentException();
        return text;
    }

    private static Mono<byte[]> readBody(HttpServerRequest request, int maximum) {
        return request.receive()
                .reduce(new ByteArrayOutputStream(), (body, chunk) -> {
                    // Rejects before copying once the total would pass the cap: with an 8192 cap,
                    // 8000 bytes read and a 300-byte chunk, this throws TooLarge.
                    if (chunk.readableBytes() > maximum - body.size()) throw new TooLarge();
                    byte[] bytes = new byte[chunk.readableBytes()];
                    chunk.readBytes(bytes);
                    body.writeBytes(bytes);
                    return body;
                })
                .map(ByteArrayOutputStream::toByteArray)
                .timeout(Duration.ofSeconds(10));
    }

    private static ResourceBundle strings(HttpServerRequest request) {
        String accepted = request.requestHeaders().get(HttpHeaderNames.ACCEPT_LANGUAGE, "");
        // Uses only the first primary language subtag: "de-DE,en;q=0.8" gives "de" and German,
        // while an empty or unknown header falls back to English.
        String language = accepted.split("[,;-]", 2)[0].strip().toLowerCase(Locale.ROOT);
        Locale locale = switch (language) {
            case "de" -> Locale.GERMAN;
            case "es" -> Locale.forLanguageTag("es");
            default -> Locale.ENGLISH;
        };
        return ResourceBundle.getBundle("localchat.messages", locale);
    }

    private static final class TooLarge extends RuntimeException {}
}
