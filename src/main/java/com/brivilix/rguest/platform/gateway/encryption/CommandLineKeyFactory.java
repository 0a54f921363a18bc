/*
 * Reads one key from a keystore described on the command line and prints its encoded bytes as a
 * single Base64 line. Each argument is a name=value pair, and all pairs are collected into a map.
 * Each of the five enum constants then looks up its own name in that map, so every one is required
 * and extra names are ignored. The five values go to readKeyFromKeyStore in the enum's declared
 * order.
 */
package com.brivilix.rguest.platform.gateway.encryption;

import java.security.Key;
import java.util.Base64;
import java.util.LinkedHashMap;

public class CommandLineKeyFactory {
  private enum Arguments {
    keyStoreFilePath, keyStoreType, keyStorePassword, keyPassword, keyAlias;

    private static final String ARGUMENT_NAME_VALUE_DELIMETER = "=";

    /**
     * A later pair replaces an earlier one with the same name, so "keyAlias=a keyAlias=b" yields
     * b. An empty value such as "keyAlias=" is kept as an empty string and passes the presence
     * check.
     */
    static LinkedHashMap<String, String> parseArgumentsMap(String[] arguments) {
      LinkedHashMap<String, String> argumentsMap = new LinkedHashMap<String, String>();
      for (String argument : arguments) {
        // A limit of 2 splits at the first '=' only, so values may contain '='; an argument with
        // no '=' yields one element and is rejected.
        String[] argumentNameAndValue = argument.split(ARGUMENT_NAME_VALUE_DELIMETER, 2);
        if (argumentNameAndValue.length != 2) {
          throw new RuntimeException("USAGE: expected argument name and valued delimited by '" + ARGUMENT_NAME_VALUE_DELIMETER + "', but found " + argument);
        }
        argumentsMap.put(argumentNameAndValue[0], argumentNameAndValue[1]);
      }
      return argumentsMap;
    }

    String parseStringArgument(LinkedHashMap<String, String> argumentsMap) {
      // Lookup uses the constant's exact name, so names are case-sensitive: "keyalias=x" does not
      // satisfy keyAlias.
      String argumentValue = argumentsMap.get(this.name());
      if (argumentValue == null) {
        throw new IllegalArgumentException("USAGE: expected argument '" + this.name() + "' not found in arguments: " + argumentsMap);
      }
      return argumentValue;
    }
  }

  public static void main(String args[]) throws Exception {
    LinkedHashMap<String, String> argumentsMap = Arguments.parseArgumentsMap(args);
    PlatformEncryptionUtilities platformEncryptionUtilities = new PlatformEncryptionUtilities();
    Key platformEncryptionKey =
        platformEncryptionUtilities.readKeyFromKeyStore(
            Arguments.keyStoreFilePath.parseStringArgument(argumentsMap),
            Arguments.keyStoreType.parseStringArgument(argumentsMap),
            Arguments.keyStorePassword.parseStringArgument(argumentsMap),
            Arguments.keyPassword.parseStringArgument(argumentsMap),
            Arguments.keyAlias.parseStringArgument(argumentsMap));
    String base64EncodedEncryptionKey = Base64.getEncoder().encodeToString(platformEncryptionKey.getEncoded());
    System.out.println(base64EncodedEncryptionKey);
  }
}
