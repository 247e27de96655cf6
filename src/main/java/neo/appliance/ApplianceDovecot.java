/*
 * Runs Dovecot for mail hosting: writes the accounts in passwd-file form, generates a
 * configuration (IMAP with TLS from the certificate and key, listening on the address as host or
 * host:port, mail under the mail directory, internal processes as the current user, who alone can
 * read the accounts file, and mail as that user too unless it is root) and runs the binary in the foreground; stop ends it.
 */
package neo.appliance;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class ApplianceDovecot {
    private static final Logger LOG = LoggerFactory.getLogger(ApplianceDovecot.class);

    private final Path mailDir;
    private final Path binary;
    private final Path certificate;
    private final Path key;
    private final Path accounts;
    private final String address;
    private Process process;

    ApplianceDovecot(Path mailDir, Path binary, Path certificate, Path key, Path accounts, String address) {
        this.mailDir = mailDir;
        this.binary = binary;
        this.certificate = certificate;
        this.key = key;
        this.accounts = accounts;
        this.address = address;
    }

    synchronized void writeAccounts(List<ApplianceServicePolicy.MailAccount> list) throws IOException {
        for (ApplianceServicePolicy.MailAccount account : list) {
            if (!account.user().matches("[A-Za-z0-9._@+-]{1,128}") || account.password().matches(".*[:\\s].*")) {
                throw new IllegalArgumentException("Invalid mail account " + account.user());
            }
        }
        ApplianceState.write(accounts, list.stream().map(account -> account.user() + ":" + account.password() + "::::::\n")
                .collect(Collectors.joining()).getBytes(StandardCharsets.UTF_8));
    }

    synchronized boolean running() {
        return process != null && process.isAlive();
    }

    synchronized void start() throws IOException {
        if (running()) {
            return;
        }
        Path base = mailDir.resolveSibling("dovecot");
        Files.createDirectories(base.resolve("run"));
        Files.createDirectories(mailDir);
        int colon = address.lastIndexOf(':');
        String host = colon < 0 ? address : address.substring(0, colon);
        String port = colon < 0 ? "993" : address.substring(colon + 1);
        String user = System.getProperty("user.name");
        // Dovecot refuses mail sessions as root, so a root daemon keeps mail as the internal user.
        String mailUser = "root".equals(user) ? "dovecot" : user;
        Files.setOwner(mailDir, mailDir.getFileSystem().getUserPrincipalLookupService().lookupPrincipalByName(mailUser));
        Path configuration = base.resolve("dovecot.conf");
        Files.writeString(configuration, """
                protocols = imap
                listen = %s
                base_dir = %s
                state_dir = %s
                log_path = /dev/stderr
                ssl = required
                ssl_cert = <%s
                ssl_key = <%s
                disable_plaintext_auth = yes
                auth_mechanisms = plain login
                first_valid_uid = 0
                mail_location = maildir:%s/%%u
                mail_privileged_group =
                default_login_user = %s
                default_internal_user = %s
                passdb {
                  driver = passwd-file
                  args = %s
                }
                userdb {
                  driver = static
                  args = uid=%s gid=%s home=%s/%%u allow_all_users=yes
                }
                service imap-login {
                  inet_listener imap {
                    port = 0
                  }
                  inet_listener imaps {
                    port = %s
                    ssl = yes
                  }
                }
                """.formatted(host, base.resolve("run"), base, certificate.toAbsolutePath(), key.toAbsolutePath(), mailDir,
                "dovenull", user, accounts.toAbsolutePath(), mailUser, mailUser, mailDir, port));
        process = new ProcessBuilder(binary.toString(), "-F", "-c", configuration.toString())
                .redirectErrorStream(true).redirectOutput(base.resolve("dovecot.log").toFile()).start();
        LOG.info("Start Appliance Dovecot [address={}]", address);
    }

    synchronized void stop() {
        if (process == null) {
            return;
        }
        process.destroy();
        try {
            if (!process.waitFor(10, TimeUnit.SECONDS)) {
                process.destroyForcibly();
            }
        } catch (InterruptedException interrupted) {
            process.destroyForcibly();
            Thread.currentThread().interrupt();
        }
        process = null;
        LOG.info("Stop Appliance Dovecot [address={}]", address);
    }
}
