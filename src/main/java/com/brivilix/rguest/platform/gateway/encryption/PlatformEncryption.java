/*
 * Holds one key, resolved from a keystore when the object is built, and encrypts or decrypts
 * strings with it through PlatformEncryptionUtilities. The constructor stores the setting names,
 * keystore type, alias and cipher settings, then resolves the key at once. A missing or unreadable
 * keystore therefore fails construction rather than the first decrypt. Afterwards encrypt and
 * decrypt pass the same key, transform and IV, changing only the cipher mode, so a value
 * round-trips only under identical settings.
 */
package com.brivilix.rguest.platform.gateway.encryption;

import java.io.IOException;
import java.net.URISyntaxException;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.Arrays;
import java.util.Base64;
import java.util.Objects;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;

import org.apache.commons.lang3.builder.ToStringBuilder;

public class PlatformEncryption {
  /**
   * These three are names of settings to look up, not the paths or passwords themselves; they go
   * unchanged to resolveEncryptionKey.
   */
  private static final String DEFAULT__PROPERTY_NAME__KEYSTORE_FILE_PATH = "keyStoreLocation";
  private static final String DEFAULT__PROPERTY_NAME__KEYSTORE_PASSWORD_FILE_PATH = "CONFIG_KSTORE";
  private static final String DEFAULT__PROPERTY_NAME__ENCRYPTION_KEY_PASSWORD_FILE_PATH = "CONFIG_KPSS";
  private static final String DEFAULT__KEYSTORE_TYPE = "JCEKS";
  private static final String DEFAULT__ENCRYPTION_KEY_ALIAS = "aes128";
  private static final String DEFAULT__CIPHER_ALGORITHM = "AES";
  /**
   * CBC with PKCS5 padding pads input to whole 16-byte AES blocks. The 6-byte "fooBar" in main
   * becomes 16 bytes of ciphertext, and a 16-byte input becomes 32 because a full padding block is
   * added.
   */
  private static final String DEFAULT__CIPHER_TRANSFORM = "AES/CBC/PKCS5Padding";
  /**
   * The IV is 16 bytes, the AES block length that CBC requires. Decryption must use the same IV as
   * encryption.
   */
  private static final IvParameterSpec DEFAULT__IV_PARAMETERS = new IvParameterSpec(new byte[] { 4, 22, 36, 36, 49, 53, 77, 94, 4, 22, 36, 36, 49, 53, 77, 94 });

  private String keystoreFilePathPropertyName;
  private String keystorePasswordFilePathPropertyName;
  private String encryptionKeyPasswordFilePathPropertyName;
  private String keyStoreType;
  private String encryptionKeyAlias;
  private String cipherAlgorithm;
  private String cipherTransform;
  private IvParameterSpec ivParameters;

  private PlatformEncryptionUtilities platformEncryptionUtilities;
  /**
   * Resolved once in the constructor and shared by every encrypt and decrypt call on this
   * instance.
   */
  private Key encryptionKey;

  public PlatformEncryption() throws UnrecoverableKeyException, KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException, URISyntaxException {
    this(DEFAULT__PROPERTY_NAME__KEYSTORE_FILE_PATH,
         DEFAULT__PROPERTY_NAME__KEYSTORE_PASSWORD_FILE_PATH,
         DEFAULT__PROPERTY_NAME__ENCRYPTION_KEY_PASSWORD_FILE_PATH,
         DEFAULT__KEYSTORE_TYPE,
         DEFAULT__ENCRYPTION_KEY_ALIAS,
         DEFAULT__CIPHER_ALGORITHM,
         DEFAULT__CIPHER_TRANSFORM,
         DEFAULT__IV_PARAMETERS);
  }

  public PlatformEncryption(String keystoreFilePathPropertyName, String keystorePasswordFilePathPropertyName, String encryptionKeyPasswordFilePathPropertyName,
      String keyStoreType, String encryptionKeyAlias, String cipherAlgorithm, String cipherTransform, IvParameterSpec ivParameters)
          throws UnrecoverableKeyException, KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException, URISyntaxException {
    // All eight settings are checked before the key is resolved, so a null fails with its own
    // message rather than somewhere inside the lookup.
    Objects.requireNonNull(keystoreFilePathPropertyName, "keystoreFilePathPropertyName must not be null");
    Objects.requireNonNull(keystorePasswordFilePathPropertyName, "keystorePasswordFilePathPropertyName must not be null");
    Objects.requireNonNull(encryptionKeyPasswordFilePathPropertyName, "encryptionKeyPasswordFilePathPropertyName must not be null");
    Objects.requireNonNull(keyStoreType, "keyStoreType must not be null");
    Objects.requireNonNull(encryptionKeyAlias, "encryptionKeyAlias must not be null");
    Objects.requireNonNull(cipherAlgorithm, "cipherAlgorithm must not be null");
    Objects.requireNonNull(cipherTransform, "cipherTransform must not be null");
    Objects.requireNonNull(ivParameters, "ivParameters must not be null");
    this.keystoreFilePathPropertyName = keystoreFilePathPropertyName;
    this.keystorePasswordFilePathPropertyName = keystorePasswordFilePathPropertyName;
    this.encryptionKeyPasswordFilePathPropertyName = encryptionKeyPasswordFilePathPropertyName;
    this.keyStoreType = keyStoreType;
    this.encryptionKeyAlias = encryptionKeyAlias;
    this.cipherAlgorithm = cipherAlgorithm;
    this.cipherTransform = cipherTransform;
    this.ivParameters = ivParameters;

    // true: a setting that is not a system property is also looked up as an environment variable.
    platformEncryptionUtilities = new PlatformEncryptionUtilities(true);
    // Only the setting names, keystore type and alias are needed here; the cipher settings are
    // first used by encrypt and decrypt.
    encryptionKey = platformEncryptionUtilities.resolveEncryptionKey(this.keystoreFilePathPropertyName,
                                                                     this.keystorePasswordFilePathPropertyName,
                                                                     this.encryptionKeyPasswordFilePathPropertyName,
                                                                     this.keyStoreType,
                                                                     this.encryptionKeyAlias);
  }

  public Key getEncryptionKey() {
    return encryptionKey;
  }

  public String encrypt(String unencrypted) throws GeneralSecurityException {
    // Only the mode constant differs from decrypt. The returned string is the form decrypt accepts
    // back, as main's round trip relies on.
    String encrypted = platformEncryptionUtilities.encrypt(unencrypted, encryptionKey, cipherAlgorithm, cipherTransform, Cipher.ENCRYPT_MODE, ivParameters);
    return encrypted;
  }

  public String decrypt(String encrypted) throws GeneralSecurityException {
    // Throws GeneralSecurityException when the cipher rejects the input under this key and IV. The
    // property source turns that into a RuntimeException.
    String decrypted = platformEncryptionUtilities.decrypt(encrypted, encryptionKey, cipherAlgorithm, cipherTransform, Cipher.DECRYPT_MODE, ivParameters);
    return decrypted;
  }

  @Override
  public String toString() {
    // Only the three setting names appear; the key, alias and cipher settings stay out of output
    // such as the loader's log line.
    String toString = new ToStringBuilder(this)
        .append("keystoreFilePathPropertyName", keystoreFilePathPropertyName)
        .append("keystorePasswordFilePathPropertyName", keystorePasswordFilePathPropertyName)
        .append("encryptionKeyPasswordFilePathPropertyName", encryptionKeyPasswordFilePathPropertyName)
        .toString();
    return toString;
  }

  public static void main(String args[]) throws IOException, URISyntaxException, GeneralSecurityException {
    // Resolves the key from the default settings, so it needs the same system properties or
    // environment variables as the application.
    PlatformEncryption platformEncryption = new PlatformEncryption();
    String encrypted = platformEncryption.encrypt("fooBar");
    String decrypted = platformEncryption.decrypt(encrypted);
    System.out.println("encrypted: " + encrypted);
    System.out.println("decrypted: " + decrypted);
    String base64EncodedEncryptionKey = Base64.getEncoder().encodeToString(platformEncryption.getEncryptionKey().getEncoded());
    // Decoding the Base64 text again and printing it with Arrays.toString shows the key's raw
    // bytes as signed decimal numbers.
    String base64DecodedEncryptionKey = Arrays.toString(Base64.getDecoder().decode(base64EncodedEncryptionKey));
    System.out.println(base64EncodedEncryptionKey);
    System.out.println(base64DecodedEncryptionKey);
    System.out.println("");
  }

}
