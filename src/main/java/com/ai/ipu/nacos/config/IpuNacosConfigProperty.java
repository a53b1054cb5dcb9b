/*
 * Spring configuration that loads classpath application.properties so the inherited @Value fields
 * receive their nacos.* values.
 */
package com.ai.ipu.nacos.config;

import com.ai.ipu.basic.doc.NonJavaDoc;

import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.PropertySource;

@Configuration
@PropertySource("classpath:application.properties")
@NonJavaDoc
public class IpuNacosConfigProperty extends IpuNacosBase {

}
