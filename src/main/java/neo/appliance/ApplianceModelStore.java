/*
 * Manages a cache directory of model files named by their SHA-256 plus a selection.json recording
 * the current and rollback artifacts. Descriptors come from a packaged resource or an
 * Ed25519-signed manifest fetched over HTTPS, and the Artifact constructor rejects any outside the
 * accepted runtime, source, size and token bounds. prepare downloads weights into a temporary file
 * through receive, which caps both declared and streamed bytes, then checks length and digest
 * before atomically moving it into place; cached repeats that check before a start. confirm writes
 * the selection atomically and retain deletes other weight files.
 */
package neo.appliance;

import com.google.gson.Gson;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.PosixFilePermissions;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.time.Duration;
import java.util.Base64;
import java.util.HexFormat;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Flow;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/// Verifies one packaged or update-selected GGUF revision against its exact byte length and
/// SHA-256, stores it in the model cache, and retains the previous revision for rollback.
/// Signed update manifests provide only compact descriptors; the weights themselves are
/// downloaded from Hugging Face.
final class ApplianceModelStore {
  /// Runtime build reported in the hardware capabilities.
  static final String RUNTIME_BUILD = "b13043";

  /**
   * Runtime values an artifact may declare; any other value fails construction.
   */
  private static final Set<String> COMPATIBLE_RUNTIME_BUILDS =
      Set.of(RUNTIME_BUILD, "b12617", "b12110");

  private static final Logger LOG = LoggerFactory.getLogger(ApplianceModelStore.class);

  private static final Gson JSON = new Gson();

  /**
   * 16 KiB cap on a signed manifest response.
   */
  private static final int MANIFEST_LIMIT = 16 * 1024;

  /// Largest accepted model file size.
  static final long MAX_MODEL_BYTES = 128L * 1024L * 1024L * 1024L;

  /// Smallest accepted context window.
  static final int MIN_CONTEXT_TOKENS = 4_096;

  /// Largest accepted context window.
  static final int MAX_CONTEXT_TOKENS = 32_768;

  /// Smallest accepted readiness probe length.
  static final int MIN_PROBE_TOKENS = 96;

  /// Largest accepted readiness probe length.
  static final int MAX_PROBE_TOKENS = 512;

  private final Path cache;
  /**
   * Shared client; NORMAL redirects are followed except from HTTPS to HTTP.
   */
  private final HttpClient http =
      HttpClient.newBuilder()
          .connectTimeout(Duration.ofSeconds(15))
          .followRedirects(HttpClient.Redirect.NORMAL)
          .build();

  /// @param reasoningEffort either absent or exactly `none`, in which case `thinking` must be absent.
  ///
  /// @param probeTokens readiness probe prompt length; absent means the minimum.
  ///
  /// @param thinking whether reasoning is on; absent means off.
  record Artifact(
      String version,
      String runtime,
      URI source,
      long bytes,
      String sha256,
      int contextTokens,
      String reasoningEffort,
      Integer probeTokens,
      Boolean thinking) {

    /**
     * The six-argument form leaves reasoning effort, probe length and thinking unset.
     */
    Artifact(
        String version, String runtime, URI source, long bytes, String sha256, int contextTokens) {
      this(version, runtime, source, bytes, sha256, contextTokens, null, null, null);
    }

    Artifact {
      // Rejects descriptors outside the accepted source, size and token bounds.
      if (!(version != null
              && version.matches("[a-zA-Z0-9._-]{1,80}")
              && runtime != null
              && COMPATIBLE_RUNTIME_BUILDS.contains(runtime)
              && source != null
              && "https".equals(source.getScheme())
              && "huggingface.co".equals(source.getHost())
              && source.getPort() == -1
              && source.getUserInfo() == null
              && source.getQuery() == null
              && source.getFragment() == null
              && source
                  .getRawPath()
                  .matches(
                      "/[A-Za-z0-9_.-]+/[A-Za-z0-9_.-]+/resolve/[0-9a-f]{40}/[A-Za-z0-9_.-]+\\.gguf")
              && bytes > 0
              && bytes <= MAX_MODEL_BYTES
              && sha256 != null
              && sha256.matches("[0-9a-f]{64}")
              && contextTokens >= MIN_CONTEXT_TOKENS
              && contextTokens <= MAX_CONTEXT_TOKENS
              && (reasoningEffort == null || "none".equals(reasoningEffort) && thinking == null)
              && (probeTokens == null
                  || probeTokens >= MIN_PROBE_TOKENS && probeTokens <= MAX_PROBE_TOKENS))) {
        throw new IllegalArgumentException("Invalid or incompatible Appliance model artifact");
      }
    }

    /// Local hardware-floor readiness prompt length bound to this artifact.
    int readinessTokens() {
      return probeTokens == null ? MIN_PROBE_TOKENS : probeTokens;
    }

    /// Reasoning mode declared by the artifact.
    ApplianceServicePolicy.Reasoning reasoning() {
      // Effort can only be "none" here, and it maps to MINIMUM ahead of thinking, which the
      // constructor requires to be absent in that case.
      if (reasoningEffort != null) return ApplianceServicePolicy.Reasoning.MINIMUM;
      return Boolean.TRUE.equals(thinking)
          ? ApplianceServicePolicy.Reasoning.ON
          : ApplianceServicePolicy.Reasoning.OFF;
    }
  }

  /// Current stable revision and the retained rollback revision.
  record Selection(Artifact current, Artifact previous) {}

  /**
   * Wire envelope: Base64 payload and a Base64 signature over the decoded payload bytes.
   */
  private record SignedManifest(String payload, String signature) {}

  ApplianceModelStore(final Path cache) {
    this.cache = cache;
  }

  /// Returns the model described by the packaged mailbox resource.
  static Artifact bootstrap() throws IOException {
    // The leading slash resolves the resource from the classpath root.
    return packaged("/mailbox-model.json");
  }

  /// Returns a packaged model descriptor.
  static Artifact packaged(final String resourceName) throws IOException {
    try (final var descriptor = ApplianceModelStore.class.getResourceAsStream(resourceName)) {
      // A null stream means the resource is absent; an empty resource makes fromJson return null.
      if (descriptor == null) {
        throw new IOException("Packaged model descriptor is missing");
      }
      return JSON.fromJson(new String(descriptor.readAllBytes(), StandardCharsets.UTF_8), Artifact.class);
    }
  }

  /// Downloads and verifies the Ed25519-signed descriptor advertised by the provider channel.
  Artifact advertised(final URI channel, final PublicKey key)
      throws IOException, InterruptedException, GeneralSecurityException {
    // Rejects non-HTTPS, host-less, credentialed, query or fragment URLs before any request is
    // sent.
    if (!"https".equals(channel.getScheme())
        || channel.getHost() == null
        || channel.getUserInfo() != null
        || channel.getQuery() != null
        || channel.getFragment() != null) {
      throw new IllegalArgumentException(
          "The model channel requires an HTTPS URL without credentials");
    }
    LOG.debug("Read Appliance model channel [channel={}]", channel);
    final var request =
        HttpRequest.newBuilder(channel).timeout(Duration.ofSeconds(20)).GET().build();
    // Buffered in memory, at most 16 KiB, waiting 20 s in total for the whole body.
    final var body =
        receive(request, HttpResponse.BodySubscribers.ofByteArray(), MANIFEST_LIMIT, 20);
    return verifyManifest(body, key);
  }

  /// Verifies `{payload,signature}` and returns the signed model descriptor.
  static Artifact verifyManifest(final byte[] body, final PublicKey key)
      throws GeneralSecurityException {
    final var envelope =
        JSON.fromJson(new String(body, StandardCharsets.UTF_8), SignedManifest.class);
    if (envelope == null || envelope.payload() == null || envelope.signature() == null) {
      throw new GeneralSecurityException("Invalid model release envelope");
    }
    // The signature is verified over the decoded bytes before the payload is parsed, so unsigned
    // content is never turned into an Artifact; malformed Base64 throws IllegalArgumentException.
    final var payload = Base64.getDecoder().decode(envelope.payload());
    final var signature = Signature.getInstance("Ed25519");
    signature.initVerify(key);
    signature.update(payload);
    if (!signature.verify(Base64.getDecoder().decode(envelope.signature()))) {
      throw new GeneralSecurityException("Appliance model release signature is invalid");
    }
    final var artifact =
        JSON.fromJson(
            new String(payload, StandardCharsets.UTF_8),
            Artifact.class);
    // A payload of JSON null parses to null.
    if (artifact == null) {
      throw new GeneralSecurityException("Model release has no artifact");
    }
    return artifact;
  }

  static PublicKey releaseKey(final String encoded) throws GeneralSecurityException {
    // Expects Base64 of an X.509 SubjectPublicKeyInfo encoding of an Ed25519 key.
    return KeyFactory.getInstance("Ed25519")
        .generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(encoded)));
  }

  Selection selection() throws IOException {
    final var definition = cache.resolve("selection.json");
    // A missing file means nothing is selected yet; a present file is parsed as-is and may yield
    // null.
    return Files.notExists(definition)
        ? new Selection(null, null)
        : JSON.fromJson(Files.readString(definition), Selection.class);
  }

  Path prepare(final Artifact artifact) throws IOException, InterruptedException {
    // Created owner-only (rwx------); a directory that already exists keeps its permissions.
    Files.createDirectories(cache, PosixFilePermissions.asFileAttribute(PosixFilePermissions.fromString("rwx------")));
    final var target = path(artifact);
    // A valid file already named by this digest is reused without downloading.
    if (valid(target, artifact)) {
      return target;
    }
    // The temporary file sits in the cache directory so the later move stays on one file system
    // and can be atomic.
    final var partial = Files.createTempFile(cache, "weights-", ".part");
    try {
      LOG.debug(
          "Download Appliance model weights [version={}, source={}, bytes={}, sha256={}]",
          artifact.version(),
          artifact.source(),
          artifact.bytes(),
          artifact.sha256());
      final var request =
          HttpRequest.newBuilder(artifact.source()).timeout(Duration.ofMinutes(30)).GET().build();
      // The limit equals the declared size, so an oversized body fails during transfer rather than
      // after; 1800 s matches the 30-minute request timeout.
      receive(
          request,
          HttpResponse.BodySubscribers.ofFile(partial),
          artifact.bytes(),
          1_800);
      if (!valid(partial, artifact)) {
        throw new IOException("Appliance model download failed integrity verification");
      }
      // REPLACE_EXISTING overwrites a file at the target name that failed the check above.
      Files.move(partial, target, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
      LOG.debug(
          "Verify Appliance model weights [version={}, bytes={}]",
          artifact.version(),
          artifact.bytes());
      return target;
    } finally {
      // Runs on success too; after the move the temporary path is gone, so this does nothing then.
      Files.deleteIfExists(partial);
    }
  }

  Path cached(final Artifact artifact) throws IOException {
    final var target = path(artifact);
    if (!valid(target, artifact)) {
      throw new IOException("Saved Appliance model failed integrity verification");
    }
    return target;
  }

  void confirm(final Selection selection) throws IOException {
    // Temp-then-atomic-move, so a reader sees either the old or the new selection, never partial
    // JSON.
    final var temp = Files.createTempFile(cache, "selection-", ".part");
    try {
      Files.writeString(temp, JSON.toJson(selection));
      Files.move(
          temp,
          cache.resolve("selection.json"),
          StandardCopyOption.ATOMIC_MOVE,
          StandardCopyOption.REPLACE_EXISTING);
    } finally {
      Files.deleteIfExists(temp);
    }
  }

  void retain(final Selection selection) throws IOException {
    // Keeps only the files of current and previous and deletes every other .gguf in the cache;
    // current must be non-null.
    try (final var files = Files.newDirectoryStream(cache, "*.gguf")) {
      for (final var file : files) {
        if (!file.equals(path(selection.current()))
            && (selection.previous() == null || !file.equals(path(selection.previous())))) {
          Files.deleteIfExists(file);
        }
      }
    }
  }

  private Path path(final Artifact artifact) {
    // Named by digest, so identical weights from different descriptors share one file.
    return cache.resolve(artifact.sha256() + ".gguf");
  }

  private static boolean valid(final Path file, final Artifact artifact) throws IOException {
    // Size is checked first so a wrong-length file is rejected without hashing; then the file is
    // streamed 128 KiB at a time.
    if (!Files.isRegularFile(file) || Files.size(file) != artifact.bytes()) {
      return false;
    }
    try (final var input = Files.newInputStream(file)) {
      final var digest = MessageDigest.getInstance("SHA-256");
      final var buffer = new byte[128 * 1024];
      int read;
      while ((read = input.read(buffer)) != -1) {
        digest.update(buffer, 0, read);
      }
      // HexFormat emits lowercase hex, matching the lowercase-only digest the constructor
      // requires.
      return HexFormat.of().formatHex(digest.digest()).equals(artifact.sha256());
    } catch (final GeneralSecurityException impossible) {
      throw new IllegalStateException(impossible);
    }
  }

  /// Requires `HTTP/200`, enforces the declared and streamed byte limit, and waits at most
  /// the given number of seconds for the complete body.
  private <T> T receive(
      final HttpRequest request,
      final HttpResponse.BodySubscriber<T> destination,
      final long limit,
      final int seconds)
      throws IOException, InterruptedException {
    final var future =
        this.http.sendAsync(
            request,
            info -> {
              // Runs once headers arrive: a non-200 status or a Content-Length above the limit
              // fails the exchange; a missing header counts as 0 and is left to bounded.
              if (info.statusCode() != 200
                  || info.headers().firstValueAsLong("Content-Length").orElse(0L) > limit) {
                throw new IllegalStateException(
                    "Unexpected model download response: " + info.statusCode());
              }
              return bounded(destination, limit);
            });
    try {
      // Waits in total up to the given seconds; a handler IllegalStateException arrives wrapped in
      // ExecutionException and becomes IOException.
      return future.get(seconds, TimeUnit.SECONDS).body();
    } catch (final ExecutionException | TimeoutException failure) {
      throw new IOException("Appliance model transfer failed", failure);
    } finally {
      // Already-completed futures ignore cancellation.
      future.cancel(true);
    }
  }

  /**
   * Counts bytes across chunks; once the total passes the limit it cancels upstream and fails the
   * target, so the body stage completes exceptionally. Example: limit 100, chunks 60 then 50, the
   * second brings the total to 110 and is not forwarded.
   */
  private static <T> HttpResponse.BodySubscriber<T> bounded(
      final HttpResponse.BodySubscriber<T> target, final long limit) {
    return new HttpResponse.BodySubscriber<>() {
      private Flow.Subscription subscription;
      private long received;

      @Override
      public CompletionStage<T> getBody() {
        return target.getBody();
      }

      @Override
      public void onSubscribe(final Flow.Subscription value) {
        this.subscription = value;
        target.onSubscribe(value);
      }

      @Override
      public void onNext(final List<ByteBuffer> chunk) {
        for (final var bytes : chunk) {
          received += bytes.remaining();
        }
        if (received > limit) {
          subscription.cancel();
          target.onError(new IOException("Appliance model response exceeds its byte limit"));
        } else {
          // Under the limit every chunk is passed on unchanged.
          target.onNext(chunk);
        }
      }

      @Override
      public void onError(final Throwable error) {
        target.onError(error);
      }

      @Override
      public void onComplete() {
        target.onComplete();
      }
    };
  }
}
