/*
 * Copies the environment variables and system properties into one Properties object. It wraps that
 * object in a PlatformEncryptedPropertySource and adds it at the front of the environment's
 * property sources before the context refreshes. Because it is first, its decrypted values win
 * over every source already present. That includes the plain system and environment sources, which
 * hold the same names in their stored, prefixed form.
 */
package com.brivilix.rguest.platform.gateway.encryption;

import java.util.Properties;

import org.springframework.context.ApplicationContextInitializer;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.core.env.MutablePropertySources;
import org.springframework.core.env.PropertySource;

public class PlatformEncryptedSystemAndEnvironmentPropertiesApplicationContextInitializer implements ApplicationContextInitializer<ConfigurableApplicationContext> {
  private static final String PROPERTY_SOURCE_NAME = "platformEncryptedSystemAndEnvironmentPropertySource";

  private Properties overrideEnvironmentVariablesWithSystemProperties(ConfigurableEnvironment configurableEnvironment) {
    Properties systemAndEnvironmentVariables = new Properties();
    systemAndEnvironmentVariables.putAll(configurableEnvironment.getSystemEnvironment());
    // putAll replaces existing keys. If X is "a" in the environment and "b" as a system property,
    // the result holds "b".
    systemAndEnvironmentVariables.putAll(configurableEnvironment.getSystemProperties()); // System properties override environment
    return systemAndEnvironmentVariables;
  }

  @Override
  public void initialize(ConfigurableApplicationContext configurableApplicationContext) {
    ConfigurableEnvironment configurableEnvironment = configurableApplicationContext.getEnvironment();
    try {
      Properties systemPropertiesAndEnvironmentVariables = overrideEnvironmentVariablesWithSystemProperties(configurableEnvironment);
      PropertySource<?> platformEncryptedPropertySource =
          new PlatformEncryptedPropertySource(PROPERTY_SOURCE_NAME, systemPropertiesAndEnvironmentVariables);
      MutablePropertySources mutablePropertySources = configurableEnvironment.getPropertySources();
      mutablePropertySources.addFirst(platformEncryptedPropertySource);
    } catch (Exception exception) {
      // Key lookup failures from the source's PlatformEncryption are wrapped here because
      // initialize declares no checked exceptions.
      throw new RuntimeException("failed to add platform encrypted property source for environment variables", exception);
    }
  }
}
