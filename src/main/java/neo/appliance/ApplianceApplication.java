/*
 * Starts a non-web Spring context that builds the appliance's components from properties and
 * blocks until the daemon shuts down. main checks the arguments: an optional leading
 * "--state-directory PATH" pair, then at most one website-port option. It fixes the state
 * directory and passes it to the context as a property. The bean methods read that property back
 * through stateDirectory. The model service, Dovecot and process-event beans exist only when their
 * properties are set, and their dependents take them as Optional, passing null or false flags when
 * absent. Component scanning picks up only @Configuration classes in this package.
 */
package neo.appliance;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Map;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.SpringBootConfiguration;
import org.springframework.boot.WebApplicationType;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.FilterType;
import org.springframework.core.env.Environment;

@SpringBootConfiguration(proxyBeanMethods = false)
@ComponentScan(basePackageClasses = ApplianceApplication.class, useDefaultFilters = false, includeFilters = {
        @ComponentScan.Filter(type = FilterType.ANNOTATION, classes = Configuration.class) })
public class ApplianceApplication {
    private static final Logger LOG = LoggerFactory.getLogger(ApplianceApplication.class);
    private static final String WEBSITE_PORT = "nilo.appliance.website.port";

    public static void main(String[] args) {
        // customState needs both the flag and its value; a lone "--state-directory" stays in
        // options and fails the port check below.
        boolean customState = args.length >= 2 && "--state-directory".equals(args[0]);
        String[] options = Arrays.copyOfRange(args, customState ? 2 : 0, args.length);
        // The only accepted option is the website port, e.g. {"--state-directory", "/tmp/s",
        // "--nilo.appliance.website.port=8080"} leaves one option and passes, while any other flag
        // prints the usage line and exits with status 1.
        if (options.length > 1 || Arrays.stream(options).anyMatch(option ->
                !option.startsWith("--" + WEBSITE_PORT + "="))) {
            System.err.println("Usage: NiloAppliance [--state-directory PATH] [--"
                    + WEBSITE_PORT + "=PORT]");
            System.exit(1);
        }
        // A relative path is resolved against the working directory at startup, so the
        // state-directory property and the log file path are absolute.
        Path state = Path.of(customState ? args[1] : "/var/db/nilo-appliance").toAbsolutePath();
        try (ConfigurableApplicationContext context = new SpringApplicationBuilder(ApplianceApplication.class)
                .web(WebApplicationType.NONE)
                .initializers(next -> ApplianceSystemClock.check())
                .properties(Map.of("spring.config.name", "nilo-appliance",
                        "nilo.appliance.state-directory", state.toString(),
                        "logging.file.name", state.resolve("appliance.log").toString()))
                .run(options)) {
            // Blocks the main thread; when this returns, try-with-resources closes the context and
            // destroys its beans.
            context.getBean(ApplianceDaemon.class).awaitShutdown();
        } catch (Exception e) {
            LOG.error("Run Nilo Appliance fails", e);
            System.exit(1);
        }
    }

    @Bean
    ApplianceAccounts applianceAccounts(Environment environment) throws IOException {
        return new ApplianceAccounts(stateDirectory(environment));
    }

    @Bean
    ApplianceCloud applianceCloud(Environment environment, Optional<ApplianceModelService> model,
                                  Optional<ApplianceDovecot> dovecot) throws IOException {
        // Model readiness is a supplier evaluated on each call, while model and Dovecot presence
        // are fixed when the bean is wired.
        return new ApplianceCloud(stateDirectory(environment), environment.getProperty("nilo.appliance.cloud.origin"),
                () -> model.filter(ApplianceModelService::modelReady).isPresent(), model.isPresent(),
                dovecot.isPresent());
    }

    // Created only when the socket property is set, so the getRequiredProperty call for the socket
    // cannot fail for a missing value.
    @Bean
    @ConditionalOnProperty(name = "nilo.appliance.process-events.socket")
    ApplianceProcessEvents applianceProcessEvents(Environment environment, ApplianceCloud cloud,
                                                  ApplianceMcpGateway mcp) throws IOException {
        String prefix = "nilo.appliance.process-events.";
        String directory = environment.getProperty(prefix + "enrollment-directory");
        ApplianceSidecarEnrollment enrollment = new ApplianceSidecarEnrollment(
                environment.getProperty(prefix + "senders", ""), directory == null ? null : Path.of(directory));
        // MCP gateway authorization is delegated to the enrollment before the intake is built.
        mcp.configureAuthorization(enrollment::authority);
        String packageSocket = environment.getProperty(prefix + "package-socket");
        ApplianceProcessEvents intake = new ApplianceProcessEvents(
                Path.of(environment.getRequiredProperty(prefix + "socket")),
                packageSocket == null ? null : Path.of(packageSocket),
                stateDirectory(environment).resolve("process-events"), enrollment, cloud::reportProcessEvent, mcp);
        // If publishing the discovery file fails, Spring never receives the intake and will not
        // destroy it, so it is closed here before the original IOException is rethrown.
        try {
            String discovery = environment.getProperty(prefix + "discovery-file");
            if (discovery != null) {
                intake.publishSocket(Path.of(discovery));
            }
            return intake;
        } catch (IOException failure) {
            try {
                intake.close();
            } catch (InterruptedException interrupted) {
                // Restores the interrupt flag; any close failure is attached to the original
                // exception as suppressed rather than replacing it.
                Thread.currentThread().interrupt();
                failure.addSuppressed(interrupted);
            } catch (IOException shutdown) {
                failure.addSuppressed(shutdown);
            }
            throw failure;
        }
    }

    @Bean
    @ConditionalOnProperty(name = "nilo.appliance.metal-runtime")
    ApplianceModelService applianceModelService(Environment environment) {
        return new ApplianceModelService(stateDirectory(environment),
                Path.of(environment.getRequiredProperty("nilo.appliance.metal-runtime")),
                environment.getProperty("nilo.appliance.model.channel"),
                environment.getProperty("nilo.appliance.model.signing-key"));
    }

    // An empty destroyMethod stops Spring from inferring a close or shutdown method for this bean;
    // the bean is created only when all five Dovecot properties are present.
    @Bean(destroyMethod = "")
    @ConditionalOnProperty(prefix = "nilo.appliance.dovecot", name = {"binary", "certificate", "key",
            "accounts", "address"})
    ApplianceDovecot applianceDovecot(Environment environment) {
        String prefix = "nilo.appliance.dovecot.";
        return new ApplianceDovecot(stateDirectory(environment).resolve("mail"),
                Path.of(environment.getRequiredProperty(prefix + "binary")),
                Path.of(environment.getRequiredProperty(prefix + "certificate")),
                Path.of(environment.getRequiredProperty(prefix + "key")),
                Path.of(environment.getRequiredProperty(prefix + "accounts")),
                environment.getRequiredProperty(prefix + "address"));
    }

    @Bean
    ApplianceManagement applianceManagement(ApplianceAccounts accounts, ApplianceCloud cloud) {
        return new ApplianceManagement(accounts, cloud);
    }

    @Bean
    ApplianceHttpsServer applianceHttpsServer(Environment environment, ApplianceManagement management,
                                              ApplianceCloud cloud, Optional<ApplianceModelService> model,
                                              ApplianceMcpGateway mcp) throws Exception {
        // Without a model service the chat gets a null inference; otherwise each chat call is
        // forwarded to the service together with the MCP gateway.
        ApplianceLocalChat chat = new ApplianceLocalChat(model
                .map(service -> (ApplianceLocalChat.Inference) (deadline, prompt, receipts) ->
                        service.chat(deadline, prompt, mcp, receipts))
                .orElse(null));
        return new ApplianceHttpsServer(stateDirectory(environment), management, cloud.origin(), 8443, false, chat);
    }

    @Bean
    ApplianceWebsite applianceWebsite(ApplianceSiteContent site, Environment environment, ApplianceCloud cloud,
                                      ApplianceMcpGateway mcp) throws IOException {
        // A development port takes priority and binds to loopback with no range check; otherwise
        // website.port is used, defaulting to 80, and is bound on all interfaces. For example,
        // website.port=0 with no development port throws, while a development port of 0 is
        // accepted.
        Integer localPort = environment.getProperty("nilo.appliance.development.website-port", Integer.class);
        int port = localPort == null
                ? environment.getProperty(WEBSITE_PORT, Integer.class, 80) : localPort;
        if (localPort == null && (port < 1 || port > 65535)) {
            throw new IllegalArgumentException(WEBSITE_PORT + " must be between 1 and 65535");
        }
        ApplianceClaudeExtension extension = new ApplianceClaudeExtension(cloud.siteCacheIdentity());
        return new ApplianceWebsite(localPort == null ? "0.0.0.0" : "127.0.0.1", port, site, mcp, extension);
    }

    @Bean
    ApplianceSiteContent applianceSiteContent(Environment environment, ApplianceCloud cloud) {
        return new ApplianceSiteContent(stateDirectory(environment).resolve("website.json"),
                cloud.siteCacheIdentity());
    }

    @Bean
    ApplianceMcpGateway applianceMcpGateway(Environment environment, ApplianceCloud cloud) {
        // The installation reference is supplied lazily through a method reference to the cloud
        // bean.
        return new ApplianceMcpGateway(stateDirectory(environment).resolve("mcp-capture.json"),
                cloud::installationReference);
    }

    @Bean
    ApplianceDaemon applianceDaemon(ApplianceCloud cloud, ApplianceHttpsServer home, ApplianceSiteContent site,
                                    ApplianceWebsite website, Optional<ApplianceModelService> model,
                                    Optional<ApplianceDovecot> dovecot, ApplianceMcpGateway mcp,
                                    Optional<ApplianceProcessEvents> processEvents, Environment environment)
            throws IOException {
        // The cloud is given the MCP gateway and website before the daemon is built.
        cloud.configureMcp(mcp, website);
        // The email worker is created only with a model service, and the mail-hosting worker only
        // with Dovecot, which keeps its state in mail-hosting.json.
        return new ApplianceDaemon(cloud, site,
                model.map(service -> new ApplianceEmailWorker(cloud, service)).orElse(null),
                dovecot.map(service -> new ApplianceMailHostingWorker(cloud, service,
                        stateDirectory(environment).resolve("mail-hosting.json"))).orElse(null),
                home, website, model.orElse(null));
    }

    // Reads the property set in main; getRequiredProperty throws IllegalStateException if it is
    // absent.
    private static Path stateDirectory(Environment environment) {
        return Path.of(environment.getRequiredProperty("nilo.appliance.state-directory"));
    }
}
