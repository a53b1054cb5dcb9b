/*
 * Encrypts a password with DES/ECB/PKCS5Padding under a known key, passes the key and ciphertext
 * to IpuNacosJvm through System properties, then checks which System properties setNacosAttr
 * writes. The first call passes only nulls and shows the decrypted password and the default
 * address. The second shows which explicit arguments replace existing values.
 */
package com.ai.ipu.nacos.config;

import static org.junit.Assert.assertEquals;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

import org.junit.Test;

public class IpuNacosJvmTest {
    @Test
    public void decryptsThePasswordOnLoadAndSetsTheNonEmptySettings() throws Exception {
        Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeyFactory.getInstance("DES")
                .generateSecret(new DESKeySpec("desKey01".getBytes(StandardCharsets.UTF_8))));
        // The ciphertext is Base64 text, the same form that DES.decryptString accepts.
        String encrypted = Base64.getEncoder().encodeToString(cipher.doFinal("s3cret".getBytes(StandardCharsets.UTF_8)));
        // set before anything loads IpuNacosJvm: its static block runs once
        System.setProperty("ipu.nacos.des.key", "desKey01");
        System.setProperty("ipu.nacos.des.password", encrypted);
        System.setProperty("ipu.nacos.username", "kept");

        IpuNacosJvm.setNacosAttr(null, null, null, null);
        assertEquals("s3cret", System.getProperty("ipu.nacos.password"));
        assertEquals("127.0.0.1:8848", System.getProperty("ipu.nacos.server-addr"));

        // An empty username keeps the existing value "kept", while a non-empty password is stored
        // exactly as given, without decryption.
        IpuNacosJvm.setNacosAttr("nacos-host:8848", "", "plain", "ns1");
        assertEquals("nacos-host:8848", System.getProperty("ipu.nacos.server-addr"));
        assertEquals("kept", System.getProperty("ipu.nacos.username"));
        assertEquals("plain", System.getProperty("ipu.nacos.password"));
        assertEquals("ns1", System.getProperty("ipu.nacos.config.namespace"));
    }
}
