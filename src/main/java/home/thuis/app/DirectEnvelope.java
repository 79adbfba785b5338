/*
 * Encrypts and decrypts short strings with AES-256-GCM, using a random 12-byte IV and a 128-bit
 * tag, encoded as unpadded URL-safe Base64. `seal` and `open` share a byte layout of IV, tag, then
 * ciphertext. Both must be given the same key and aad string, or `open` throws.
 */
package home.thuis.app;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

final class DirectEnvelope {
    // The aad string is authenticated together with every frame.
    static String seal(String plaintext, byte[] key, String aad) throws Exception {
        // The key must be exactly 32 bytes; the plaintext limit counts Java characters.
        if (key.length != 32 || plaintext.length() > 22_000) throw new IllegalArgumentException("Invalid connection envelope.");
        byte[] iv = new byte[12];
        // A fresh random IV on every call; reusing an IV with the same key would break GCM's
        // guarantees.
        new SecureRandom().nextBytes(iv);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv));
        cipher.updateAAD(aad.getBytes(StandardCharsets.UTF_8));
        // Java's GCM output is the ciphertext followed by the 16-byte tag, which the copies below
        // reorder.
        byte[] encrypted = cipher.doFinal(plaintext.getBytes(StandardCharsets.UTF_8));
        byte[] out = new byte[iv.length + encrypted.length];
        // Layout: IV, authentication tag, then ciphertext.
        System.arraycopy(iv, 0, out, 0, iv.length);
        System.arraycopy(encrypted, encrypted.length - 16, out, iv.length, 16);
        System.arraycopy(encrypted, 0, out, iv.length + 16, encrypted.length - 16);
        // For example, a 5-byte plaintext gives 12 + 16 + 5 = 33 bytes, which encode to 44
        // characters.
        return Base64.getUrlEncoder().withoutPadding().encodeToString(out);
    }

    static String open(String value, byte[] key, String aad) throws Exception {
        // Rejects any character outside the URL-safe alphabet, including "=" padding and
        // whitespace.
        if (key.length != 32 || value.length() > 32_768 || !value.matches("[A-Za-z0-9_-]+")) throw new IllegalArgumentException("Invalid connection envelope.");
        byte[] combined = Base64.getUrlDecoder().decode(value);
        // Requires at least 29 bytes: IV, tag and one ciphertext byte, so an envelope sealed from
        // an empty string is rejected here.
        if (combined.length < 12 + 16 + 1) throw new IllegalArgumentException("Invalid connection envelope.");
        // Convert the tag-first layout back to Java GCM's ciphertext-then-tag layout.
        byte[] javaCiphertext = new byte[combined.length - 12];
        // The ciphertext moves to the front, then the tag fills the last 16 bytes.
        System.arraycopy(combined, 12 + 16, javaCiphertext, 0, combined.length - 12 - 16);
        System.arraycopy(combined, 12, javaCiphertext, javaCiphertext.length - 16, 16);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, Arrays.copyOfRange(combined, 0, 12)));
        cipher.updateAAD(aad.getBytes(StandardCharsets.UTF_8));
        // `doFinal` throws `AEADBadTagException` if the key, aad, IV or any byte differs from what
        // was sealed.
        return new String(cipher.doFinal(javaCiphertext), StandardCharsets.UTF_8);
    }
}
