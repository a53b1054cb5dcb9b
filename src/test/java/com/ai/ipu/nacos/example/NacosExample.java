/*
 * main owns the server and the Spring context, and run makes every call on the single
 * INacosService bean, in the order publish, read, watch, inject, register and deregister. The
 * watch step blocks until the listener has received the changed XML, so the injection steps see
 * the second publish. Each step prints its result rather than asserting it.
 */
package com.ai.ipu.nacos.example;

import com.ai.ipu.nacos.INacosService;
import com.ai.ipu.nacos.entity.NacosService;
import com.ai.ipu.nacos.entity.RegisterServer;
import com.alibaba.nacos.api.config.listener.AbstractListener;
import com.alibaba.nacos.api.config.listener.Listener;

import java.net.BindException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import nacos.NacosServer;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * The library's example: starts the Nacos stand-in of stubs/ on 127.0.0.1:8848 (the address in
 * application.properties; one already running there is used instead), starts Spring with a
 * component scan of com.ai.ipu.nacos and publishes, reads, watches, injects, registers and
 * deregisters through {@link INacosService}.
 */
public class NacosExample {
    /**
     * The group used for every publish, read, watch and registration below.
     */
    private static final String GROUP = "DEFAULT_GROUP";

    /** A config object of the caller's, filled by parseIpuConfig. */
    public static class AppConfig {
        /**
         * Holds the last map passed in; run reads config/app/timeout from it after injection.
         */
        private Map<String, String> values;

        /**
         * run reaches this method only by passing the object to pullFromServerAndSyncIpuConfig,
         * which supplies the flattened XML map and a source label.
         */
        public void parseIpuConfig(Map<String, String> all, String source) {
            values = all;
            System.out.println("  AppConfig.parseIpuConfig from " + source + ": " + all);
        }
    }

    /** A config class with a static parseIpuConfig, injected by class name. */
    public static class StaticConfig {
        /**
         * Static, because this call path gives pullFromServerAndSyncIpuConfig only the class name
         * and no instance.
         */
        public static void parseIpuConfig(Map<String, String> all, String source) {
            System.out.println("  StaticConfig.parseIpuConfig from " + source + ": " + all);
        }
    }

    public static void main(String[] args) throws Exception {
        NacosServer server = null;
        try {
            server = NacosServer.start(8848);
        } catch (BindException e) {
            System.out.println("using the Nacos server already on 127.0.0.1:8848");
        }
        try (AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext("com.ai.ipu.nacos")) {
            run(context.getBean(INacosService.class));
        } finally {
            // Only a server started by this process is stopped; one that was already running is
            // left alone.
            if (server != null) {
                server.stop();
            }
        }
    }

    private static void run(INacosService nacos) throws Exception {
        String xml = "<config><app name=\"demo\"><timeout>30</timeout></app></config>";
        nacos.pushConfigToServer("example.xml", GROUP, xml);
        System.out.println("published example.xml: " + xml);
        System.out.println("read example.xml: " + nacos.pullFromServer("example.xml", GROUP, 3000));
        // A dataId that was never published reads back as null, which prints as "null".
        System.out.println("read never-published.xml: " + nacos.pullFromServer("never-published.xml", GROUP, 3000));

        // Capacity 10: add throws IllegalStateException if more than ten notifications pile up
        // unread.
        BlockingQueue<String> changes = new ArrayBlockingQueue<>(10);
        Listener listener = new AbstractListener() {
            @Override
            public void receiveConfigInfo(String configInfo) {
                changes.add(configInfo);
            }
        };
        nacos.addListener("example.xml", GROUP, listener);
        System.out.println("read and watch: " + nacos.pullFromServerWithListener("example.xml", GROUP, 3000, listener));
        // Replacing "30" with "60" changes only the timeout text, which is enough to change the
        // content's md5 so the listener is told.
        String changed = xml.replace("30", "60");
        nacos.pushConfigToServer("example.xml", GROUP, changed);
        // Loops until the changed XML arrives and skips any other delivery; if poll times out
        // after 60 s it returns null, which is printed, and the wait goes on.
        for (String text = ""; !changed.equals(text); ) {
            text = changes.poll(60, TimeUnit.SECONDS);
            System.out.println("the listener received: " + text);
        }

        AppConfig appConfig = new AppConfig();
        // The injected map comes from the second publish, so config/app/timeout now reads 60.
        System.out.println("inject into an object: " + nacos.pullFromServerAndSyncIpuConfig("example.xml", GROUP, 3000, appConfig)
                + ", timeout = " + appConfig.values.get("config/app/timeout"));
        // The cast selects the Object overload over the String one; a null target makes the call
        // return false.
        System.out.println("inject into null: " + nacos.pullFromServerAndSyncIpuConfig("example.xml", GROUP, 3000, (Object) null));
        System.out.println("inject by class name: "
                + nacos.pullFromServerAndSyncIpuConfig("example.xml", GROUP, 3000, StaticConfig.class.getName()));
        System.out.println("read, watch and inject: "
                + nacos.pullFromServerWithListenerAndSyncIpuConfig("example.xml", GROUP, 3000, listener, appConfig));

        // Null user name and password with the public namespace; a null namespace would make
        // registration fail, as IpuNacosServiceImplTest shows.
        RegisterServer local = new RegisterServer("127.0.0.1:8848", null, null, "public");
        // Both services use the same server and group; register and deregister each return one
        // entry per service, null where it succeeded.
        List<NacosService> services = Arrays.asList(
                new NacosService("DEFAULT", 1.0, "orders", GROUP, null, 0, "true", "true", Collections.singletonList(local)),
                new NacosService("DEFAULT", 1.0, "billing", GROUP, null, 0, "true", "true", Collections.singletonList(local)));
        System.out.println("register orders and billing: " + nacos.registerService(services));
        System.out.println("deregister orders and billing: " + nacos.deRegisterService(services));
    }
}
