/*
 * The public website's pages as the cloud's policy last sent them, kept in website.json so the
 * site serves them again after a restart. Each page's ETag derives from the site cache identity.
 */
package neo.appliance;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class ApplianceSiteContent {
    private static final Logger LOG = LoggerFactory.getLogger(ApplianceSiteContent.class);
    private static final Gson JSON = new Gson();

    private final Path file;
    private final String siteCacheIdentity;
    /**
     * Volatile and always replaced whole, never changed in place, so server threads reading pages
     * see either the old map or the new one.
     */
    private volatile Map<String, ApplianceServicePolicy.Page> pages = Map.of();

    ApplianceSiteContent(Path file, String siteCacheIdentity) {
        this.file = file;
        this.siteCacheIdentity = siteCacheIdentity;
        // An unreadable or malformed file, including JSON null (Map.copyOf then throws), is logged
        // and leaves the site empty until the next policy.
        try {
            if (Files.exists(file)) {
                pages = Map.copyOf(JSON.fromJson(Files.readString(file),
                        new TypeToken<Map<String, ApplianceServicePolicy.Page>>() {}.getType()));
            }
        } catch (IOException | RuntimeException unreadable) {
            LOG.warn("Read Appliance website content fails [file={}]", file, unreadable);
        }
    }

    void apply(ApplianceServicePolicy policy) throws IOException {
        // A policy without a website keeps the current pages; an equal map skips the disk write.
        if (policy.website() == null || policy.website().equals(pages)) {
            return;
        }
        // The file is written before the map is swapped, so a failed write throws while the old
        // pages are still served.
        ApplianceState.write(file, JSON.toJson(policy.website()).getBytes(StandardCharsets.UTF_8));
        pages = Map.copyOf(policy.website());
        LOG.info("Update Appliance website content [pages={}]", pages.size());
    }

    ApplianceServicePolicy.Page page(String path) {
        return pages.get(path);
    }

    String etag(ApplianceServicePolicy.Page page) {
        // The hash input joins the cache identity, type and body, so a change to any of them
        // changes the input. The first 32 characters are kept and wrapped in quotes, as HTTP
        // entity tags require.
        return "\"" + ApplianceCrypto.hash(siteCacheIdentity + page.type() + page.body()).substring(0, 32) + "\"";
    }
}
