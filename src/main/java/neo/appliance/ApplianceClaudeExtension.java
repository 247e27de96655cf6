/*
 * The Claude extension descriptor that the website offers: it points Claude at this appliance's
 * MCP endpoint and is versioned by the site cache identity, so a new installation is a new version.
 */
package neo.appliance;

import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;

final class ApplianceClaudeExtension {
    static final String PATH = "/claude-extension.json";

    private final String siteCacheIdentity;

    ApplianceClaudeExtension(String siteCacheIdentity) {
        this.siteCacheIdentity = siteCacheIdentity;
    }

    byte[] descriptor(String mcpEndpoint) {
        JsonObject server = new JsonObject();
        server.addProperty("type", "http");
        server.addProperty("url", mcpEndpoint);
        JsonObject servers = new JsonObject();
        servers.add("nilo-appliance", server);
        JsonObject descriptor = new JsonObject();
        descriptor.addProperty("name", "nilo-appliance");
        descriptor.addProperty("version", "1.0.0+" + siteCacheIdentity.substring(0, 12));
        descriptor.addProperty("description", "Tools of this Nilo Appliance's local sidecars");
        descriptor.add("mcpServers", servers);
        return descriptor.toString().getBytes(StandardCharsets.UTF_8);
    }
}
