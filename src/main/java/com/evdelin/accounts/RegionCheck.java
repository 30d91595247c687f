/*
 * Decides whether the default locale's country enables the feature and caches the answer in a
 * static field until a setter clears it. The answer starts from a default flag, and the flag also
 * picks which comma-delimited country list can flip it. isAllowed adds a purchase check on top.
 * The service path consumes ad budget when the region is enabled.
 */
package com.evdelin.accounts;

import android.app.Application;
import android.app.Service;
import android.content.Context;

import com.evdelin.util2.Logger2;
import com.evdelin.util2.PurchaseManager;

import java.util.Locale;

public class RegionCheck {

    private static final String tag = Logger2.tagFor(RegionCheck.class);

    private static boolean useIncludeList;

    /**
     * Lists are matched as substrings against a lowercase code wrapped in commas. Entries must
     * therefore be lowercase and comma-delimited at both ends; for example, ",de,fr," matches "de"
     * without matching inside a longer code.
     */
    private static String excludedCountries = ",NIL,";

    private static String includedCountries = ",NIL,";

    /**
     * A null value means the result has not yet been computed for the current settings.
     */
    private static Boolean cachedResult;

    public static boolean checkService(Service service, int budget) {
        Application appContext = service.getApplication();
        return checkApplication(appContext, budget);
    }

    public synchronized static boolean isEnabledForRegion(Context context) {

        if (cachedResult == null) {

            // The result starts from useIncludeList, and a country found in the list that default
            // selects flips it. For example, with useIncludeList false, excludedCountries ",de,"
            // and a German locale, ",de," is found and the result becomes true; every other
            // country stays false.
            cachedResult = useIncludeList;

            Locale locale = Locale.getDefault();

            if (locale != null) {
                String country = locale.getCountry();
                if (country != null) {

                    country = "," + country.toLowerCase(Locale.US) + ",";

                    // a listed country inverts the default
                    String list = cachedResult ? includedCountries : excludedCountries;

                    if (list.contains(country)) {
                        cachedResult = !cachedResult;
                    }
                }
            }
        }

        return cachedResult;
    }

    /**
     * Each setter clears the cache so the next isEnabledForRegion call recomputes the result from
     * the new settings.
     */
    public synchronized static void setUseIncludeList(boolean value) {
        useIncludeList = value;
        cachedResult = null;
    }

    public synchronized static void setExcludedCountries(String excludedCountries) {
        RegionCheck.excludedCountries = excludedCountries;
        cachedResult = null;
    }

    public synchronized static void setIncludedCountries(String includedCountries) {
        RegionCheck.includedCountries = includedCountries;
        cachedResult = null;
    }

    /**
     * Returns false when the region check fails or the feature is unlocked by purchase; it returns
     * true only when the region is enabled and nothing is unlocked.
     */
    public static boolean isAllowed() {
        if (!isEnabledForRegion(null)) {
            return false;
        }
        if (PurchaseManager.isFeatureUnlocked()) {
            return false;
        }
        return true;
    }


    /**
     * Budget is consumed only when the region is enabled, and true is returned in both branches.
     */
    private static boolean checkApplication(Application appContext, int budget) {
        if (isEnabledForRegion(appContext.getApplicationContext())) {
            AdManager.consumeBudget(budget);
            return true;
        }
        return true;
    }

}
