/*
 * Builds a Spring context scanning com.ai.ipu.nacos and checks which source supplies each
 * IpuNacosConfigProperty value: Spring properties, JVM system properties or the code's defaults.
 * Each test sets its System properties before creating the context so they are in place when the
 * beans are built. The first test does not clear what it sets, so later tests in the same JVM
 * still see those values.
 */
package com.ai.ipu.nacos.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

public class IpuNacosConfigPropertyTest {
    @Test
    public void springPropertiesComeFirstThenJvmPropertiesThenDefaults() {
        // This address and the one from application.properties differ, so the assertions show
        // which source won.
        System.setProperty("ipu.nacos.server-addr", "jvm-host:1");
        System.setProperty("ipu.nacos.username", "jvm-user");
        System.setProperty("nacos.discovery.register.ip", "client-host");
        try (AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext("com.ai.ipu.nacos")) {
            IpuNacosConfigProperty property = context.getBean(IpuNacosConfigProperty.class);
            // application.properties over ipu.nacos.*
            assertEquals("127.0.0.1:8848", property.getConfigServerAddr());
            assertEquals("127.0.0.1", property.getConfigServerIp());
            assertEquals(8848, property.getConfigServerPort());
            assertEquals(8080, property.getDiscoveryClientPort());
            // a -D system property over application.properties
            assertEquals("client-host", property.getDiscoveryClientIp());
            // empty Spring property: the JVM property, else the code's default
            assertEquals("jvm-user", property.getConfigUsername());
            // The single ipu.nacos.username supplies both the config and the discovery username.
            assertEquals("jvm-user", property.getDiscoveryUsername());
            assertNull(property.getConfigPassword());
            // The config namespace falls back to PUBLIC, while the discovery namespace has no
            // default and stays null.
            assertEquals("PUBLIC", property.getConfigNamespace());
            assertNull(property.getDiscoveryNamespace());
        }
    }

    @Test
    public void emptyRegisterIpAndPortFallBackToTheirJvmProperties() {
        // An empty ip and a port of 0 count as unset, so jvm-client and 9090 from the
        // ipu.nacos.discovery.register.* properties apply instead.
        System.setProperty("nacos.discovery.register.ip", "");
        System.setProperty("nacos.discovery.register.port", "0");
        System.setProperty("ipu.nacos.discovery.register.ip", "jvm-client");
        System.setProperty("ipu.nacos.discovery.register.port", "9090");
        System.setProperty("ipu.nacos.config.namespace", "ns");
        try (AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext("com.ai.ipu.nacos")) {
            IpuNacosConfigProperty property = context.getBean(IpuNacosConfigProperty.class);
            assertEquals("jvm-client", property.getDiscoveryClientIp());
            assertEquals(9090, property.getDiscoveryClientPort());
        } finally {
            // Clears the empty ip, the zero port and the ns namespace; the two
            // ipu.nacos.discovery.register.* properties stay set.
            System.clearProperty("nacos.discovery.register.ip");
            System.clearProperty("nacos.discovery.register.port");
            System.clearProperty("ipu.nacos.config.namespace");
        }
    }
}
