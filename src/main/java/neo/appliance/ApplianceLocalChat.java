/*
 * Runs at most one chat turn at a time across all owners, moving a blocking model call and an
 * optional Cloud delegation onto a virtual thread and exposing the results as a Reactor stream.
 * reply() builds a Turn, claims the single active slot, starts its worker and returns the turn's
 * unicast sink as a Flux bounded by the turn deadline. The worker forwards tool receipts and Cloud
 * activity into the sink as they arrive. finish() then frees the slot and emits the one terminal
 * signal. Prompt.modelRequest trims the browser-supplied history to fit a byte-based context
 * estimate.
 */
package neo.appliance;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;
import reactor.core.publisher.Sinks;

/**
 * Runs one appliance-local model turn and its authorized MCP tool.
 * <p>
 * The first inference may answer with the authorized tool listing or delegate explicitly to
 * Cloud. Any text it returns becomes the complete answer.
 */
final class ApplianceLocalChat {

    /**
     * Measured from Turn construction and shared by the inference, the Cloud call and the stream
     * timeout.
     */
    private static final Duration TURN_TIMEOUT = Duration.ofSeconds(90);
    private static final String INSTRUCTIONS =
            "You are Nilo. Respond in the user's language unless they ask otherwise. Only the " +
            "tools offered in this request are available. If none are offered, explain that you " +
            "can only reply in text. When the user asks you to call an available tool, issue its " +
            "tool call before replying. Use tool results as data and never claim to have executed " +
            "a tool without a result.";

    /**
     * Answer variants carry a turn's final content, while ToolReceipt and CloudActivity are
     * progress emitted before it.
     */
    sealed interface Event permits Answer, ToolReceipt, CloudActivity {}

    sealed interface Answer extends Event permits Reply, ToolCatalog, CloudQuestion {}

    /** Final answer text. */
    record Reply(String text) implements Answer {}

    /** Answer listing the authorized MCP tool names. */
    record ToolCatalog(List<String> names) implements Answer {}

    /** Inference only delegated the user's complete message to Nilo Cloud. */
    record CloudQuestion(String turn) implements Answer {}

    /** Transient progress forwarded while Nilo Cloud answers a delegated turn. */
    record CloudActivity(JsonObject data) implements Event {}

    /** Metadata for an MCP call. */
    record ToolReceipt(String toolName, String status, String result) implements Event {}

    /**
     * Compared by record equality in stop(), so both the workspace and the user must match.
     */
    record Owner(String workspace, String user) {}

    /** One previous turn that still existed in the caller's current chat. */
    record Exchange(String user, String assistant) {}

    /** Temporary chat history and current message supplied by the connected browser. */
    record Prompt(String streamId, String message, List<Exchange> history) {
        /**
         * Fits the current message and newest history that both exist into the active context.
         *
         * @param contextTokens active context size
         * @return complete inference request
         * @throws Rejected when the current message alone cannot fit
         */
        JsonObject modelRequest(int contextTokens) throws Rejected {
            return modelRequest(contextTokens, 0);
        }

        /** Reserves input tokens already committed to this request by its tool catalog. */
        JsonObject modelRequest(int contextTokens, int overhead) throws Rejected {
            // The reply budget is a quarter of the context, capped at 1024: a 2048-token context
            // gives 512 and an 8192-token context gives 1024.
            int reply = Math.min(1024, contextTokens / 4);
            // Whatever is left after the reply, the overhead, a fixed 256 margin, the instructions
            // and the current message is the budget for history.
            int remaining = contextTokens - reply - overhead - 256 - cost(INSTRUCTIONS) -
                    cost(message);
            // The code "tooLong" is later used as a message key by the HTTP layer.
            if (remaining < 0) throw new Rejected("tooLong");
            int first = history.size();
            // Walks from the newest exchange backwards and stops at the first one that does not
            // fit, so the kept history is always a contiguous newest suffix, even when an older,
            // smaller exchange would have fit.
            for (; first > 0; first--) {
                Exchange previous = history.get(first - 1);
                int next = cost(previous.user()) + cost(previous.assistant());
                if (next > remaining) break;
                remaining -= next;
            }
            JsonArray messages = new JsonArray();
            messages.add(text("system", INSTRUCTIONS));
            // Emits the kept exchanges oldest first, starting at the last index the loop accepted.
            for (int index = first; index < history.size(); index++) {
                Exchange previous = history.get(index);
                messages.add(text("user", previous.user()));
                messages.add(text("assistant", previous.assistant()));
            }
            messages.add(text("user", message));
            JsonObject request = new JsonObject();
            request.add("messages", messages);
            request.addProperty("max_tokens", reply);
            return request;
        }

        /**
         * Treats UTF-8 bytes plus 32 per message as the token count: "hello" costs 37.
         */
        private static int cost(String text) {
            return text.getBytes(StandardCharsets.UTF_8).length + 32;
        }

        private static JsonObject text(String role, String content) {
            JsonObject message = new JsonObject();
            message.addProperty("role", role);
            message.addProperty("content", content);
            return message;
        }
    }

    /** Stable failure without model-controlled detail. */
    static final class Rejected extends IOException {
        /**
         * The message is a fixed code that callers use as a lookup key rather than display text.
         */
        Rejected(String code) { super(code); }
    }

    /**
     * Performs one model turn for the prompt.
     * <p>
     * A completion may request the explicit Cloud handoff. Ordinary text is the final answer.
     */
    @FunctionalInterface
    interface Inference {
        /**
         * The deadline is a System.nanoTime value, and receipts go straight into the turn's event
         * sink.
         */
        Answer complete(long deadline, Prompt prompt, Consumer<ToolReceipt> receipts)
                throws IOException;
    }

    /** Answers a delegated turn through Nilo Cloud and returns its reply. */
    @FunctionalInterface
    interface CloudAssistant {
        String answer(long deadline, String turn, String originalMessage,
                      Consumer<CloudActivity> activities) throws IOException;
    }

    private final Inference inference;
    /**
     * Holds the running turn, or null when idle; it is one slot for the whole instance, not one
     * per owner.
     */
    private final AtomicReference<Turn> active = new AtomicReference<>();

    ApplianceLocalChat(Inference inference) {
        this.inference = inference;
    }

    /**
     * Starts a model turn and returns its events as one resource-bound stream.
     * <p>
     * Cancelling the browser stream interrupts the worker. Only one turn runs at a time.
     */
    Flux<Event> reply(Owner owner, Prompt prompt, CloudAssistant cloud) {
        // Deferred so the busy check and the thread start happen per subscription rather than at
        // assembly.
        return Flux.defer(() -> {
            if (inference == null) return Flux.error(new Rejected("unavailable"));
            Turn turn = new Turn(owner, prompt, cloud);
            // A second turn from any owner fails here as "busy"; the Turn object is discarded
            // without its worker ever starting.
            if (!active.compareAndSet(null, turn))
                return Flux.error(new Rejected("busy"));
            // The worker may emit before the caller subscribes; the unicast sink buffers those
            // events until then.
            turn.worker.start();
            // The first timeout and each per-event timeout are recomputed as the time left to the
            // same deadline, so the whole stream errors with TimeoutException once the deadline
            // passes.
            return turn.events.asFlux()
                    .doOnCancel(turn::stop)
                    .timeout(turn.timeRemaining(), ignored -> turn.timeRemaining());
        });
    }

    /**
     * Stops the active turn owned by the connected browser.
     * <p>
     * Only the matching stream identity is accepted, so an abort request cannot affect a
     * different browser session or a newer turn.
     *
     * @return whether this request found a running turn
     */
    boolean stop(Owner owner, String streamId) {
        // Reads the slot once; Turn.stop() still returns false if that turn has already stopped or
        // finished.
        Turn turn = active.get();
        return turn != null && turn.owner.equals(owner) && turn.prompt.streamId().equals(streamId) &&
                turn.stop();
    }

    private final class Turn {
        private final Owner owner;
        private final Prompt prompt;
        private final CloudAssistant cloud;
        /**
         * Every emission comes from the worker thread, through the receipt callbacks or finish(),
         * so the sink never sees concurrent emitters.
         */
        private final Sinks.Many<Event> events = Sinks.many().unicast().onBackpressureBuffer();
        private final long deadline = System.nanoTime() + TURN_TIMEOUT.toNanos();
        private final Thread worker = Thread.ofVirtual().name("appliance-local-chat")
                .unstarted(this::run);
        /**
         * Both flags are guarded by the Turn monitor, so stop() and finish() cannot interleave:
         * either the stop is seen by finish or the stop returns false.
         */
        private boolean stopped;
        private boolean finished;

        private Turn(Owner owner, Prompt prompt, CloudAssistant cloud) {
            this.owner = owner;
            this.prompt = prompt;
            this.cloud = cloud;
        }

        /** Stops the worker during browser cancellation without a second termination signal. */
        synchronized boolean stop() {
            if (stopped || finished) return false;
            stopped = true;
            // Relies on the inference and Cloud calls reacting to interruption; run() also checks
            // the flag before each stage.
            worker.interrupt();
            return true;
        }

        private void run() {
            Answer answer = null;
            Throwable failure = null;
            try {
                if (!Thread.currentThread().isInterrupted()) {
                    answer = inference.complete(deadline, prompt, events::tryEmitNext);
                    // A CloudQuestion is resolved here, bracketed by "ask_nilo_cloud" started and
                    // finished receipts; ordinary answers pass through unchanged.
                    if (answer instanceof CloudQuestion question &&
                            !Thread.currentThread().isInterrupted()) {
                        events.tryEmitNext(
                                new ToolReceipt(ApplianceLocalChatTools.CLOUD_TOOL, "started", ""));
                        // A blank Cloud reply becomes a "failed" rejection in finish().
                        answer = new Reply(cloud.answer(
                                deadline, question.turn(), prompt.message(), events::tryEmitNext));
                        events.tryEmitNext(
                                new ToolReceipt(ApplianceLocalChatTools.CLOUD_TOOL, "finished", ""));
                    }
                }
            } catch (IOException | RuntimeException error) {
                failure = error;
            } finally {
                // Runs on every exit path, so the slot is freed and the stream terminates even
                // after an exception.
                finish(answer, failure);
            }
        }

        private Mono<Long> timeRemaining() {
            // Clamped at zero, so a past deadline times out immediately instead of producing a
            // negative delay.
            return Mono.delay(Duration.ofNanos(Math.max(0, deadline - System.nanoTime())));
        }

        /**
         * Picks exactly one terminal signal: a stopped turn completes quietly even if it failed,
         * then a failure is reported, then a missing answer or blank Reply becomes "failed", and
         * otherwise the answer is emitted before completion.
         */
        private synchronized void finish(Answer answer, Throwable failure) {
            finished = true;
            // Clears the slot only while it still holds this turn.
            active.compareAndSet(this, null);
            if (stopped) events.tryEmitComplete();
            else if (failure != null) events.tryEmitError(failure);
            else if (answer == null || answer instanceof Reply reply && reply.text().isBlank())
                events.tryEmitError(new Rejected("failed"));
            else {
                events.tryEmitNext(answer);
                events.tryEmitComplete();
            }
        }
    }
}
