/*
 * Runs INacosService against an in-memory NacosServer on a free port, with one Spring context
 * built for the whole class. Each test publishes under its own dataId, so state on the shared
 * server does not carry over between tests. The watch tests and the namespace test rebuild the
 * client through resetService before relying on new listeners or changed settings. Injection tests
 * read the flattened XML back through parseIpuConfig on the Target and StaticTarget classes.
 */
package com.ai.ipu.nacos.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ai.ipu.nacos.INacosService;
import com.ai.ipu.nacos.entity.NacosService;
import com.ai.ipu.nacos.entity.RegisterServer;
import com.alibaba.nacos.api.config.listener.AbstractListener;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import nacos.NacosServer;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

public class IpuNacosServiceImplTest {
    private static final String GROUP = "DEFAULT_GROUP";
    /**
     * Flattened by the service, this gives config/app/timeout=30 and config/app@name=demo, which
     * the injection tests check.
     */
    private static final String XML = "<config><app name=\"demo\"><timeout>30</timeout></app></config>";

    /**
     * All tests share these four fields; start creates them once and stop releases them.
     */
    private static NacosServer server;
    private static AnnotationConfigApplicationContext context;
    private static INacosService nacos;
    private static String address;

    /** A caller's config object. */
    public static class Target {
        /**
         * Set by parseIpuConfig; the tests check the map entries and the source label, which the
         * service passes as "nacos".
         */
        Map<String, String> values;
        String source;

        public void parseIpuConfig(Map<String, String> all, String source) {
            this.values = all;
            this.source = source;
        }
    }

    /** A config class injected by name. */
    public static class StaticTarget {
        /**
         * Static, because the service calls the static method without an instance; the test reads
         * the map back afterwards.
         */
        static Map<String, String> values;

        public static void parseIpuConfig(Map<String, String> all, String source) {
            values = all;
        }
    }

    /** A listener that queues what it receives. */
    static class QueueListener extends AbstractListener {
        final BlockingQueue<String> received = new LinkedBlockingQueue<>();

        @Override
        public void receiveConfigInfo(String configInfo) {
            received.add(configInfo);
        }

        /**
         * Waits for a delivery equal to expected and discards different ones on the way; fails
         * once 20 s pass with nothing new.
         */
        void await(String expected) throws InterruptedException {
            for (String text = null; !expected.equals(text); ) {
                text = received.poll(20, TimeUnit.SECONDS);
                if (text == null) {
                    fail("the listener did not receive " + expected);
                }
            }
        }
    }

    @BeforeClass
    public static void start() throws Exception {
        // Port 0 lets the system pick a free port, and getPort then returns the one actually
        // bound.
        server = NacosServer.start(0);
        address = "127.0.0.1:" + server.getPort();
        // Set before the context is created, so the beans built from it connect to this server.
        System.setProperty("nacos.config.server-addr", address);
        System.setProperty("nacos.discovery.server-addr", address);
        context = new AnnotationConfigApplicationContext("com.ai.ipu.nacos");
        nacos = context.getBean(INacosService.class);
    }

    @AfterClass
    public static void stop() {
        // Closes the context before stopping the server that its client connects to.
        context.close();
        server.stop();
    }

    @Test
    public void publishStoresTheConfiguration() throws Exception {
        nacos.pushConfigToServer("publish.xml", GROUP, XML);
        // The service publishes into tenant PUBLIC, the default config namespace, so the server
        // stores the content under that key.
        assertEquals(XML, server.getConfig("PUBLIC", GROUP, "publish.xml"));
    }

    @Test
    public void pullReadsThePublishedTextAndNullForAMissingDataId() throws Exception {
        nacos.pushConfigToServer("pull.xml", GROUP, XML);
        assertEquals(XML, nacos.pullFromServer("pull.xml", GROUP, 3000));
        // The server answers 404 for an unknown dataId, and the service returns that as null.
        assertNull(nacos.pullFromServer("never-published.xml", GROUP, 3000));
    }

    /**
     * A client holds one long poll for all its listened configurations and adds a new one only
     * when that poll ends (up to 30 s): the watch tests each begin with a client of their own.
     */
    private static void newClient() throws Exception {
        ((IpuNacosServiceImpl) nacos).resetService();
    }

    @Test
    public void listenersReceiveALaterPublish() throws Exception {
        newClient();
        nacos.pushConfigToServer("watch.xml", GROUP, XML);
        // One listener is attached through addListener and the other through
        // pullFromServerWithListener; both must see the later publish.
        QueueListener added = new QueueListener();
        QueueListener signed = new QueueListener();
        nacos.addListener("watch.xml", GROUP, added);
        assertEquals(XML, nacos.pullFromServerWithListener("watch.xml", GROUP, 3000, signed));
        // New content changes the md5, so the held long poll returns and both listeners are
        // notified.
        nacos.pushConfigToServer("watch.xml", GROUP, "<config>changed</config>");
        added.await("<config>changed</config>");
        signed.await("<config>changed</config>");
    }

    @Test
    public void syncInjectsTheXmlIntoTheObject() throws Exception {
        nacos.pushConfigToServer("inject.xml", GROUP, XML);
        Target target = new Target();
        assertTrue(nacos.pullFromServerAndSyncIpuConfig("inject.xml", GROUP, 3000, target));
        assertEquals("30", target.values.get("config/app/timeout"));
        assertEquals("demo", target.values.get("config/app@name"));
        assertEquals("nacos", target.source);
        // With a null target nothing is injected and the call returns false.
        assertFalse(nacos.pullFromServerAndSyncIpuConfig("inject.xml", GROUP, 3000, (Object) null));
        try {
            // An object without parseIpuConfig makes the call itself throw NoSuchMethodException.
            nacos.pullFromServerAndSyncIpuConfig("inject.xml", GROUP, 3000, new Object());
            fail("an object without parseIpuConfig");
        } catch (NoSuchMethodException expected) {
            // the failure reaches the caller
        }
    }

    @Test
    public void syncByClassNameCallsTheStaticMethod() throws Exception {
        nacos.pushConfigToServer("static.xml", GROUP, XML);
        // The class name is enough: the static parseIpuConfig is called and fills
        // StaticTarget.values.
        assertTrue(nacos.pullFromServerAndSyncIpuConfig("static.xml", GROUP, 3000, StaticTarget.class.getName()));
        assertEquals("30", StaticTarget.values.get("config/app/timeout"));
    }

    @Test
    public void syncWithListenerInjectsAndWatches() throws Exception {
        newClient();
        nacos.pushConfigToServer("watch-inject.xml", GROUP, XML);
        Target target = new Target();
        QueueListener listener = new QueueListener();
        assertTrue(nacos.pullFromServerWithListenerAndSyncIpuConfig("watch-inject.xml", GROUP, 3000, listener, target));
        assertEquals("30", target.values.get("config/app/timeout"));
        nacos.pushConfigToServer("watch-inject.xml", GROUP, "<config/>");
        listener.await("<config/>");
    }

    @Test
    public void registerReportsEachServiceAndGoesOnAfterAFailure() {
        // Without a namespace, registering this service fails with a NullPointerException, which
        // is reported in its slot of the result.
        RegisterServer noNamespace = new RegisterServer(address, null, null, null);
        // Results follow the input order, one per service: index 0 for broken and index 1 for
        // orders, which still registers.
        List<Exception> result = nacos.registerService(Arrays.asList(
                service("broken", noNamespace), service("orders", new RegisterServer(address, null, null, "public"))));
        assertTrue(result.get(0) instanceof NullPointerException);
        assertNull(result.get(1));
        assertTrue(server.hasInstance("public", GROUP + "@@orders", "127.0.0.1", 8080));
    }

    @Test
    public void deregisterRemovesTheInstanceFromItsGroup() {
        NacosService billing = service("billing", new RegisterServer(address, null, null, "public"));
        // A non-default group checks that deregistration uses the service's own group and not
        // DEFAULT_GROUP.
        billing.setGroupName("BILLING_GROUP");
        List<NacosService> services = Collections.singletonList(billing);
        // A list holding just null means the one service succeeded.
        assertEquals(Collections.singletonList(null), nacos.registerService(services));
        assertTrue(server.hasInstance("public", "BILLING_GROUP@@billing", "127.0.0.1", 8080));
        assertEquals(Collections.singletonList(null), nacos.deRegisterService(services));
        assertFalse(server.hasInstance("public", "BILLING_GROUP@@billing", "127.0.0.1", 8080));
    }

    @Test
    public void resetServiceRebuildsFromTheCurrentSettings() throws Exception {
        nacos.pushConfigToServer("reset.xml", GROUP, XML);
        // The namespace change only affects clients built after this point.
        System.setProperty("ipu.nacos.config.namespace", "other");
        try {
            // The existing client still reads from the namespace it was built with.
            assertEquals(XML, nacos.pullFromServer("reset.xml", GROUP, 3000));
            newClient();
            // The rebuilt client reads namespace "other", where reset.xml was never published, so
            // the result is null.
            assertNull(nacos.pullFromServer("reset.xml", GROUP, 3000));
        } finally {
            System.clearProperty("ipu.nacos.config.namespace");
            // Rebuilds again after clearing, so later tests use the default namespace.
            newClient();
        }
    }

    private static NacosService service(String name, RegisterServer server) {
        // Builds a service in DEFAULT_GROUP on the one given server; the remaining arguments are
        // the same for every test.
        return new NacosService("DEFAULT", 1.0, name, GROUP, null, 0, "true", "true", Collections.singletonList(server));
    }
}
