/*
 * Decrypts Base64 text with DES in ECB mode and PKCS5 padding and returns the UTF-8 plaintext,
 * turning any failure into an IllegalArgumentException.
 */
package com.ai.ipu.basic.cipher;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

/**
 * DES解密工具类(DES/ECB/PKCS5Padding)
 */
public class DES {
    /**
     * 解密Base64编码的密文
     *
     * @param cipherText Base64编码的密文
     * @param key        密钥文本(UTF-8, 取前8个字节)
     * @return UTF-8明文
     */
    public static String decryptString(String cipherText, String key) {
        try {
            Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
            // DESKeySpec reads only the first 8 bytes of the UTF-8 key and throws if there are
            // fewer; a 10-byte key, for example, uses bytes 0 to 7.
            cipher.init(Cipher.DECRYPT_MODE, SecretKeyFactory.getInstance("DES")
                    .generateSecret(new DESKeySpec(key.getBytes(StandardCharsets.UTF_8))));
            // Bad Base64 and padding errors from doFinal both land in the catch below.
            byte[] plain = cipher.doFinal(Base64.getDecoder().decode(cipherText));
            return new String(plain, StandardCharsets.UTF_8);
        } catch (Exception e) {
            // Keeps the original exception as the cause.
            throw new IllegalArgumentException("DES decryption failed", e);
        }
    }
}
