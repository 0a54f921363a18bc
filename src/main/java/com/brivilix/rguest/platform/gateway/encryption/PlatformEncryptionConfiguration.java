/*
 * Declares two Spring beans: a PlatformEncryption built with default settings, and a startup check
 * that compares decrypted property values with their expected plain text. The check receives four
 * values through @Value placeholders. If the decrypting property sources are registered, an actual
 * value stored with the prefix arrives already decrypted. A mismatch throws and stops startup.
 */
package com.brivilix.rguest.platform.gateway.encryption;

import java.io.IOException;
import java.net.URISyntaxException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;

public class PlatformEncryptionConfiguration {
  private static final Logger LOGGER = LoggerFactory.getLogger(PlatformEncryptionConfiguration.class);

  /**
   * Holds one actual/expected pair, both non-null. validate compares them with equals, so case and
   * whitespace count.
   */
  private class Validator {
    private String actualDecryptedValue;
    private String expectedDecryptedValue;

    private Validator(String actualDecryptedValue, String expectedDecryptedValue) {
      Objects.requireNonNull(actualDecryptedValue, "actualDecryptedValue must not be null");
      Objects.requireNonNull(expectedDecryptedValue, "expectedDecryptedValue must not be null");
      this.actualDecryptedValue = actualDecryptedValue;
      this.expectedDecryptedValue = expectedDecryptedValue;
    }

    private void validate() {
      if (!actualDecryptedValue.equals(expectedDecryptedValue)) {
        throw new RuntimeException("actual and expected decrypted values do not match");
      }
    }
  }

  /**
   * The two non-application values fall back to the same literal default, so they match when
   * neither is set. The two application placeholders have no default, so resolution fails if
   * either name is unset.
   */
  @Bean
  public boolean encryptedPropertySupportValidator(@Value("${VALIDATOR_ENCRYPTED_NON_APPLICATION_PROPERTY_VALUE:'not provided'}") String actualDecryptedNonApplicationPropertyValue,
                                                   @Value("${VALIDATOR_EXPECTED_DECRYPTED_NON_APPLICATION_PROPERTY_VALUE:'not provided'}") String expectedDecryptedNonApplicationPropertyValue,
                                                   @Value("${VALIDATOR_ENCRYPTED_APPLICATION_PROPERTY_VALUE}") String actualDecryptedApplicationPropertyValue,
                                                   @Value("${VALIDATOR_EXPECTED_DECRYPTED_APPLICATION_PROPERTY_VALUE}") String expectedDecryptedApplicationPropertyValue) {
    // The non-application pair is checked first; its mismatch throws before the application pair
    // is compared.
    new Validator(actualDecryptedNonApplicationPropertyValue, expectedDecryptedNonApplicationPropertyValue).validate();
    new Validator(actualDecryptedApplicationPropertyValue, expectedDecryptedApplicationPropertyValue).validate();
    LOGGER.info("actual and expected decrypted properies matched!");
    return true;
  }

  @Bean
  public PlatformEncryption platformEncryption() throws UnrecoverableKeyException, KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException, URISyntaxException {
    // Building this bean resolves the key immediately, so a keystore problem fails bean creation.
    // This instance is separate from the ones the property sources create.
    PlatformEncryption platformEncryption = new PlatformEncryption();
    return platformEncryption;
  }
}
