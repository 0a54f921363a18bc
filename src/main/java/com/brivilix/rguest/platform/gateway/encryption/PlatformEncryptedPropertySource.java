/*
 * Exposes a Properties object to Spring as a property source whose values are decrypted on read. A
 * value beginning with the prefix (ENC: by default) has the prefix stripped, and the remainder
 * goes to PlatformEncryption.decrypt. Other values pass through as stored. Decryption runs on
 * every getProperty call rather than at construction, so a bad ciphertext fails only when that
 * property is read.
 */
package com.brivilix.rguest.platform.gateway.encryption;

import java.io.IOException;
import java.net.URISyntaxException;
import java.security.GeneralSecurityException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.Objects;
import java.util.Properties;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.springframework.core.env.EnumerablePropertySource;

public class PlatformEncryptedPropertySource extends EnumerablePropertySource<Properties> {
  private static final String DEFAULT_ENCRYPTION_PREFIX = "ENC:";

  private PlatformEncryption platformEncryption;
  private String encryptionPrefix;
  private Properties properties;

  public PlatformEncryptedPropertySource(String name, Properties properties)
      throws UnrecoverableKeyException,
          KeyStoreException,
          NoSuchAlgorithmException,
          CertificateException,
          IOException,
          URISyntaxException {
    // Each source built this way creates its own PlatformEncryption, so the key is resolved again
    // for every such source. Construction fails with the key lookup's checked exceptions.
    this(name, new PlatformEncryption(), DEFAULT_ENCRYPTION_PREFIX, properties);
  }

  public PlatformEncryptedPropertySource(
      String name,
      PlatformEncryption platformEncryption,
      String encryptionPrefix,
      Properties properties) {
    super(name);
    Objects.requireNonNull(platformEncryption, "platformEncryption must not be null");
    Objects.requireNonNull(encryptionPrefix, "encryptionPrefix must not be null");
    Objects.requireNonNull(properties, "properties must not be null");
    this.platformEncryption = platformEncryption;
    this.encryptionPrefix = encryptionPrefix;
    this.properties = properties;
  }

  @Override
  public String[] getPropertyNames() {
    // Every key must be a String, because toArray into a String array throws ArrayStoreException
    // for any other key type.
    String[] propertyNames = properties.keySet().toArray(new String[properties.keySet().size()]);
    return propertyNames;
  }

  private String decryptValueIfEncrypted(String value) throws GeneralSecurityException {
    String decryptedValue = value;
    if (value != null) {
      // Only a value that starts with the prefix is decrypted; "see ENC:abc" passes unchanged.
      if (value.startsWith(encryptionPrefix)) {
        decryptedValue = platformEncryption.decrypt(value.substring(encryptionPrefix.length()));
      }
    }
    return decryptedValue;
  }

  @Override
  public Object getProperty(String name) {
    // Properties.getProperty returns null for a missing name or a non-String value.
    // decryptValueIfEncrypted passes that null through, so Spring treats the name as absent from
    // this source.
    String value = properties.getProperty(name);
    try {
      value = decryptValueIfEncrypted(value);
      return value;
    } catch (GeneralSecurityException generalSecurityException) {
      // Wrapped because the overridden getProperty cannot throw a checked exception.
      throw new RuntimeException(generalSecurityException);
    }
  }

  @Override
  public String toString() {
    // The properties are left out, so the loader's log line shows no property values.
    String toString =
        new ToStringBuilder(this)
            .append("platformEncryption", platformEncryption)
            .append("encryptionPrefix", encryptionPrefix)
            .toString();
    return toString;
  }
}
