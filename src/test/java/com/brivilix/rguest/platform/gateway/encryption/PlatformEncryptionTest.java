/*
 * Tests PlatformEncryption built from the three system-property settings that TestKeyStore writes.
 * It checks a round trip with non-ASCII text and the round trip that main prints for fooBar. It
 * also checks that construction fails with a wrong key password and when the key password setting
 * is missing.
 */
package com.brivilix.rguest.platform.gateway.encryption;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import java.nio.file.Path;
import java.security.UnrecoverableKeyException;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;

@ExtendWith(OutputCaptureExtension.class)
class PlatformEncryptionTest {
  @TempDir
  Path temporaryFolder;

  @AfterEach
  void clearSettings() {
    TestKeyStore.clearSettings();
  }

  @Test
  void decryptGivesBackWhatEncryptTook() throws Exception {
    // The settings must exist before the constructor runs, because it loads the key.
    TestKeyStore.setSettings(temporaryFolder, TestKeyStore.KEY_PASSWORD);
    PlatformEncryption platformEncryption = new PlatformEncryption();
    // The ä checks that both directions keep UTF-8 text intact.
    String encrypted = platformEncryption.encrypt("pässword");
    assertThat(encrypted).isNotEqualTo("pässword");
    assertThat(platformEncryption.decrypt(encrypted)).isEqualTo("pässword");
  }

  @Test
  void mainPrintsTheRoundTrip(CapturedOutput capturedOutput) throws Exception {
    TestKeyStore.setSettings(temporaryFolder, TestKeyStore.KEY_PASSWORD);
    PlatformEncryption.main(new String[0]);
    // \S+ requires a non-empty ciphertext after "encrypted:".
    assertThat(capturedOutput.getOut()).containsPattern("encrypted: \\S+").contains("decrypted: fooBar");
  }

  @Test
  void failsWithoutTheKeyPasswordSettingOrWithAWrongKeyPassword() throws Exception {
    // The key password file holds "wrong", so fetching the key must throw
    // UnrecoverableKeyException, not wrapped in another exception.
    TestKeyStore.setSettings(temporaryFolder, "wrong");
    assertThatThrownBy(PlatformEncryption::new).isInstanceOf(UnrecoverableKeyException.class);
    // The keystore path and store password settings stay in place, so this failure can only come
    // from looking up CONFIG_KPSS, and the message must name it.
    System.clearProperty("CONFIG_KPSS");
    assertThatThrownBy(PlatformEncryption::new).hasMessageContaining("CONFIG_KPSS");
  }
}
