/*
 * Plugs into Spring Boot's loading of .properties files. Each resource is read into a Properties
 * object and wrapped in a PlatformEncryptedPropertySource, so prefixed values are decrypted when
 * read. Highest-precedence ordering sorts this loader ahead of lower-priority loaders.
 */
package com.brivilix.rguest.platform.gateway.encryption;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.env.PropertySourceLoader;
import org.springframework.core.Ordered;
import org.springframework.core.PriorityOrdered;
import org.springframework.core.env.PropertySource;
import org.springframework.core.io.Resource;

public class PlatformEncryptedPropertySourceLoader implements PropertySourceLoader, PriorityOrdered {
  private static final Logger LOGGER = LoggerFactory.getLogger(PlatformEncryptedPropertySourceLoader.class);
  private static final String[] FILE_EXTENSIONS = {"properties"};

  @Override
  public int getOrder() {
    return Ordered.HIGHEST_PRECEDENCE; // Load these first
  }

  @Override
  public String[] getFileExtensions() {
    return FILE_EXTENSIONS;
  }

  private Properties loadPropertiesFromResource(Resource resource)
      throws IOException {
    Properties properties = new Properties();
    // try-with-resources closes the stream even when load fails on malformed input.
    try (InputStream resourceInputStream = resource.getInputStream()) {
      properties.load(resourceInputStream);
    }
    return properties;
  }

  /**
   * Sends the message to both the logger and standard output, so it still appears if no logging
   * output is active yet.
   */
  private void logAndPrintToSysOutAsSpringHasNotEnableLoggingYet(String message) {
    LOGGER.info(message);
    System.out.println(message);
  }

  @Override
  public List<PropertySource<?>> load(String name, Resource resource) throws IOException {
    // The list always holds exactly one source per resource.
    List<PropertySource<?>> propertySources = new ArrayList<>();
    try {
      Properties properties = loadPropertiesFromResource(resource);
      PropertySource<?> platformEncryptedPropertySource =
          new PlatformEncryptedPropertySource(name, properties);
      propertySources.add(platformEncryptedPropertySource);
      logAndPrintToSysOutAsSpringHasNotEnableLoggingYet("added platform encrypted property source: " + platformEncryptedPropertySource);
      return propertySources;
    } catch (Exception exception) {
      throw new IOException("failed to add platform encrypted property source", exception);
    }
  }
}
