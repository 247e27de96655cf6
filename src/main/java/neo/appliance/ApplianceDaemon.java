/*
 * Runs the appliance: starts the HTTPS listener and the website, sends the heartbeat at once and
 * then every minute on its own thread, and hands each service policy to the site content, the
 * email worker and the mail-hosting worker. A failed heartbeat is logged and retried on the next
 * round. awaitShutdown blocks until close, which stops the loop and closes every component.
 */
package neo.appliance;

import java.io.IOException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class ApplianceDaemon implements AutoCloseable {
    private static final Logger LOG = LoggerFactory.getLogger(ApplianceDaemon.class);
    private static final long HEARTBEAT_SECONDS = 60;

    private final ApplianceCloud cloud;
    private final ApplianceSiteContent site;
    private final ApplianceEmailWorker emailWorker;
    private final ApplianceMailHostingWorker mailHostingWorker;
    private final ApplianceHttpsServer home;
    private final ApplianceWebsite website;
    private final ApplianceModelService model;
    private final CountDownLatch stopped = new CountDownLatch(1);
    private final ScheduledExecutorService heartbeats = Executors.newSingleThreadScheduledExecutor(
            Thread.ofPlatform().daemon().name("appliance-heartbeat").factory());

    ApplianceDaemon(ApplianceCloud cloud, ApplianceSiteContent site, ApplianceEmailWorker emailWorker,
                    ApplianceMailHostingWorker mailHostingWorker, ApplianceHttpsServer home,
                    ApplianceWebsite website, ApplianceModelService model) throws IOException {
        this.cloud = cloud;
        this.site = site;
        this.emailWorker = emailWorker;
        this.mailHostingWorker = mailHostingWorker;
        this.home = home;
        this.website = website;
        this.model = model;
        home.start();
        website.start();
        heartbeats.scheduleWithFixedDelay(this::heartbeat, 0, HEARTBEAT_SECONDS, TimeUnit.SECONDS);
    }

    /** One round: heartbeat, then the policy goes to every component that applies it. */
    void heartbeat() {
        try {
            ApplianceServicePolicy policy = cloud.heartbeat(model);
            site.apply(policy);
            if (emailWorker != null) {
                emailWorker.apply(policy);
            }
            if (mailHostingWorker != null) {
                mailHostingWorker.apply(policy);
            }
        } catch (InterruptedException interrupted) {
            Thread.currentThread().interrupt();
        } catch (Exception failure) {
            LOG.warn("Send Appliance heartbeat fails [retrySeconds={}]", HEARTBEAT_SECONDS, failure);
        }
    }

    void awaitShutdown() throws InterruptedException {
        stopped.await();
    }

    @Override
    public void close() {
        heartbeats.shutdownNow();
        home.close();
        website.close();
        if (emailWorker != null) {
            emailWorker.close();
        }
        if (mailHostingWorker != null) {
            mailHostingWorker.close();
        }
        if (model != null) {
            model.close();
        }
        LOG.info("Stop Appliance daemon");
        stopped.countDown();
    }
}
