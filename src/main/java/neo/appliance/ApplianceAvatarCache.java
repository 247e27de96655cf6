/*
 * Keeps each user's most recent image-typed body that passes through capture and serves it back at
 * /profile/avatar. capture forwards a streamed body unchanged while copying up to 512 KiB of it.
 * After the stream completes, remember stores the copy as "type\n" followed by the bytes, in a
 * file named by hashing the user. serve reads that file on a blocking-friendly scheduler and
 * returns it with no-store, nosniff and sandboxing headers. When no valid file exists, it returns
 * a built-in SVG placeholder instead.
 */
package neo.appliance;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufUtil;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpMethod;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.Arrays;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;
import reactor.core.scheduler.Schedulers;
import reactor.netty.http.server.HttpServerResponse;

final class ApplianceAvatarCache {
    static final String PATH = "/profile/avatar";
    private static final Logger LOG = LoggerFactory.getLogger(ApplianceAvatarCache.class);
    /**
     * 512 × 1024 = 524288 bytes per stored image.
     */
    private static final int MAX_IMAGE_BYTES = 512 * 1024;
    /**
     * The type line's newline must fall within the first 32 bytes, so a stored type is at most 31
     * bytes.
     */
    private static final int MAX_TYPE_BYTES = 32;
    private static final Set<String> IMAGE_TYPES = Set.of("image/jpeg", "image/png", "image/webp",
            "image/svg+xml");
    private static final Avatar PLACEHOLDER = new Avatar("image/svg+xml", """
            <svg xmlns="http://www.w3.org/2000/svg" viewBox="0 0 96 96" fill="#536477">
              <rect width="96" height="96" fill="#e3e9ef"/>
              <circle cx="48" cy="36" r="16"/>
              <path d="M17 83a31 31 0 0 1 62 0z"/>
            </svg>
            """.getBytes(StandardCharsets.UTF_8));

    private final Path directory;

    ApplianceAvatarCache(Path directory) {
        this.directory = directory;
    }

    Mono<Void> serve(String user, HttpMethod method, HttpServerResponse response) {
        // A blank user is refused with 403 before the method is checked.
        if (user.isBlank()) {
            return response.status(403).send().then();
        }
        if (!HttpMethod.GET.equals(method) && !HttpMethod.HEAD.equals(method)) {
            return response.status(405).send().then();
        }
        // File reading runs on boundedElastic so the Netty event loop is not blocked.
        return Mono.fromCallable(() -> read(user))
                .subscribeOn(Schedulers.boundedElastic())
                .flatMap(avatar -> {
                    response.header(HttpHeaderNames.CONTENT_TYPE, avatar.type())
                            .header(HttpHeaderNames.CACHE_CONTROL, "private, no-store")
                            .header(HttpHeaderNames.CONTENT_LENGTH, Integer.toString(avatar.bytes().length))
                            .header("X-Content-Type-Options", "nosniff")
                            .header("Content-Security-Policy", "default-src 'none'; sandbox");
                    // HEAD sends the headers, including the real Content-Length, without a body.
                    return Mono.<Void>from(HttpMethod.HEAD.equals(method)
                            ? response.send()
                            : response.sendByteArray(Mono.just(avatar.bytes())));
                });
    }

    Flux<ByteBuf> capture(String user, String contentType, Flux<ByteBuf> body) {
        if (user.isBlank() || contentType == null) {
            return body;
        }
        // Drops parameters, e.g. "image/png; charset=x" becomes "image/png"; the match against
        // IMAGE_TYPES is exact and case-sensitive.
        String type = contentType.split(";", 2)[0].trim();
        if (!IMAGE_TYPES.contains(type)) {
            return body;
        }
        ByteArrayOutputStream collected = new ByteArrayOutputStream();
        AtomicBoolean oversized = new AtomicBoolean();
        // doOnNext copies chunk bytes without moving the reader index, so downstream still
        // receives every chunk intact.
        return body.doOnNext(chunk -> {
            if (oversized.get()) {
                return;
            }
            // Comparing against the remaining space avoids overflow. With 500000 bytes collected
            // and a 30000-byte chunk, only 24288 bytes remain, so the copy is cleared and marked
            // oversized. An image of exactly 524288 bytes is kept.
            if (chunk.readableBytes() > MAX_IMAGE_BYTES - collected.size()) {
                collected.reset();
                oversized.set(true);
            } else {
                collected.writeBytes(ByteBufUtil.getBytes(chunk, chunk.readerIndex(), chunk.readableBytes(), false));
            }
        }).concatWith(Mono.fromRunnable(() -> remember(user, type, collected))
                .subscribeOn(Schedulers.boundedElastic())
                .then(Mono.empty()));
    }

    private void remember(String user, String type, ByteArrayOutputStream image) {
        // An empty copy, from an empty or oversized body, leaves any earlier file in place.
        if (image.size() == 0 || image.size() > MAX_IMAGE_BYTES) {
            return;
        }
        try {
            // Creates the directory with owner-only permissions.
            Files.createDirectories(directory,
                    PosixFilePermissions.asFileAttribute(PosixFilePermissions.fromString("rwx------")));
            ByteArrayOutputStream stored = new ByteArrayOutputStream(image.size() + MAX_TYPE_BYTES);
            stored.writeBytes((type + "\n").getBytes(StandardCharsets.UTF_8));
            image.writeTo(stored);
            ApplianceState.write(file(user), stored.toByteArray());
        } catch (IOException failure) {
            // Storage failures are only logged at debug level, because the proxied response has
            // already streamed.
            LOG.debug("Cache Appliance viewer avatar fails", failure);
        }
    }

    private Avatar read(String user) {
        try (InputStream input = Files.newInputStream(file(user))) {
            // Reads one byte more than the largest valid file, so an over-long file shows up as a
            // length above MAX_IMAGE_BYTES.
            byte[] stored = input.readNBytes(MAX_IMAGE_BYTES + MAX_TYPE_BYTES + 1);
            // Only the first newline is examined; for "image/png\n" followed by 100 bytes, the
            // newline is at index 9 and the length is 100, so the image is returned.
            for (int index = 0; index < Math.min(MAX_TYPE_BYTES, stored.length); index++) {
                if (stored[index] != '\n') {
                    continue;
                }
                String type = new String(stored, 0, index, StandardCharsets.UTF_8);
                int length = stored.length - index - 1;
                if (IMAGE_TYPES.contains(type) && length > 0 && length <= MAX_IMAGE_BYTES) {
                    return new Avatar(type, Arrays.copyOfRange(stored, index + 1, stored.length));
                }
                break;
            }
            LOG.debug("Read Appliance viewer avatar fails [reason=invalid_snapshot]");
            return PLACEHOLDER;
        } catch (NoSuchFileException missing) {
            return PLACEHOLDER;
        } catch (IOException failure) {
            LOG.debug("Read Appliance viewer avatar fails", failure);
            return PLACEHOLDER;
        }
    }

    private Path file(String user) {
        // The file name is the user's hash, so the raw user string never becomes part of the path.
        return directory.resolve(ApplianceCrypto.hash(user) + ".avatar");
    }

    private record Avatar(String type, byte[] bytes) {
    }
}
