/*
 * The service policy that the cloud answers to each heartbeat: whether email (and with it the
 * local model) is enabled, whether the model is chosen by hand, the model command, mail hosting
 * with its accounts, and the public website's pages. read parses the answer; Gson builds the
 * records through their constructors, so an Artifact outside its bounds fails the policy.
 */
package neo.appliance;

import com.google.gson.Gson;

import java.util.List;
import java.util.Map;
import java.util.UUID;

record ApplianceServicePolicy(boolean emailEnabled, boolean manualModelSelection, ModelCommand modelCommand,
                              MailHosting mailHosting, Map<String, Page> website) {
    private static final Gson JSON = new Gson();

    enum Reasoning { OFF, MINIMUM, ON }

    record ModelCommand(UUID revision, Model model) {}

    record Model(ApplianceModelStore.Artifact artifact) {}

    /** Accounts carry the password hash as the cloud gives it, e.g. "{SHA512-CRYPT}$6$...". */
    record MailHosting(boolean enabled, List<MailAccount> accounts) {}

    record MailAccount(String user, String password) {}

    record Page(String type, String body) {}

    static ApplianceServicePolicy read(String json) {
        ApplianceServicePolicy policy = JSON.fromJson(json, ApplianceServicePolicy.class);
        if (policy == null) {
            throw new IllegalArgumentException("The cloud sent no Appliance service policy");
        }
        return policy;
    }
}
