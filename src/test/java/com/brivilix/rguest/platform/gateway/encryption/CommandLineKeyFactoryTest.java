/*
 * Tests the command-line key printer against a keystore built by TestKeyStore. Given name=value
 * arguments, it must print only the key's Base64 encoding followed by a line separator. Missing or
 * malformed arguments must throw an exception whose message starts with the usage text.
 */
package com.brivilix.rguest.platform.gateway.encryption;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import java.nio.file.Path;
import java.util.Base64;

import javax.crypto.SecretKey;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;

/**
 * Captures System.out so each test can compare exactly what was printed.
 */
@ExtendWith(OutputCaptureExtension.class)
class CommandLineKeyFactoryTest {
  @TempDir
  Path temporaryFolder;

  @Test
  void printsTheKeyAsOneBase64LineWithPasswordsHoldingEquals(CapturedOutput capturedOutput) throws Exception {
    Path keyStoreFilePath = temporaryFolder.resolve("ks.jceks");
    SecretKey secretKey = TestKeyStore.writeKeyStore(keyStoreFilePath);
    // Both passwords contain '=', so this passes only if a value keeps everything after the first
    // '='.
    CommandLineKeyFactory.main(new String[] {"keyStoreFilePath=" + keyStoreFilePath, "keyStoreType=JCEKS",
        "keyStorePassword=" + TestKeyStore.KEY_STORE_PASSWORD, "keyPassword=" + TestKeyStore.KEY_PASSWORD, "keyAlias=aes128"});
    // An exact match, so any extra output fails the test.
    assertThat(capturedOutput.getOut()).isEqualTo(Base64.getEncoder().encodeToString(secretKey.getEncoded()) + System.lineSeparator());
  }

  @Test
  void stopsWithUsageOnMissingOrMalformedArguments() {
    // The first three arguments are missing, and the message must name keyStorePassword among
    // them.
    assertThatThrownBy(() -> CommandLineKeyFactory.main(new String[] {"keyStoreFilePath=ks.jceks", "keyStoreType=JCEKS"}))
        .isInstanceOf(IllegalArgumentException.class).hasMessageContaining("USAGE").hasMessageContaining("keyStorePassword");
    // An argument without '=' must also stop with the usage text.
    assertThatThrownBy(() -> CommandLineKeyFactory.main(new String[] {"keyStoreFilePath"}))
        .isInstanceOf(RuntimeException.class).hasMessageStartingWith("USAGE");
  }
}
