/*
 * Prepares Nacos connection settings as JVM system properties so other code, such as
 * IpuNacosBase's fallbacks, can read them. The static block runs once at class initialization,
 * before any call to setNacosAttr, so values passed there overwrite what it set.
 */
package com.ai.ipu.nacos.config;

import com.ai.ipu.basic.cipher.DES;
import com.ai.ipu.basic.doc.NonJavaDoc;
import com.ai.ipu.basic.string.StringUtil;

/**
 * 解析IPU Nacos jvm参数的解析类
 */
@NonJavaDoc
public class IpuNacosJvm {
    public static final String SERVER_ADDRESS_PROPERTY_NAME = "ipu.nacos.server-addr";
    public static final String DEFAULT_SERVER_ADDRESS = "127.0.0.1:8848";
    public static final String NAMESPACE_PROPERTY_NAME = "ipu.nacos.config.namespace";
    public static final String DEFAULT_NAMESPACE = "PUBLIC";

    /**
     * 用户名-jvm参数
     */
    public static final String USERNAME_PROPERTY_NAME = "ipu.nacos.username";
    /**
     * 密文-jvm参数
     */
    public static final String ENCRYPT_PASSWORD_PROPERTY_NAME = "ipu.nacos.des.password";
    /**
     * 明文-jvm参数
     */
    public static final String PASSWORD_PROPERTY_NAME = "ipu.nacos.password";
    /**
     * 密钥
     */
    public static final String DES_KEY_PROPERTY_NAME = "ipu.nacos.des.key";

    static {
        String nacosServerAddr = System.getProperty(SERVER_ADDRESS_PROPERTY_NAME, DEFAULT_SERVER_ADDRESS);
        System.setProperty(SERVER_ADDRESS_PROPERTY_NAME, nacosServerAddr);

        String key = System.getProperty(DES_KEY_PROPERTY_NAME);
        String encryptPasswd = System.getProperty(ENCRYPT_PASSWORD_PROPERTY_NAME);
        // A non-empty encrypted password is DES-decrypted with the key property and replaces any
        // plain password property given on the command line.
        if (!StringUtil.isEmpty(encryptPasswd)) {
            String passwd = DES.decryptString(encryptPasswd, key);
            System.setProperty(PASSWORD_PROPERTY_NAME, passwd);
        }
    }

    public static void setNacosAttr(String serverAddr, String userName, String password, String namespace) throws Exception {
        // Each argument is applied only when non-empty, so null or "" keeps the value already in
        // the system properties.
        if (!StringUtil.isEmpty(serverAddr)) {
            System.setProperty(SERVER_ADDRESS_PROPERTY_NAME, serverAddr);
        }

        if (!StringUtil.isEmpty(userName)) {
            System.setProperty(USERNAME_PROPERTY_NAME, userName);
        }

        if (!StringUtil.isEmpty(password)) {
            System.setProperty(PASSWORD_PROPERTY_NAME, password);
        }

        if (!StringUtil.isEmpty(namespace)) {
            System.setProperty(NAMESPACE_PROPERTY_NAME, namespace);
        }
    }
}
