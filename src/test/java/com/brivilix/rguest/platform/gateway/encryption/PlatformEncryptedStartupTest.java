/*
 * Boots the whole application against a keystore created for each test, with ENC:-prefixed values
 * in a system property and in two extra property files. It then checks that the Environment
 * returns decrypted values and that the startup validator stops a start whose decrypted value
 * differs from the expected one. Setup writes the settings and the encrypted system property
 * before each test, and teardown removes them, because system properties outlive a test in the
 * same JVM. The last test calls the property source directly, without starting Spring.
 */
package com.brivilix.rguest.platform.gateway.encryption;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.boot.SpringApplication;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.core.env.Environment;

import com.brivilix.rguest.platform.gateway.PlatformGatewayApplication;

/**
 * Starts the real program, which joins the decrypting parts through META-INF/spring.factories.
 */
class PlatformEncryptedStartupTest {
  @TempDir
  Path temporaryFolder;

  /**
   * Must be created after TestKeyStore.setSettings, because building it reads the key through
   * those settings.
   */
  private PlatformEncryption platformEncryption;

  @BeforeEach
  void makeKeyStoreAndEncryptedSystemProperties() throws Exception {
    TestKeyStore.setSettings(temporaryFolder, TestKeyStore.KEY_PASSWORD);
    platformEncryption = new PlatformEncryption();
    System.setProperty("VALIDATOR_ENCRYPTED_NON_APPLICATION_PROPERTY_VALUE", "ENC:" + platformEncryption.encrypt("system secret"));
    System.setProperty("VALIDATOR_EXPECTED_DECRYPTED_NON_APPLICATION_PROPERTY_VALUE", "system secret");
  }

  @AfterEach
  void clearSystemProperties() {
    // Clears the keystore settings so later tests in the same JVM don't see a deleted temporary
    // folder.
    TestKeyStore.clearSettings();
    System.clearProperty("VALIDATOR_ENCRYPTED_NON_APPLICATION_PROPERTY_VALUE");
    System.clearProperty("VALIDATOR_EXPECTED_DECRYPTED_NON_APPLICATION_PROPERTY_VALUE");
  }

  /**
   * The argument becomes the expected decrypted value in the file, so any text other than "file
   * secret" makes the validator stop the start.
   */
  private ConfigurableApplicationContext start(String expectedDecryptedApplicationPropertyValue) throws Exception {
    Path applicationProperties = temporaryFolder.resolve("application.properties");
    Files.writeString(applicationProperties, "VALIDATOR_ENCRYPTED_APPLICATION_PROPERTY_VALUE=ENC:" + platformEncryption.encrypt("file secret") + "\n"
        + "VALIDATOR_EXPECTED_DECRYPTED_APPLICATION_PROPERTY_VALUE=" + expectedDecryptedApplicationPropertyValue + "\n"
        + "note=see ENC:abc\n");
    Path secondProperties = temporaryFolder.resolve("second.properties");
    // A second additional location checks that decryption reaches every listed file, not only the
    // first.
    Files.writeString(secondProperties, "second.value=ENC:" + platformEncryption.encrypt("second secret") + "\n");
    ConfigurableApplicationContext configurableApplicationContext = SpringApplication.run(PlatformGatewayApplication.class,
        "--spring.config.additional-location=file:" + applicationProperties + ",file:" + secondProperties);
    return configurableApplicationContext;
  }

  @Test
  void startDecryptsFilesAndSystemPropertiesAndValidates() throws Exception {
    // Try-with-resources closes the context so the next test can start a new one.
    try (ConfigurableApplicationContext configurableApplicationContext = start("file secret")) {
      Environment environment = configurableApplicationContext.getEnvironment();
      assertThat(environment.getProperty("VALIDATOR_ENCRYPTED_APPLICATION_PROPERTY_VALUE")).isEqualTo("file secret");
      assertThat(environment.getProperty("VALIDATOR_ENCRYPTED_NON_APPLICATION_PROPERTY_VALUE")).isEqualTo("system secret");
      assertThat(environment.getProperty("note")).isEqualTo("see ENC:abc");
      assertThat(environment.getProperty("second.value")).isEqualTo("second secret");
      // A separately built instance encrypts and the bean decrypts, which works because both read
      // the same keystore key through the same settings.
      PlatformEncryption platformEncryptionBean = configurableApplicationContext.getBean("platformEncryption", PlatformEncryption.class);
      assertThat(platformEncryptionBean.decrypt(platformEncryption.encrypt("bean secret"))).isEqualTo("bean secret");
    }
  }

  @Test
  void startStopsWhenTheDecryptedValueDiffersFromTheExpectedOne() {
    // close() runs only if the start succeeds, so a start that wrongly succeeds fails the
    // assertion. The mismatch message must be the root cause.
    assertThatThrownBy(() -> start("other secret").close()).hasRootCauseMessage("actual and expected decrypted values do not match");
  }

  @Test
  void invalidCiphertextFailsUnchecked() {
    Properties properties = new Properties();
    // A prefixed value that encrypt never produced, so decryption must fail.
    properties.setProperty("broken", "ENC:bm90IGNpcGhlcnRleHQ=");
    PlatformEncryptedPropertySource platformEncryptedPropertySource = new PlatformEncryptedPropertySource("test", platformEncryption, "ENC:", properties);
    // The failure must be unchecked, so getProperty callers never handle a
    // GeneralSecurityException.
    assertThatThrownBy(() -> platformEncryptedPropertySource.getProperty("broken")).isInstanceOf(RuntimeException.class);
  }
}
