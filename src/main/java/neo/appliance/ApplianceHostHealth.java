/*
 * Builds a point-in-time Snapshot of host identity, uptime, CPU, memory, state-volume disk,
 * mounts, DNS and time zone for the Appliance. Each source that cannot be read is recorded as null
 * instead of failing the snapshot, and only InterruptedException from the external commands
 * propagates.
 */
package neo.appliance;

import com.sun.management.OperatingSystemMXBean;

import java.io.IOException;
import java.io.InputStream;
import java.lang.management.ManagementFactory;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileStore;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Samples host, memory, disk, filesystem and clock metrics for the Appliance. */
final class ApplianceHostHealth {
  private static final Logger LOG = LoggerFactory.getLogger(ApplianceHostHealth.class);
  /**
   * Pulls the seconds field from sysctl kern.boottime output, so "{ sec = 12345, usec = 0 }" gives
   * 12345.
   */
  private static final Pattern BOOT_SECONDS = Pattern.compile("\\bsec\\s*=\\s*(\\d+)");

  private record Disk(Long total, Long available) {}

  private final Path stateDirectory;
  /**
   * sample treats a null bean as absent, leaving CPU and memory fields null.
   */
  private final OperatingSystemMXBean system =
      ManagementFactory.getPlatformMXBean(OperatingSystemMXBean.class);

  ApplianceHostHealth(Path stateDirectory) {
    this.stateDirectory = stateDirectory;
  }

  record Snapshot(
      String sampledAt,
      String hostname,
      String osName,
      String osVersion,
      String architecture,
      int processors,
      Long uptimeSeconds,
      Double cpuUsage,
      Long memoryTotalBytes,
      Long memoryAvailableBytes,
      Long diskTotalBytes,
      Long diskAvailableBytes,
      List<ApplianceMountedFilesystems.Mount> mountedFilesystems,
      ApplianceDns.Report dns,
      String timeZone) {}

  Snapshot sample(ApplianceDns.Report dns) throws InterruptedException {
    String os = System.getProperty("os.name");
    String hostname = command("/bin/hostname");
    Disk disk = disk();
    // -1 stands for no bean; the range check below keeps only loads within 0 to 1.
    double load = system == null ? -1 : system.getCpuLoad();
    Long memoryTotal = system == null ? null : capacity(system.getTotalMemorySize());
    Long memoryFree = system == null ? null : capacity(system.getFreeMemorySize());
    List<ApplianceMountedFilesystems.Mount> mountedFilesystems =
        ApplianceMountedFilesystems.sample(os);
    String timeZone = ApplianceSystemClock.reportedTimeZone(os, ApplianceSystemClock::execute);
    Instant now = Instant.now();
    // A DNS report observed after this snapshot's time is dropped; a malformed observedAt throws
    // out of sample.
    if (dns != null && Instant.parse(dns.observedAt()).isAfter(now)) {
      dns = null;
    }
    return new Snapshot(
        now.toString(),
        hostname,
        os,
        System.getProperty("os.version"),
        System.getProperty("os.arch"),
        Runtime.getRuntime().availableProcessors(),
        uptime(os, now),
        load >= 0 && load <= 1 ? load : null,
        memoryTotal,
        memoryFree,
        disk.total(),
        disk.available(),
        mountedFilesystems,
        dns,
        timeZone);
  }

  private Long uptime(String os, Instant now) throws InterruptedException {
    try {
      if (os.equals("Linux")) {
        // The first /proc/uptime field is fractional seconds, so "3600.52 7000.10" gives 3600;
        // NumberFormatException is an IllegalArgumentException and is caught below.
        return capacity((long) Double.parseDouble(Files.readString(Path.of("/proc/uptime")).split("\\s+", 2)[0]));
      }
      if (!os.equals("Mac OS X")) {
        return null;
      }
      String boot = command("/usr/sbin/sysctl", "-n", "kern.boottime");
      if (boot == null) {
        return null;
      }
      Matcher seconds = BOOT_SECONDS.matcher(boot);
      if (!seconds.find()) {
        return null;
      }
      // Uptime is now minus boot time; a boot time in the future turns negative and capacity makes
      // it null.
      return capacity(
          Duration.between(Instant.ofEpochSecond(Long.parseLong(seconds.group(1))), now).getSeconds());
    } catch (IOException | IllegalArgumentException unavailable) {
      LOG.debug("Sample Appliance host uptime [os={}, outcome=unavailable]", os, unavailable);
      return null;
    }
  }

  private Disk disk() {
    try {
      FileStore volume = Files.getFileStore(stateDirectory);
      // Usable space is what this JVM may write on the state volume, not raw free space.
      return new Disk(capacity(volume.getTotalSpace()), capacity(volume.getUsableSpace()));
    } catch (IOException unavailable) {
      LOG.debug(
          "Sample Appliance state volume [path={}, outcome=unavailable]",
          stateDirectory,
          unavailable);
      return new Disk(null, null);
    }
  }

  private String command(String... arguments) throws InterruptedException {
    try {
      Process process =
          new ProcessBuilder(arguments).redirectError(ProcessBuilder.Redirect.DISCARD).start();
      try (InputStream output = process.getInputStream()) {
        // Waits at most one second, reads at most 1024 bytes, and keeps output only if non-blank
        // and at most 255 characters after strip.
        if (process.waitFor(1, TimeUnit.SECONDS) && process.exitValue() == 0) {
          String value = new String(output.readNBytes(1024), StandardCharsets.UTF_8).strip();
          if (!value.isBlank() && value.length() <= 255) {
            return value;
          }
        }
        LOG.debug("Sample Appliance host command [command={}, outcome=unavailable]", arguments[0]);
      } finally {
        // A command still running after the timeout is killed so it does not outlive sampling.
        if (process.isAlive()) {
          process.destroyForcibly();
        }
      }
    } catch (IOException unavailable) {
      LOG.debug("Sample Appliance host command [command={}, outcome=unavailable]", arguments[0], unavailable);
    }
    return null;
  }

  private static Long capacity(long value) {
    // Negative values, which the JMX and file-store APIs use for unknown, become null.
    return value < 0 ? null : value;
  }
}
