/*
 * Applies the policy's mail hosting to Dovecot: enabled, it writes the accounts and starts
 * Dovecot; disabled, it stops it. What was applied is kept in mail-hosting.json so a restart
 * restores it; closing the worker stops Dovecot.
 */
package neo.appliance;

import com.google.gson.Gson;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class ApplianceMailHostingWorker implements AutoCloseable {
    private static final Logger LOG = LoggerFactory.getLogger(ApplianceMailHostingWorker.class);
    private static final Gson JSON = new Gson();

    private final ApplianceDovecot dovecot;
    private final Path file;
    private ApplianceServicePolicy.MailHosting applied;

    ApplianceMailHostingWorker(ApplianceCloud cloud, ApplianceDovecot dovecot, Path file) {
        this.dovecot = dovecot;
        this.file = file;
        try {
            if (Files.exists(file)) {
                apply(JSON.fromJson(Files.readString(file), ApplianceServicePolicy.MailHosting.class));
            }
        } catch (IOException | RuntimeException failure) {
            LOG.warn("Restore Appliance mail hosting fails [file={}]", file, failure);
        }
    }

    void apply(ApplianceServicePolicy policy) throws IOException {
        apply(policy.mailHosting());
    }

    private synchronized void apply(ApplianceServicePolicy.MailHosting hosting) throws IOException {
        if (hosting == null) {
            return;
        }
        if (!hosting.equals(applied)) {
            if (hosting.enabled()) {
                dovecot.writeAccounts(hosting.accounts());
            } else {
                dovecot.stop();
            }
            ApplianceState.write(file, JSON.toJson(hosting).getBytes(StandardCharsets.UTF_8));
            applied = hosting;
        }
        // Started again when it ended by itself.
        if (hosting.enabled()) {
            dovecot.start();
        }
    }

    @Override
    public void close() {
        dovecot.stop();
    }
}
