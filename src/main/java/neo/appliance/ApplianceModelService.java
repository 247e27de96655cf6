/*
 * Keeps at most one local model process running and lends it to finite workflows. configure starts
 * or stops a refresh that runs on one daemon thread at a fixed delay. Each refresh first restores
 * the cached current or previous selection through restore, then picks a candidate from an
 * explicit command or from desired(). It downloads the candidate through the store and swaps it in
 * through replace, falling back to the old artifact when startup or confirmation fails. Status
 * reaches outcome only through report, which declines once the service is closed, refreshing is
 * off or the request has changed. withModel and chat serialize use of the process with the work
 * lock, and runWithModel also holds the monitor, so the synchronized refresh steps wait for a
 * running workflow.
 */
package neo.appliance;

import com.google.gson.JsonObject;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.net.URI;
import java.nio.file.Path;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/// Coordinates verified local-model acquisition, startup restoration, atomic replacement,
/// mutually exclusive access, and executable rollback within one appliance process.
final class ApplianceModelService implements AutoCloseable {
  private static final Logger LOG = LoggerFactory.getLogger(ApplianceModelService.class);

  private final ApplianceModelStore store;
  private final Path executable;
  private final Path socket;
  private final String channel;
  private final String signingKey;
  /**
   * Held for the whole of a workflow so only one caller talks to the model at a time; withModel
   * waits for it up to a deadline, chat does not wait.
   */
  private final ReentrantLock work = new ReentrantLock();
  /**
   * Computed once at construction; null when the memory size cannot be read, which makes
   * artifact() reject every commanded model.
   */
  private final Capabilities capabilities = capabilities();
  /**
   * Explicit model command from configure; null means the signed channel or the cached selection
   * decides.
   */
  private volatile ApplianceServicePolicy.ModelCommand requested;
  private volatile boolean manualModelSelection;
  private volatile Observation outcome;
  /**
   * A single thread, so refresh runs never overlap one another.
   */
  private final ScheduledExecutorService updates =
      Executors.newSingleThreadScheduledExecutor(
          Thread.ofPlatform().daemon().name("appliance-model-updates").factory());
  /**
   * Running process or null; set by restore and replace, cleared by stop, and read without locking
   * by the status getters.
   */
  private volatile MetalModelProcess active;
  /**
   * Null until the first restore loads it from the store or falls back to an empty selection.
   */
  private ApplianceModelStore.Selection selection;
  /**
   * Artifact that failed and was rolled back from; automatic candidates equal to it are skipped so
   * the same broken release is not retried every 15 minutes.
   */
  private ApplianceModelStore.Artifact rejected;
  private volatile boolean closed;
  /**
   * Non-null exactly while refreshing is enabled; report and restore treat null as stopped.
   */
  private ScheduledFuture<?> refreshTask;

  /**
   * Only records paths; no process starts until configure enables refreshing. The socket lives in
   * the same models directory the store uses as its cache.
   */
  ApplianceModelService(
      final Path state, final Path executable, final String channel, final String signingKey) {
    this.store = new ApplianceModelStore(state.resolve("models"));
    this.executable = executable;
    this.socket = state.resolve("models").resolve("metal.sock");
    this.channel = channel;
    this.signingKey = signingKey;
    this.outcome = new Observation(capabilities, null, null, null);
  }

  synchronized void configure(
      final boolean emailEnabled,
      final boolean manual,
      final ApplianceServicePolicy.ModelCommand command) {
    if (this.closed) return;
    // A command counts only when email is enabled and it names a model; otherwise requested
    // becomes null.
    final var next = emailEnabled && command != null && command.model() != null ? command : null;
    // Either a manual-flag flip or a different command resets the published status, so stale
    // progress from an old request is not shown.
    final var changed = manual != manualModelSelection || !Objects.equals(next, requested);
    manualModelSelection = manual;
    if (changed) {
      requested = next;
      outcome = new Observation(capabilities, null, null, null);
    }
    // The first enabling call runs refresh at once and then 15 minutes after each run ends.
    if (emailEnabled && refreshTask == null) {
      refreshTask =
          updates.scheduleWithFixedDelay(this::refresh, 0L, 15L, TimeUnit.MINUTES);
    } else if (emailEnabled && changed) {
      // Already scheduled: a changed request runs one extra refresh rather than waiting for the
      // next slot.
      updates.execute(this::refresh);
    } else if (!emailEnabled && refreshTask != null) {
      // Disabling interrupts a running refresh, then stops the process and clears the status.
      refreshTask.cancel(true);
      refreshTask = null;
      stop();
      outcome = new Observation(capabilities, null, null, null);
    }
  }

  /// Safely sized locally estimated hardware boundaries.
  record Capabilities(
      String runtime,
      long maxBytes,
      int minContextTokens,
      int maxContextTokens,
      int minProbeTokens,
      int maxProbeTokens,
      List<ApplianceServicePolicy.Reasoning> reasoningModes) {}

  /// Current model-update outcome with the active reasoning mode.
  record Observation(
      Capabilities capabilities,
      UUID revision,
      Status status,
      ApplianceServicePolicy.Reasoning activeReasoning) {}

  /// Bounded model lifecycle state without download URLs, hashes, paths, or diagnostics.
  enum Status {
    DOWNLOADING,
    CHECKING,
    ACTIVE,
    FAILED;
  }

  /// Executes one caller-owned finite workflow while pinning its current model process.
  @FunctionalInterface
  interface Workflow<T> {
    T run(Turns turns) throws IOException;
  }

  /// Requests one model turn.
  @FunctionalInterface
  interface Turns {
    JsonObject complete(JsonObject request) throws IOException;
  }

  Observation observation() {
    // Reads outcome and active once each, so the record is built from one snapshot of each field.
    final var current = outcome;
    final var model = active;
    // Reasoning comes live from the process, so it reads null once the process dies even if status
    // still says ACTIVE.
    final var reasoning =
        model != null && model.isAlive() ? model.reasoning() : null;
    return new Observation(current.capabilities(), current.revision(), current.status(), reasoning);
  }

  private static Capabilities capabilities() {
    // Leave a quarter of the reported memory free and cap the result at the largest
    // accepted model size.
    if (!(ManagementFactory.getOperatingSystemMXBean()
        instanceof com.sun.management.OperatingSystemMXBean memory)) {
      // A null result leaves capabilities null for the life of the service.
      return null;
    }
    // Example: 32 GiB reported gives 32 − 8 = 24 GiB; 256 GiB gives 192 GiB, capped to the 128 GiB
    // maximum.
    final var total = memory.getTotalMemorySize();
    if (total <= 0L) {
      return null;
    }
    return new Capabilities(
        ApplianceModelStore.RUNTIME_BUILD,
        Math.min(total - total / 4L, ApplianceModelStore.MAX_MODEL_BYTES),
        ApplianceModelStore.MIN_CONTEXT_TOKENS,
        ApplianceModelStore.MAX_CONTEXT_TOKENS,
        ApplianceModelStore.MIN_PROBE_TOKENS,
        ApplianceModelStore.MAX_PROBE_TOKENS,
        List.of(ApplianceServicePolicy.Reasoning.values()));
  }

  private ApplianceModelStore.Artifact artifact(final ApplianceServicePolicy.Model model)
      throws IOException {
    final var artifact = model.artifact();
    // Example: a 30 GiB artifact on a machine whose limit is 24 GiB is rejected before any
    // download.
    if (capabilities == null || artifact.bytes() > capabilities.maxBytes()) {
      throw new IOException("Appliance model exceeds the available hardware limit");
    }
    return artifact;
  }

  private synchronized boolean report(
      final ApplianceServicePolicy.ModelCommand command, final Status status) {
    // Returns false when the update should be abandoned: service closed, refreshing disabled,
    // thread interrupted, or the command no longer matches requested.
    if (this.closed
        || refreshTask == null
        || Thread.currentThread().isInterrupted()
        || !Objects.equals(command, requested)) {
      return false;
    }
    // A null command still returns true but publishes nothing, so automatic updates leave the
    // observed status as it was.
    if (command != null) {
      outcome = new Observation(capabilities, command.revision(), status, null);
    }
    return true;
  }

  /// Runs a finite workflow while holding exclusive access to the active model. Every
  /// turn carries the remaining deadline, so blocked clients cannot keep the lock.
  <T> T withModel(final long deadline, final Workflow<T> workflow) throws IOException {
    final boolean acquired;
    try {
      // Waits only for the time left until the nanoTime deadline; a deadline already past gives a
      // non-positive wait and fails at once if the lock is held.
      acquired = work.tryLock(deadline - System.nanoTime(), TimeUnit.NANOSECONDS);
    } catch (final InterruptedException interrupted) {
      Thread.currentThread().interrupt();
      throw new IOException("Appliance model workflow interrupted", interrupted);
    }
    if (!acquired) throw new IOException("Appliance model workflow ran out of time waiting for the model");
    try {
      // Readiness is checked inside runWithModel after the lock is held, so a model that stopped
      // while this caller waited is reported unavailable.
      return runWithModel(deadline, workflow);
    } finally {
      work.unlock();
    }
  }

  /// Performs a bounded local generation and MCP tool loop, rejecting it when the model is busy.
  ApplianceLocalChat.Answer chat(
      final long deadline,
      final ApplianceLocalChat.Prompt prompt,
      final ApplianceMcpGateway mcp,
      final Consumer<ApplianceLocalChat.ToolReceipt> receipts)
      throws IOException {
    // Unlike withModel this never waits: a held lock means another workflow is running and the
    // caller is told the model is busy.
    if (!work.tryLock()) throw new ApplianceLocalChat.Rejected("busy");
    try {
      // active is read inside the lambda, which runs under the monitor after runWithModel has
      // checked readiness.
      return runWithModel(
          deadline,
          turns ->
              ApplianceLocalChatTools.complete(
                  prompt, active.contextTokens(), turns, mcp, receipts));
    } finally {
      work.unlock();
    }
  }

  /**
   * Synchronized as well as locked, so restore, replace, report and configure wait until the
   * workflow finishes before touching the process.
   */
  private synchronized <T> T runWithModel(final long deadline, final Workflow<T> workflow)
      throws IOException {
    if (Thread.currentThread().isInterrupted()) {
      throw new IOException("Appliance model workflow interrupted");
    }
    if (!modelReady()) throw new ApplianceLocalChat.Rejected("unavailable");
    final var owner = Thread.currentThread();
    // Captures the process once so every turn of this workflow uses the same instance.
    final var model = active;
    // Cleared in the finally block, so a Turns reference that escapes the workflow fails on any
    // later call.
    final var lease = new AtomicBoolean(true);
    try {
      return workflow.run(
          request -> {
            // Reject turns from other threads or after the workflow has ended.
            if (Thread.currentThread() != owner
                || !lease.get()
                || owner.isInterrupted()) {
              throw new IOException("Appliance model workflow has ended or changed threads");
            }
            // Whole seconds left, truncated: 2.7 s gives 2, and anything under 1 s gives 0 and
            // fails rather than sending a zero timeout.
            final var remaining = TimeUnit.NANOSECONDS.toSeconds(deadline - System.nanoTime());
            if (remaining <= 0L) {
              throw new IOException("Appliance model workflow ran out of time");
            }
            // toIntExact throws ArithmeticException if the remaining seconds exceed the int range.
            return model.complete(request, Math.toIntExact(remaining));
          });
    } finally {
      lease.set(false);
    }
  }

  private void refresh() {
    // Read once so every report in this run is tied to this command; a configure change mid-run
    // makes report return false and ends the run.
    final var command = requested;
    try {
      // Restarts a cached model first if none is alive, so the checks below see the recovered
      // process.
      restore();
      if (Thread.currentThread().isInterrupted()) {
        return;
      }
      final var observed = outcome;
      // A requested revision that already failed is not retried.
      if (command != null
          && command.revision().equals(observed.revision())
          && observed.status() == Status.FAILED) {
        return;
      }
      // A manual selection disables automatic signed-channel updates.
      if (command == null && manualModelSelection) {
        return;
      }
      // Commanded models go through the hardware check; otherwise desired() picks from the channel
      // or the cache.
      final var candidate = command == null ? desired() : artifact(command.model());
      // rejected blocks only automatic candidates; an explicit command may retry an artifact that
      // was rolled back.
      if (candidate == null || command == null && candidate.equals(rejected)) {
        return;
      }
      // Already running this candidate: publish ACTIVE without downloading.
      if (candidate.equals(selection.current()) && modelReady()) {
        report(command, Status.ACTIVE);
        return;
      }
      // Ends quietly when report declines, for example after configure changed the request.
      if (!report(command, Status.DOWNLOADING)) {
        return;
      }
      // The download runs outside the monitor, so workflows keep using the current process
      // meanwhile.
      final var weights = store.prepare(candidate);
      if (replace(command, candidate, weights)) {
        try {
          // After a confirmed swap, deletes cached weights other than the new current and
          // previous.
          store.retain(selection);
        } catch (final IOException failure) {
          LOG.warn(
              "Remove inactive Appliance weights fails [model={}, outcome=keep_active]",
              candidate.version(),
              failure);
        }
      }
    } catch (final InterruptedException interrupted) {
      Thread.currentThread().interrupt();
    } catch (final Exception failure) {
      // Keep serving the active model and report the failed revision.
      report(command, Status.FAILED);
      LOG.warn(
          "Refresh Appliance model fails [modelReady={}, requestRevision={}, "
              + "retryAutomatically={}]",
          modelReady(),
          command == null ? null : command.revision(),
          command == null,
          failure);
    }
  }

  private ApplianceModelStore.Artifact desired() throws IOException, InterruptedException {
    // Any failure reading the channel other than interruption is logged, and the method falls
    // through to the cached choices.
    if (channel != null || signingKey != null) {
      try {
        return store.advertised(
            URI.create(Objects.requireNonNull(channel)),
            ApplianceModelStore.releaseKey(Objects.requireNonNull(signingKey)));
      } catch (final InterruptedException interrupted) {
        throw interrupted;
      } catch (final Exception failure) {
        LOG.warn("Read signed Appliance model release fails [retryMinutes=15]", failure);
      }
    }
    // With a live process and no channel result, returns null so nothing changes; otherwise
    // restarts the cached current or, with none, the packaged bootstrap descriptor.
    if (modelReady()) {
      return null;
    }
    return selection.current() == null
        ? ApplianceModelStore.bootstrap()
        : selection.current();
  }

  private synchronized void restore() throws InterruptedException {
    // Does nothing while a process is alive; otherwise drops any dead handle and tries current,
    // then previous.
    if (this.closed || Thread.currentThread().isInterrupted() || refreshTask == null || modelReady()) {
      return;
    }
    stop();
    if (selection == null) {
      try {
        // A missing selection file gives an empty selection; unreadable or empty JSON also falls
        // back to empty.
        selection = Objects.requireNonNull(store.selection());
      } catch (final IOException | RuntimeException failure) {
        LOG.warn("Read cached Appliance model selection fails", failure);
        selection = new ApplianceModelStore.Selection(null, null);
      }
    }
    if (selection.current() != null) {
      try {
        active = startCached(selection.current());
        return;
      } catch (final IOException failure) {
        LOG.warn(
            "Restore current Appliance model fails [version={}]",
            selection.current().version(),
            failure);
      }
    }
    // Reached when current is absent or failed to start.
    if (selection.previous() != null) {
      try {
        active = startCached(selection.previous());
        final var restored =
            new ApplianceModelStore.Selection(selection.previous(), null);
        // Persisted before the fields change; if confirm fails the started process keeps running
        // while selection and rejected stay as they were.
        store.confirm(restored);
        // The current that would not start becomes rejected, so automatic refresh does not choose
        // it again.
        rejected = selection.current();
        selection = restored;
      } catch (final IOException failure) {
        LOG.warn(
            "Restore previous Appliance model fails [version={}]",
            selection.previous().version(),
            failure);
      }
    }
  }

  private synchronized boolean replace(
      final ApplianceServicePolicy.ModelCommand command,
      final ApplianceModelStore.Artifact candidate,
      final Path weights)
      throws IOException, InterruptedException {
    // Last chance to abandon before the running model is stopped.
    if (!report(command, Status.CHECKING)) {
      return false;
    }
    // The old process is stopped before the new one starts, as both use the same socket path.
    stop();
    final var old = selection.current();
    // Example: current A, previous P. Installing B gives (B, A); reinstalling A gives (A, P), so
    // current is not also kept as previous.
    final var previous = candidate.equals(old) ? selection.previous() : old;
    try {
      final var replacement =
          MetalModelProcess.start(executable, weights, socket, candidate);
      final var confirmed =
          new ApplianceModelStore.Selection(candidate, previous);
      try {
        store.confirm(confirmed);
      } catch (final IOException | RuntimeException failure) {
        // If persisting fails, the new process is closed so the running model and the saved
        // selection stay in step.
        replacement.close();
        throw failure;
      }
      selection = confirmed;
      active = replacement;
      report(command, Status.ACTIVE);
      LOG.info(
          "Activate Appliance model [provider=llama.cpp-metal, model={}]",
          candidate.version());
      return true;
    } catch (final IOException failure) {
      // On failure, tries to bring back the old artifact and marks the candidate rejected; if that
      // also fails no process remains and the next restore tries again.
      stop();
      if (old != null && !candidate.equals(old)) {
        try {
          active = startCached(old);
          rejected = candidate;
        } catch (final IOException rollback) {
          failure.addSuppressed(rollback);
        }
      }
      throw failure;
    }
  }

  private MetalModelProcess startCached(final ApplianceModelStore.Artifact artifact)
      throws IOException, InterruptedException {
    // The cached file's size and digest are checked again before every start; a missing or corrupt
    // file throws IOException.
    return MetalModelProcess.start(executable, store.cached(artifact), socket, artifact);
  }

  boolean modelReady() {
    final var model = active;
    return !closed && model != null && model.isAlive();
  }

  /// Returns the backend's verified revision identity, not an unsigned process label.
  String activeModel() {
    final var model = active;
    return !closed && model != null && model.isAlive() ? model.modelVersion() : null;
  }

  private void stop() {
    final var model = active;
    // active is cleared before closing, so readers stop seeing a process that is shutting down.
    active = null;
    if (model != null) {
      model.close();
    }
  }

  @Override
  public void close() {
    // Interrupts a running refresh before taking the monitor; the closed flag set under it makes
    // later report and restore calls return early.
    updates.shutdownNow();
    synchronized (this) {
      this.closed = true;
      stop();
    }
  }
}
