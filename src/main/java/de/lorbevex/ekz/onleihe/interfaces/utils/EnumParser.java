/*
 * Finds an enum constant by a case-insensitive match on its toString, so "dws_download" gives
 * DownloadType.Download. No match, including null, throws IllegalArgumentException.
 */
package de.lorbevex.ekz.onleihe.interfaces.utils;

/**
 * Looks up enum constants by their string value.
 */
public class EnumParser {


  public static <T extends Enum<T>> T parseEnum(Class<T> enumeration, String searchString) {
    for( T each : enumeration.getEnumConstants() ) {
      if ( each.toString().equalsIgnoreCase(searchString) ) { return each; }
    }
    throw new IllegalArgumentException(String.format("Invalid value '%s' for enum %s", searchString, enumeration.getName()));
  }
}
