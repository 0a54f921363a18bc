package com.brivilix.rguest.platform.gateway.encryption;

import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

/**
 * Test helper: makes a JCEKS keystore with an AES-128 key under alias aes128 at run time, and
 * points PlatformEncryption's three settings at it as system properties.
 */
final class TestKeyStore {
  /**
   * The '=' in both passwords is what the argument-splitting check in CommandLineKeyFactoryTest
   * relies on.
   */
  static final String KEY_STORE_PASSWORD = "store=password";
  static final String KEY_PASSWORD = "key=password";
  /**
   * clearSettings removes exactly these names, so this list must match every property setSettings
   * sets.
   */
  static final String[] SETTING_NAMES = {"keyStoreLocation", "CONFIG_KSTORE", "CONFIG_KPSS"};

  private TestKeyStore() {
  }

  static SecretKey writeKeyStore(Path keyStoreFilePath) throws Exception {
    KeyGenerator keyGenerator = KeyGenerator.getInstance("AES");
    // A new key is made on each call, so a ciphertext from one keystore never decrypts under
    // another.
    keyGenerator.init(128);
    SecretKey secretKey = keyGenerator.generateKey();
    KeyStore keyStore = KeyStore.getInstance("JCEKS");
    // Loading from null makes an empty keystore instead of reading a file.
    keyStore.load(null, null);
    keyStore.setEntry("aes128", new KeyStore.SecretKeyEntry(secretKey), new KeyStore.PasswordProtection(KEY_PASSWORD.toCharArray()));
    try (OutputStream keyStoreOutputStream = Files.newOutputStream(keyStoreFilePath)) {
      keyStore.store(keyStoreOutputStream, KEY_STORE_PASSWORD.toCharArray());
    }
    return secretKey;
  }

  /**
   * Password files end with a newline, as an editor or echo writes them.
   */
  static SecretKey setSettings(Path folder, String keyPassword) throws Exception {
    Path keyStoreFilePath = folder.resolve("ks.jceks");
    SecretKey secretKey = writeKeyStore(keyStoreFilePath);
    System.setProperty("keyStoreLocation", keyStoreFilePath.toString());
    // Files.writeString returns the path written, so the property holds the password file's
    // location.
    System.setProperty("CONFIG_KSTORE", Files.writeString(folder.resolve("kstore"), KEY_STORE_PASSWORD + "\n").toString());
    // Only the password file takes keyPassword; the entry itself stays under KEY_PASSWORD.
    System.setProperty("CONFIG_KPSS", Files.writeString(folder.resolve("kpss"), keyPassword + "\n").toString());
    return secretKey;
  }

  static void clearSettings() {
    for (String settingName : SETTING_NAMES) {
      System.clearProperty(settingName);
    }
  }
}
