/*
 * Holds appliance login sessions in memory, keyed by a hash of a random hex token that only the
 * caller holds in plain form. Each session carries a cloud cookie, workspace, user, an eight-hour
 * expiry and an optional release-affinity cookie that is appended to the upstream cookie header.
 * Every map access is synchronized on the instance, and expired entries are purged when opening
 * and dropped when found on lookup.
 */
package neo.appliance;

import java.time.Duration;
import java.time.Instant;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

final class ApplianceCloudSessions {
    static final String COOKIE = "nilo-appliance-session";

    private static final Duration LIFETIME = Duration.ofHours(8);
    private static final int MAX_SESSIONS = 128;
    private static final Pattern RELEASE_COOKIE = Pattern.compile(
            "nilo_release_(?:blue|green)=[A-Za-z0-9._-]+");

    private final Map<String, Session> sessions = new HashMap<>();

    synchronized String open(String cloudCookie, String workspace, String user) {
        Instant now = Instant.now();
        // Purges expired sessions first so that they do not count toward the 128-session cap; when
        // the cap is reached, open returns null.
        sessions.values().removeIf(session -> !session.expiresAt().isAfter(now));
        if (sessions.size() >= MAX_SESSIONS) {
            return null;
        }
        String token = HexFormat.of().formatHex(ApplianceCrypto.randomBytes());
        sessions.put(ApplianceCrypto.hash(token), new Session(cloudCookie, workspace, user, now.plus(LIFETIME)));
        return token;
    }

    synchronized Session find(String token) {
        // Tokens that are not 64 characters long are rejected without being hashed; close applies
        // the same length rule.
        if (token == null || token.length() != 64) {
            return null;
        }
        String key = ApplianceCrypto.hash(token);
        Session session = sessions.get(key);
        if (session == null) {
            return null;
        }
        if (!session.expiresAt().isAfter(Instant.now())) {
            sessions.remove(key);
            return null;
        }
        return session;
    }

    synchronized void close(String token) {
        if (token != null && token.length() == 64) {
            sessions.remove(ApplianceCrypto.hash(token));
        }
    }

    synchronized void clear() {
        sessions.clear();
    }

    static final class Session {
        private final String cloudCookie;
        private final String workspace;
        private final String user;
        private final Instant expiresAt;
        /**
         * volatile because acceptReleaseAffinity may set it while other threads read it without
         * the instance lock.
         */
        private volatile String release;

        Session(String cloudCookie, String workspace, String user, Instant expiresAt) {
            this.cloudCookie = cloudCookie;
            this.workspace = workspace;
            this.user = user;
            this.expiresAt = expiresAt;
        }

        String workspace() {
            return workspace;
        }

        String user() {
            return user;
        }

        Instant expiresAt() {
            return expiresAt;
        }

        String upstreamCookies() {
            String slot = release;
            // For example, cloud cookie "a=b" with release "nilo_release_blue=x1" gives "a=b;
            // nilo_release_blue=x1".
            return slot == null ? cloudCookie : cloudCookie + "; " + slot;
        }

        void acceptReleaseAffinity(List<String> cookies) {
            for (String cookie : cookies) {
                // Takes the name=value pair before any attributes; when several cookies match, the
                // last one wins.
                String pair = cookie.split(";", 2)[0];
                if (RELEASE_COOKIE.matcher(pair).matches()) {
                    release = pair;
                }
            }
        }
    }
}
