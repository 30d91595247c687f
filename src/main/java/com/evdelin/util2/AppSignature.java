/*
 * Computes a fingerprint of the app's signing certificates: each signature's character form gets a
 * fixed suffix, is hashed with MD5 and hex-encoded, and the hex strings are sorted and
 * concatenated. The constructor computes the value once and caches it, and getSignature recomputes
 * it only while the cache holds a one-letter fallback ("X" when no hash was produced, "E" when any
 * step threw). getInstance lazily creates one shared instance under the class lock.
 */
package com.evdelin.util2;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import com.evdelin.app.BaseApplication;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@SuppressWarnings({"WeakerAccess", "unused"})
public class AppSignature {

  private final String tag = Logger2.tagFor(AppSignature.class);

  // Volatile, so a value recomputed by getSignature on one thread is seen by readers on other
  // threads.
  private volatile String cachedSignature;

  private static AppSignature instance = null;

  // Synchronized, so concurrent first calls create only one instance through this path; the public
  // constructor can still make others.
  public static synchronized AppSignature getInstance() {
    if (instance == null) {
      instance = new AppSignature();
    }
    return instance;
  }

  public AppSignature() {
    this.cachedSignature = computeSignature();
  }

  public String getSignature() {
    // A real result is one or more 32-character MD5 hex strings, so a length below 2 matches only
    // the "X" or "E" fallback, which is retried on every call until it succeeds.
    if (cachedSignature.length() < 2) {
      cachedSignature = computeSignature();
    }
    return cachedSignature;
  }

  private String computeSignature() {
    try {
      Context context = BaseApplication.getAppContext();
      PackageManager pm = context.getPackageManager();
      PackageInfo pInfo = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
      Signature[] signatures = pInfo.signatures;
      final List<String> hexSignatures = new ArrayList<>(signatures.length);
      for (Signature signature : signatures) {
        String signatureText = signature.toCharsString();
        if (Strings.isNullOrEmpty(signatureText)) {
          continue;
        }
        // The fixed suffix is appended before hashing, so the result differs from a plain MD5 of
        // the certificate text.
        signatureText += "2766568629";
        String hexResult = hashToHex(signatureText.getBytes());
        if (!Strings.isNullOrEmpty(hexResult)) {
          hexSignatures.add(hexResult);
        }
      }

      // Sorting makes the joined result independent of the order in which the package manager
      // returns the signatures.
      Collections.sort(hexSignatures);

      String fullSignature = Strings.joinList("", hexSignatures);

      if (Strings.isNullOrEmpty(fullSignature)) {
        fullSignature = "X";
      }

      return fullSignature;

    } catch (Exception e) {
      // Any failure, such as the package lookup throwing, collapses to "E" rather than
      // propagating.
      return "E";
    }
  }

  public String hashToHex(byte[] bytes) {
    // md5 returns null (after logging) when the digest is unavailable, and that null passes
    // through here.
    byte[] hash = md5(bytes);
    if (hash != null) {
      return Strings.toHex(hash);
    } else {
      return null;
    }
  }

  public byte[] md5(byte[] s) {
    try {
      // Create MD5 Hash
      MessageDigest digest = MessageDigest.getInstance("MD5");
      return digest.digest(s);
    } catch (Exception e) {
      Logger2.error(tag, e.toString());
      return null;
    }
  }

  public String decodeStrings(String data) {
    // Each 3-digit group is a character code offset by its position; the result is hex text
    StringBuilder sb = new StringBuilder();
    int len = data.length();
    // Reads three digits per character, so data's length must be a multiple of 3, or the final
    // substring throws; a group that doesn't parse counts as 0.
    for (int i = 0; i < len; i += 3) {
      String s = data.substring(i, i + 3);
      int code = NumberParser.parseIntOr(s, 0);
      sb.append(Character.toString((char)(code - ((i / 3) + 73))));
    }
    StringBuilder sb2 = new StringBuilder();
    // The first pass yields hex text, read here two digits per output character; an odd length or
    // a non-hex digit throws.
    for (int i = 0; i < sb.length(); i += 2) {
      String s = sb.substring(i, i + 2);
      int n = Integer.parseInt(s, 16);
      sb2.append((char)n);
    }

    return sb2.toString();
  }
}
