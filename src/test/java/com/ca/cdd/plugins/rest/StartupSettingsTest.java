/*
 * Runs the plugin's startup listener and checks the block lists it loads by reading its private
 * static lists through reflection. It then makes one request to a .corp host. The request fails
 * because the host does not resolve, and the thrown exception shows the URL was accepted rather
 * than rejected as malformed.
 */
package com.ca.cdd.plugins.rest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.ca.cdd.plugins.rest.config.PluginContextListener;
import com.ca.cdd.plugins.rest.exceptions.RequestExecutionException;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;

import org.apache.commons.net.util.SubnetUtils;
import org.junit.jupiter.api.Test;

/**
 * Reads src/test/resources/settings.properties. Runs in a JVM of its own (surefire reuseForks=false),
 * since the custom domains can only be set before URL validation is first used.
 */
class StartupSettingsTest {

    /**
     * The fields are static, so get is called with null and no instance is needed.
     */
    private static List<?> listed(String name) throws ReflectiveOperationException {
        Field field = PluginContextListener.class.getDeclaredField(name);
        field.setAccessible(true);
        return (List<?>) field.get(null);
    }

    @Test
    void sortsTheBlackListAndAcceptsTheCustomTopLevelDomain() throws Exception {
        // The listener is called with a null event, so these settings are loaded without a servlet
        // context.
        new PluginContextListener().contextInitialized(null);

        // Each subnet entry is a SubnetUtils.SubnetInfo and is compared by its CIDR signature.
        assertEquals(List.of("10.1.0.0/16"),
                listed("subnets").stream().map(s -> ((SubnetUtils.SubnetInfo) s).getCidrSignature()).toList());
        assertEquals(List.of("192.168.7.7"), listed("ipAddresses"));
        assertEquals(List.of("blocked.example.com"), listed("dnsHostNames"));

        // The exception carries the exact base URL, which proves the request got as far as a
        // lookup.
        RequestExecutionException e = assertThrows(RequestExecutionException.class, () -> Tasks.execute(
                Map.of("baseUrl", "http://nosuchhost.corp"), Map.of("method", "GET")));
        assertEquals("http://nosuchhost.corp", e.getUrl());
    }
}
