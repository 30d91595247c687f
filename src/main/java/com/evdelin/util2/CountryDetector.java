package com.evdelin.util2;

import android.content.Context;

import java.util.Locale;

public class CountryDetector {
  private static final String TAG = Logger2.tagFor(CountryDetector.class);
  private static String cachedCountry;
  /**
   * After detection the result is cached for the life of the application.
   *
   * @return Lower case two-letter country code, "us" if none could be detected.
   */
  public static synchronized String getCountryCode(Context context) {
    ThreadUtils.assertNotMainThread();
    if (cachedCountry != null) {
      return cachedCountry;
    }
    cachedCountry = "us";
    try {
      String country = getDeviceCountry(context);
      if (country != null) {
        cachedCountry = country.toLowerCase(Locale.US);
      }
    } catch (Exception e) {
      Logger2.error(TAG, "LU[42]: " + e.toString());
    }

    return cachedCountry;
  }

  /**
   * Returns the country of the default locale.
   */
  public static String getDeviceCountry(Context context) {
    return readDefaultLocaleCountry();
  }

  private static String readDefaultLocaleCountry() {
    Locale defaultLocale = Locale.getDefault();
    if (defaultLocale == null) {
      return null;
    }
    String country = defaultLocale.getCountry();
    return country;
  }
}
