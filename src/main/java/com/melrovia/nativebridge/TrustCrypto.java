/*
 * Stateless helpers for SHA-256 hashing to lowercase hex, RSA signature checks, strict three-part
 * version comparison, a non-decreasing sequence rule, relative-path validation, size-capped stream
 * reading and on-disk file checks. The methods share no state. Failures show either as a false
 * return or as an exception whose message is a fixed code.
 */
package com.melrovia.nativebridge;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Signature;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Locale;

/** Pure crypto and policy helpers. */
public final class TrustCrypto {
  public static String sha256(byte[] bytes) throws Exception {
    return hex(MessageDigest.getInstance("SHA-256").digest(bytes));
  }

  public static String hex(byte[] bytes) {
    StringBuilder value = new StringBuilder();
    // Masking with 0xff stops negative bytes from printing sign-extended, so byte -1 gives "ff".
    // Locale.ROOT keeps the output ASCII.
    for (byte b : bytes) value.append(String.format(Locale.ROOT, "%02x", b & 0xff));
    return value.toString();
  }

  public static boolean verify(byte[] spki, byte[] message, byte[] signature) throws Exception {
    PublicKey key = KeyFactory.getInstance("RSA")
        .generatePublic(new X509EncodedKeySpec(spki));
    int bits = ((RSAPublicKey) key).getModulus().bitLength();
    // Keys under 3072 bits are refused before any verification, so a 2048-bit modulus returns
    // false.
    if (bits < 3072) return false;
    Signature verifier = Signature.getInstance("SHA256withRSA");
    verifier.initVerify(key);
    verifier.update(message);
    return verifier.verify(signature);
  }

  public static int version(String left, String right) {
    // Each part has 1 to 6 digits, so parseInt cannot overflow. Leading zeros compare numerically,
    // so 1.02.0 equals 1.2.0, while 1.10.0 against 1.9.0 returns 1.
    if (!left.matches("[0-9]{1,6}\\.[0-9]{1,6}\\.[0-9]{1,6}")
        || !right.matches("[0-9]{1,6}\\.[0-9]{1,6}\\.[0-9]{1,6}"))
      throw new IllegalArgumentException("VERSION_INVALID");
    String[] a = left.split("\\.");
    String[] b = right.split("\\.");
    for (int i = 0; i < 3; i++) {
      int result = Integer.compare(Integer.parseInt(a[i]), Integer.parseInt(b[i]));
      if (result != 0) return result;
    }
    return 0;
  }

  /**
   * With stored 5, a sequence of 4 fails, 6 passes with any digest, and 5 passes only with an
   * equal digest. digest is dereferenced only in that equal case.
   */
  public static boolean sequenceAllowed(long sequence, String digest,
      long stored, String storedDigest) {
    // Allowed range is 1 to 2^53-1. Repeating the stored number passes only for the same release
    // digest.
    return sequence >= 1 && sequence <= 9007199254740991L && sequence >= stored
        && (sequence != stored || digest.equals(storedDigest));
  }

  public static boolean safePath(String value) {
    if (value.isEmpty() || value.length() > 240 || value.startsWith("/")
        || !value.matches("[a-zA-Z0-9_./ -]+")) return false;
    // A split limit of -1 keeps trailing empty parts, so "a/", "a//b", "." and ".." segments are
    // all rejected.
    for (String part : value.split("/", -1)) {
      if (part.isEmpty() || part.equals(".") || part.equals("..")) return false;
    }
    return true;
  }

  public static byte[] readBounded(InputStream input, long max) throws Exception {
    // The try-with-resources also closes the caller's stream. The limit is checked before writing,
    // so a stream of exactly max bytes passes and max+1 throws.
    try (input; ByteArrayOutputStream output = new ByteArrayOutputStream()) {
      byte[] buffer = new byte[32768];
      long total = 0;
      int count;
      while ((count = input.read(buffer)) != -1) {
        total += count;
        if (total > max) throw new IOException("SIZE_LIMIT");
        output.write(buffer, 0, count);
      }
      return output.toByteArray();
    }
  }

  public static void verifyFile(File file, long size, String sha) throws Exception {
    // Size is checked first, so a wrong-length or missing file fails without being hashed.
    if (!file.isFile() || file.length() != size) throw new IOException("FILE_SIZE_MISMATCH");
    MessageDigest digest = MessageDigest.getInstance("SHA-256");
    try (InputStream input = new FileInputStream(file)) {
      byte[] buffer = new byte[32768]; int n;
      while ((n = input.read(buffer)) != -1) digest.update(buffer, 0, n);
    }
    // sha must be lowercase hex to match, since hex always produces lowercase.
    if (!hex(digest.digest()).equals(sha)) throw new IOException("FILE_HASH_MISMATCH");
  }
}
