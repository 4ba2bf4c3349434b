/*
 * Holds one shared constant: the fixed preference name string.
 */
package kr.caldatix.apps.deemocover;

public class Utils {
  public static final String PREFERENCE_NAME = "hf83bfif8u33vfkcoe86g2laskqbfjv8";
}
