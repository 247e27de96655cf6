/*
 * Runs management commands for the HTTPS listener. openSession asks the cloud whose cloud cookie
 * it was given, checks the workspace against the appliance's account and opens an appliance
 * session, whose token the browser then sends as the nilo-appliance-session cookie. Refusals are
 * error answers, not failures.
 */
package neo.appliance;

import java.io.IOException;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class ApplianceManagement {
    private static final Logger LOG = LoggerFactory.getLogger(ApplianceManagement.class);

    private final ApplianceAccounts accounts;
    private final ApplianceCloud cloud;
    private final ApplianceCloudSessions sessions = new ApplianceCloudSessions();

    ApplianceManagement(ApplianceAccounts accounts, ApplianceCloud cloud) {
        this.accounts = accounts;
        this.cloud = cloud;
    }

    ApplianceCloudSessions cloudSessions() {
        return sessions;
    }

    Map<String, String> dispatch(ManagementProtocol.Request request) throws IOException, InterruptedException {
        if (!"openSession".equals(request.command())) {
            return Map.of("error", "unknownCommand");
        }
        if (request.cloudCookie() == null || request.cloudCookie().isBlank()) {
            throw new IllegalArgumentException("openSession needs a cloud cookie");
        }
        ApplianceCloud.Identity identity = cloud.session(request.cloudCookie());
        if (identity == null) {
            return Map.of("error", "cloudSessionRejected");
        }
        if (!accounts.admit(identity.workspace())) {
            LOG.info("Refuse Appliance session [workspace={}, reason=other_workspace]", identity.workspace());
            return Map.of("error", "otherWorkspace");
        }
        String token = sessions.open(request.cloudCookie(), identity.workspace(), identity.user());
        if (token == null) {
            return Map.of("error", "sessionsFull");
        }
        LOG.info("Open Appliance session [workspace={}]", identity.workspace());
        return Map.of("session", token);
    }
}
