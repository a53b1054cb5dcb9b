/*
 * Resolves Nacos config and discovery connection settings for Spring injection: each getter
 * prefers the injected property and, when it is empty or out of range, falls back to a JVM system
 * property under the ipu.nacos.* keys that IpuNacosJvm also uses. Config and discovery share the
 * same address, username and password fallback keys.
 */
package com.ai.ipu.nacos.config;

import com.ai.ipu.basic.doc.NonJavaDoc;
import com.ai.ipu.basic.string.StringUtil;

import org.springframework.beans.factory.annotation.Value;

@NonJavaDoc
public class IpuNacosBase {
    /**
     * The ":" suffix injects an empty string for a missing property, which the getters treat as
     * unset; port and weight default to 0 and 0.0 so they fall back the same way.
     */
    @Value("${nacos.config.server-addr:}")
    protected String configServerAddr;
    @Value("${nacos.config.username:}")
    private String configUserName;
    @Value("${nacos.config.password:}")
    private String configPassword;
    @Value("${nacos.config.namespace:}")
    private String configNamespace;

    @Value("${nacos.discovery.server-addr:}")
    private String discoveryServerAddr;
    @Value("${nacos.discovery.username:}")
    private String discoveryUserName;
    @Value("${nacos.discovery.password:}")
    private String discoveryPassword;
    @Value("${nacos.discovery.namespace:}")
    private String discoveryNamespace;
    @Value("${nacos.discovery.cluster-name:}")
    private String discoveryClusterName;
    @Value("${nacos.discovery.register.group:}")
    private String discoveryRegisterGroup;
    @Value("${nacos.discovery.register.service-name:}")
    private String discoveryRegisterService;
    @Value("${nacos.discovery.register.ip:}")
    private String discoveryClientIp;
    @Value("${nacos.discovery.register.port:0}")
    private long discoveryClientPort;
    @Value("${nacos.discovery.register.weight:0.0}")
    private double discoveryRegisterWeight;

    public String getConfigServerAddr() {
        return StringUtil.isEmpty(configServerAddr) ? System.getProperty("ipu.nacos.server-addr",
                "127.0.0.1:8848") : configServerAddr;
    }

    public String getConfigUsername() {
        return StringUtil.isEmpty(configUserName) ? System.getProperty("ipu.nacos.username") : configUserName;
    }

    public String getConfigPassword() {
        return StringUtil.isEmpty(configPassword) ? System.getProperty("ipu.nacos.password") : configPassword;
    }

    public String getConfigNamespace() {
        return StringUtil.isEmpty(configNamespace) ?
                System.getProperty("ipu.nacos.config.namespace", "PUBLIC") : configNamespace;
    }

    public String getConfigServerIp() {
        return getConfigServerAddr().substring(0, getConfigServerAddr().indexOf(":"));
    }

    public long getConfigServerPort() {
        // skip the ':' separator itself
        return Integer.parseInt(getConfigServerAddr().substring(getConfigServerAddr().indexOf(":") + 1));
    }

    public String getDiscoveryServerAddr() {
        return StringUtil.isEmpty(discoveryServerAddr) ? System.getProperty("ipu.nacos.server-addr",
                "127.0.0.1:8848") : discoveryServerAddr;
    }

    public String getDiscoveryUsername() {
        return StringUtil.isEmpty(discoveryUserName) ? System.getProperty("ipu.nacos.username") : discoveryUserName;
    }

    public String getDiscoveryPassword() {
        return StringUtil.isEmpty(discoveryPassword) ? System.getProperty("ipu.nacos.password") : discoveryPassword;
    }

    public String getDiscoveryNamespace() {
        // Unlike the config namespace, no "PUBLIC" default applies here, so this can return null.
        return StringUtil.isEmpty(discoveryNamespace) ? System.getProperty("ipu.nacos.config.namespace") : discoveryNamespace;
    }

    public String getDiscoveryClientIp() {
        return StringUtil.isEmpty(discoveryClientIp) ? System.getProperty("ipu.nacos.discovery.register.ip") : discoveryClientIp;
    }

    public long getDiscoveryClientPort() {
        // A port of 0 or less counts as unset; if the JVM property is also absent,
        // Long.valueOf(null) throws NumberFormatException.
        return discoveryClientPort <= 0 ? Long.valueOf(System.getProperty("ipu.nacos.discovery.register.port")) : discoveryClientPort;
    }

    public double getDiscoveryegisterWeight() {
        // Only an injected weight in (0, 1] is used; the default 0.0 or a value such as 1.5 falls
        // back to the JVM property, and parsing a missing one throws NullPointerException.
        return discoveryRegisterWeight <= 0 || discoveryRegisterWeight > 1 ? Double.valueOf(System.getProperty("ipu.nacos.discovery.register.weight")) : discoveryRegisterWeight;
    }
}
