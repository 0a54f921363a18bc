package com.brivilix.rguest.platform.gateway;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.Import;

import com.brivilix.rguest.platform.gateway.encryption.PlatformEncryptionConfiguration;

/**
 * The program's start: decrypts ENC: settings through META-INF/spring.factories and runs the
 * startup validator of PlatformEncryptionConfiguration.
 */
@SpringBootApplication
@Import(PlatformEncryptionConfiguration.class)
public class PlatformGatewayApplication {
  /**
   * Startup fails here when a setting cannot be decrypted or the startup validator finds a
   * decrypted value that differs from its expected one.
   */
  public static void main(String[] args) {
    SpringApplication.run(PlatformGatewayApplication.class, args);
  }
}
