/*
 * Compile-time constants read elsewhere in the bridge. They cover the remote resource root and
 * release-envelope URL, and the WeChat app id and expected certificate MD5 shown on the
 * diagnostics screen. They also hold the host that debugLanHost returns in debuggable builds, and
 * a base64 public key string.
 */
package com.melrovia.nativebridge;

public final class PublicConfig {
  public static final String RESOURCE_ROOT = "https://login.game-portal.example/mobile/";
  public static final String UPDATE_ENVELOPE_URL =
      "https://login.game-portal.example/mobile/runtime-release.json";
  public static final String WECHAT_APP_ID = "WECHAT_APP_ID_PLACEHOLDER";
  public static final String EXPECTED_CERT_MD5 = "2c5f61bf91cff66739a63419fc5aa00d";
  public static final String DEBUG_LAN_HOST = "";
  /**
   * Java folds the concatenated literals into one compile-time constant string.
   */
  public static final String PUBLIC_KEY_SPKI =
      "MIIBojANBgkqhkiG9w0BAQEFAAOCAY8AMIIBigKCAYEA6mGIV0VTfw5rrC1ogSne22lhTl3MmnoCu" +
      "f00tglB5G9oTK189W5va4VNSvN+azbKESRrRjr7HF92K3Si7C6pS8Muw3zQ0w+XH4jG/u/W9NGCg" +
      "epNBwnVt76g0DSn1rcRpcRmeoYiGxj6SkRHKce79mXq5xBUdqslo1zBwGxkViXHsKxGnpKDcPQXwB" +
      "3NkqDlB+pVT25IzqcmoKzkOqMlX8bQS5Vt1yXUMnZB9W+07AQMmaVqlOnWZ9OVf1L3viE0Bh1pezl" +
      "0lSZqMIiaMJc5mPlxq2TLkTtPd0SSUyH4bGiTczKikKGLrCnx7ik6QLaYBbqSTZYW4E92kAz5ZsHB" +
      "Kx+1JOEA1wQM/7xS5/W1PNT2pkafDYM0l/4YYcWEofABZ7ArPSuCHjrlEU3Uz2NeseCoXsW4zZbmK" +
      "VELGeX5oDJNc32wKLd3/7qh80JKsWEwMeHImqR4OBhtwHoPtEoiJ1AtqlSV3KBSq1ztRGNPkq0fQX" +
      "1CUdJBnNY2SBDd8VoXAgMBAAE=";
}
