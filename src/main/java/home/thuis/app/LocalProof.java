/*
 * Derives an HMAC-SHA256 key from the SHA-256 digest of the spki string and MACs a colon-joined
 * message of the token and two nonces. verify recomputes that value and compares it with the given
 * proof.
 */
package home.thuis.app;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/** Computes and checks HMAC-SHA256 proofs for local pairing. */
final class LocalProof {
  static String create(String spki, String token, String nonceA, String nonceB) throws Exception {
    Mac mac = Mac.getInstance("HmacSHA256");
    byte[] keyBytes = MessageDigest.getInstance("SHA-256")
      .digest(spki.getBytes(StandardCharsets.UTF_8));
    mac.init(new SecretKeySpec(keyBytes, "HmacSHA256"));
    String message = "MVHome-local-v1:" + token + ":" + nonceA + ":" + nonceB;
    // A 32-byte MAC encodes to 43 unpadded URL-safe characters, the exact shape that verify
    // requires.
    return Base64.getUrlEncoder().withoutPadding()
      .encodeToString(mac.doFinal(message.getBytes(StandardCharsets.UTF_8)));
  }

  static boolean verify(String spki, String token, String nonceA,
      String nonceB, String proof) throws Exception {
    // A wrong-shaped proof returns false before any MAC is computed; a null proof throws.
    if (!proof.matches("[A-Za-z0-9_-]{43}")) return false;
    byte[] expected = create(spki, token, nonceA, nonceB).getBytes(StandardCharsets.US_ASCII);
    return MessageDigest.isEqual(expected, proof.getBytes(StandardCharsets.US_ASCII));
  }
}
