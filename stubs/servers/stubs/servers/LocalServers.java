/*
 * Starts the local replacement servers on 127.0.0.1, at the ports of the endpoints in the app's
 * settings (src/main/res/raw/application_settings.xml), with the sample content in stubs/content.
 */
package stubs.servers;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads each server's port from the endpoint URLs in the settings file, creates the entitlement
 * server before the distribution server that takes it, links the library back with setLibrary,
 * then starts all four; stop shuts them down in a fixed order.
 */
public class LocalServers {

    public static final File SETTINGS = new File("src/main/res/raw/application_settings.xml");
    public static final File CONTENT = new File("stubs/content/folios");

    public final LocalDistributionServer distribution;
    public final LocalEntitlementServer entitlement;
    public final LocalConfigurationServer configuration;
    public final LocalLoggingServer logging;

    private LocalServers(LocalDistributionServer distribution, LocalEntitlementServer entitlement,
                         LocalConfigurationServer configuration, LocalLoggingServer logging) {
        this.distribution = distribution;
        this.entitlement = entitlement;
        this.configuration = configuration;
        this.logging = logging;
    }

    public static LocalServers start() throws IOException {
        return start(CONTENT);
    }

    /** The servers with the folios in this folder (laid out as stubs/content/folios). */
    public static LocalServers start(File content) throws IOException {
        LocalEntitlementServer entitlement = new LocalEntitlementServer(port("EntitlementOrigin"));
        LocalDistributionServer distribution = new LocalDistributionServer(content, port("FulfillmentOrigin"), entitlement);
        entitlement.setLibrary(distribution);
        LocalConfigurationServer configuration = new LocalConfigurationServer(port("ConfigurationServiceOrigin"));
        LocalLoggingServer logging = new LocalLoggingServer(port("LoggingService"));
        entitlement.start();
        distribution.start();
        configuration.start();
        logging.start();
        return new LocalServers(distribution, entitlement, configuration, logging);
    }

    public void stop() {
        distribution.stop();
        entitlement.stop();
        configuration.stop();
        logging.stop();
    }

    /** The port of an endpoint in the app's settings. */
    static int port(String endpoint) throws IOException {
        String settings = new String(Files.readAllBytes(SETTINGS.toPath()), StandardCharsets.UTF_8);
        Matcher matcher = Pattern.compile("<" + endpoint + ">([^<]+)</" + endpoint + ">").matcher(settings);
        if (!matcher.find()) {
            throw new IOException("No " + endpoint + " in " + SETTINGS);
        }
        return URI.create(matcher.group(1).trim()).getPort();
    }
}
