/*
 * Exercises TrustCrypto's checks one at a time with keys, streams and files made during the test:
 * RSA-SHA256 verification with a key-size floor, numeric version order, sequence rollback,
 * relative path form, bounded reads, and file size and hash checks.
 */
package com.melrovia.nativebridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;

import org.junit.Test;

public class TrustCryptoTest {
  private static KeyPair keyPair(int bits) throws Exception {
    KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
    generator.initialize(bits);
    return generator.generateKeyPair();
  }

  private static byte[] sign(KeyPair key, byte[] message) throws Exception {
    Signature signer = Signature.getInstance("SHA256withRSA");
    signer.initSign(key.getPrivate());
    signer.update(message);
    return signer.sign();
  }

  @Test public void verify_acceptsOnlyAnIntactMessageUnderA3072BitKey() throws Exception {
    byte[] message = "release".getBytes(StandardCharsets.UTF_8);
    KeyPair key = keyPair(3072);
    byte[] signature = sign(key, message);
    assertTrue(TrustCrypto.verify(key.getPublic().getEncoded(), message, signature));
    // Changing one letter of the message fails the check.
    assertFalse(TrustCrypto.verify(key.getPublic().getEncoded(), "releasf".getBytes(StandardCharsets.UTF_8), signature));
    KeyPair shortKey = keyPair(2048);
    // A correct signature made with a 2048-bit key is still refused, so the key size is checked as
    // well as the signature.
    assertFalse(TrustCrypto.verify(shortKey.getPublic().getEncoded(), message, sign(shortKey, message)));
  }

  @Test public void version_comparesNumericallyAndRejectsOtherForms() {
    // Parts compare as numbers: 10 > 9 makes 1.10.0 newer, where a string comparison would rank it
    // older. A two-part version is refused outright.
    assertTrue(TrustCrypto.version("1.10.0", "1.9.9") > 0);
    assertEquals("VERSION_INVALID",
        assertThrows(IllegalArgumentException.class, () -> TrustCrypto.version("1.0", "1.0.0")).getMessage());
  }

  @Test public void sequenceAllowed_refusesRollbackAndReuse() {
    // The same sequence with the same digest passes; (4, a) against (5, b) fails, and so does an
    // equal sequence with another digest.
    assertTrue(TrustCrypto.sequenceAllowed(5, "b", 5, "b"));
    assertFalse(TrustCrypto.sequenceAllowed(4, "a", 5, "b"));
    assertFalse(TrustCrypto.sequenceAllowed(5, "a", 5, "b"));
  }

  @Test public void safePath_refusesEscapesAndOddForms() {
    assertTrue(TrustCrypto.safePath("img/a b.png"));
    // Refused in turn: a parent step, an empty segment, a trailing slash, an absolute path and a
    // backslash separator. A space inside a name is allowed.
    for (String path : new String[]{"../a", "a//b", "a/", "/a", "a\\b"}) assertFalse(path, TrustCrypto.safePath(path));
  }

  @Test public void readBounded_passesExactlyMax() throws Exception {
    // A stream of exactly max bytes comes back whole; one byte more gives SIZE_LIMIT.
    assertEquals(4, TrustCrypto.readBounded(new ByteArrayInputStream(new byte[4]), 4).length);
    IOException error = assertThrows(IOException.class,
        () -> TrustCrypto.readBounded(new ByteArrayInputStream(new byte[5]), 4));
    assertEquals("SIZE_LIMIT", error.getMessage());
  }

  @Test public void verifyFile_checksSizeThenHash() throws Exception {
    File file = File.createTempFile("trust", ".bin");
    Files.write(file.toPath(), "abc".getBytes(StandardCharsets.UTF_8));
    String sha = TrustCrypto.sha256("abc".getBytes(StandardCharsets.UTF_8));
    // Returns without throwing when the 3 bytes and their hash both match; a wrong length and a
    // wrong hash each throw with their own code.
    TrustCrypto.verifyFile(file, 3, sha);
    assertEquals("FILE_SIZE_MISMATCH", assertThrows(IOException.class, () -> TrustCrypto.verifyFile(file, 4, sha)).getMessage());
    assertEquals("FILE_HASH_MISMATCH",
        assertThrows(IOException.class, () -> TrustCrypto.verifyFile(file, 3, "0".repeat(64))).getMessage());
  }
}
