/*
 * Holds three public static string tokens that are not final, so any code can reassign them at
 * runtime.
 */
package com.evdelin.accounts;

public class ConfigTokens {

  public static String primaryToken = "miu.strmmd";

  public static String secondaryToken = "st";

  public static String tertiaryToken = "miu.cpb";

}
