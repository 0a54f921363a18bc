/*
 * Loads a secret key from a keystore file and uses it to encrypt and decrypt strings.
 * resolveEncryptionKey takes the keystore path from one setting and both passwords from files
 * named by two more settings, then hands all of them to readKeyFromKeyStore, which loads the store
 * and fetches the key by alias. encrypt and decrypt build a new Cipher on each call from the key's
 * encoded bytes and the caller's algorithm, transform, mode and IV. Plain text is handled as UTF-8
 * and ciphertext as Base64 text. The only state is searchEnvironmentVariables, fixed at
 * construction, which decides where resolveSetting looks.
 */
package com.brivilix.rguest.platform.gateway.encryption;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.Base64;
import java.util.Objects;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Reads the encryption key from a keystore, resolving the keystore and password file paths from
 * settings, and applies the cipher for PlatformEncryption.
 */
public class PlatformEncryptionUtilities {
  /**
   * Set only by the constructors and read only by resolveSetting.
   */
  private boolean searchEnvironmentVariables;

  /**
   * With this constructor, settings are looked up only as system properties.
   */
  public PlatformEncryptionUtilities() {
    this(false);
  }

  /**
   * With searchEnvironmentVariables, a setting that is not a system property is looked up as an
   * environment variable.
   */
  public PlatformEncryptionUtilities(boolean searchEnvironmentVariables) {
    this.searchEnvironmentVariables = searchEnvironmentVariables;
  }

  /**
   * All five arguments are required, and each null one fails with a NullPointerException that
   * names it.
   */
  public Key readKeyFromKeyStore(String keyStoreFilePath, String keyStoreType, String keyStorePassword, String keyPassword, String keyAlias)
      throws UnrecoverableKeyException, KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException {
    Objects.requireNonNull(keyStoreFilePath, "keyStoreFilePath must not be null");
    Objects.requireNonNull(keyStoreType, "keyStoreType must not be null");
    Objects.requireNonNull(keyStorePassword, "keyStorePassword must not be null");
    Objects.requireNonNull(keyPassword, "keyPassword must not be null");
    Objects.requireNonNull(keyAlias, "keyAlias must not be null");
    // An unknown store type, such as a misspelled "JCEKS", throws a KeyStoreException here before
    // any file is opened.
    KeyStore keyStore = KeyStore.getInstance(keyStoreType);
    // Try-with-resources closes the file even when load fails. A wrong store password makes load
    // throw an IOException.
    try (InputStream keyStoreInputStream = Files.newInputStream(Path.of(keyStoreFilePath))) {
      keyStore.load(keyStoreInputStream, keyStorePassword.toCharArray());
    }
    // A wrong key password throws UnrecoverableKeyException, while an alias that is absent returns
    // null.
    Key key = keyStore.getKey(keyAlias, keyPassword.toCharArray());
    // Turns the null from an absent alias into an exception that names the alias and the file, so
    // callers never receive a null key.
    if (key == null) {
      throw new KeyStoreException("no key found under alias '" + keyAlias + "' in keystore " + keyStoreFilePath);
    }
    return key;
  }

  private String resolveSetting(String settingName) {
    // A system property wins over an environment variable of the same name. Only null counts as
    // unset, so an empty value is returned unchanged.
    String settingValue = System.getProperty(settingName);
    if (settingValue == null && searchEnvironmentVariables) {
      settingValue = System.getenv(settingName);
    }
    if (settingValue == null) {
      throw new IllegalArgumentException("setting '" + settingName + "' is not set" + (searchEnvironmentVariables ? " as a system property or an environment variable" : " as a system property"));
    }
    return settingValue;
  }

  private String readPasswordFile(String passwordFilePathPropertyName) throws IOException {
    // Trimming removes the trailing newline an editor or echo writes, so "key=password\n" becomes
    // "key=password". It also means a password can't begin or end with whitespace. A missing file
    // throws an IOException.
    String password = Files.readString(Path.of(resolveSetting(passwordFilePathPropertyName)), StandardCharsets.UTF_8).trim();
    return password;
  }

  /**
   * The first three arguments name settings holding the keystore's path and the paths of the files
   * holding the store and key passwords.
   */
  public Key resolveEncryptionKey(String keystoreFilePathPropertyName, String keystorePasswordFilePathPropertyName, String encryptionKeyPasswordFilePathPropertyName,
      String keyStoreType, String encryptionKeyAlias) throws UnrecoverableKeyException, KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException {
    // Settings fail in this order: keystore path, then store password file, then key password
    // file. The keystore itself is opened only after all three have resolved.
    String keyStoreFilePath = resolveSetting(keystoreFilePathPropertyName);
    String keyStorePassword = readPasswordFile(keystorePasswordFilePathPropertyName);
    String encryptionKeyPassword = readPasswordFile(encryptionKeyPasswordFilePathPropertyName);
    Key encryptionKey = readKeyFromKeyStore(keyStoreFilePath, keyStoreType, keyStorePassword, encryptionKeyPassword, encryptionKeyAlias);
    return encryptionKey;
  }

  private Cipher initializeCipher(Key key, String cipherAlgorithm, String cipherTransform, int cipherMode, IvParameterSpec ivParameters) throws GeneralSecurityException {
    Cipher cipher = Cipher.getInstance(cipherTransform);
    // The mode is never set here by encrypt or decrypt, so callers must pass Cipher.ENCRYPT_MODE
    // to encrypt and Cipher.DECRYPT_MODE to decrypt.
    cipher.init(cipherMode, new SecretKeySpec(key.getEncoded(), cipherAlgorithm), ivParameters);
    return cipher;
  }

  public String encrypt(String unencrypted, Key key, String cipherAlgorithm, String cipherTransform, int cipherMode, IvParameterSpec ivParameters) throws GeneralSecurityException {
    Cipher cipher = initializeCipher(key, cipherAlgorithm, cipherTransform, cipherMode, ivParameters);
    // The text is turned into UTF-8 bytes before encryption. For example, "pässword" gives 9 bytes
    // because ä takes two.
    String encrypted = Base64.getEncoder().encodeToString(cipher.doFinal(unencrypted.getBytes(StandardCharsets.UTF_8)));
    return encrypted;
  }

  public String decrypt(String encrypted, Key key, String cipherAlgorithm, String cipherTransform, int cipherMode, IvParameterSpec ivParameters) throws GeneralSecurityException {
    Cipher cipher = initializeCipher(key, cipherAlgorithm, cipherTransform, cipherMode, ivParameters);
    // Input that is not Base64 throws an unchecked IllegalArgumentException. Bytes that don't
    // decrypt under this key and transform throw a GeneralSecurityException.
    String decrypted = new String(cipher.doFinal(Base64.getDecoder().decode(encrypted)), StandardCharsets.UTF_8);
    return decrypted;
  }
}
