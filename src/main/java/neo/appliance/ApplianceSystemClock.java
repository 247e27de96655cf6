/*
 * Clock checks for the appliance: check refuses a start while the system clock is obviously wrong
 * (before the build's date), execute runs a short command and returns its trimmed output, and
 * reportedTimeZone reads the zone id from the /etc/localtime link on Linux and Mac OS X.
 */
package neo.appliance;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.concurrent.TimeUnit;

final class ApplianceSystemClock {
    /** The day this build was made; a clock before it cannot be right. */
    static final Instant BUILD_DATE = Instant.parse("2026-12-23T00:00:00Z");

    @FunctionalInterface
    interface Runner {
        String execute(String... command) throws InterruptedException;
    }

    private ApplianceSystemClock() {}

    static void check() {
        if (Instant.now().isBefore(BUILD_DATE)) {
            throw new IllegalStateException("The system clock is set before " + BUILD_DATE
                    + "; set the clock before starting the Nilo Appliance");
        }
    }

    static String execute(String... command) throws InterruptedException {
        try {
            Process process = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.DISCARD).start();
            try (InputStream output = process.getInputStream()) {
                byte[] bytes = output.readNBytes(4096);
                if (!process.waitFor(2, TimeUnit.SECONDS) || process.exitValue() != 0) {
                    return null;
                }
                return new String(bytes, StandardCharsets.UTF_8).strip();
            } finally {
                process.destroyForcibly();
            }
        } catch (IOException unavailable) {
            return null;
        }
    }

    static String reportedTimeZone(String os, Runner runner) throws InterruptedException {
        if (!"Linux".equals(os) && !"Mac OS X".equals(os)) {
            return null;
        }
        String link = runner.execute("readlink", "/etc/localtime");
        int zoneinfo = link == null ? -1 : link.indexOf("zoneinfo/");
        return zoneinfo < 0 || link.length() == zoneinfo + 9 ? null : link.substring(zoneinfo + 9);
    }
}
