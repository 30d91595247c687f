/*
 * Extracts simple markup elements with a given tag name from text using regular expressions. Each
 * match yields the tag name, its HTML-unescaped text content and its quoted attributes keyed in
 * lower case. The pattern is built per call from the tag name. Elements whose body is empty or
 * contains another tag, or that have no attributes, are not matched.
 */
package com.evdelin.util2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TagParser {
  private static Pattern tagPattern;
  /**
   * Matches name="value" or name='value'; the value is cut at the first quote of either kind, e.g.
   * title="it's" yields "it".
   */
  private static Pattern attributePattern = Pattern.compile("(\\w+)=['\"]([^'\"]+)['\"]", Pattern.CASE_INSENSITIVE);
  public static class Element2 {
    public String name;
    public String value;
    public Map<String, String> attributes = new HashMap<String, String>();
  }

  public static List<Element2> parseElements(String tag, String input) {
    // tag must be a plain name, since it is inserted into the regex as is.
    Pattern pattern = buildTagPattern(tag);
    return parseElementsWith(tag, pattern, input);
  }

  private static List<Element2> parseElementsWith(String tag, Pattern pattern, String input) {
    List<Element2> elements = new ArrayList<>();
    if (input == null) {
      return elements;
    }
    Matcher matcher = pattern.matcher(input);
    String attributeStr;
    String value;
    while (matcher.find()) {
      attributeStr = matcher.group(1);
      value = matcher.group(2);
      Element2 element = new Element2();
      element.name = tag;
      // For <link rel="x">a &amp; b</link>, the value becomes "a & b" and the attributes become
      // {rel=x}.
      element.value = org.apache.commons.lang3.StringEscapeUtils.unescapeHtml4(value);
      Matcher attributeMatcher = attributePattern.matcher(attributeStr);
      while (attributeMatcher.find()) {
        String attName = attributeMatcher.group(1);
        String attValue = org.apache.commons.lang3.StringEscapeUtils.unescapeHtml4(attributeMatcher.group(2));
        if (attName == null || attName.isEmpty()) {
          continue;
        }
        if (attValue == null) {
          continue;
        }
        // Lower-casing with Locale.US keeps keys independent of the device locale; a repeated
        // attribute keeps its last value.
        element.attributes.put(attName.toLowerCase(Locale.US), attValue);
      }
      elements.add(element);
    }
    return elements;
  }

  private static Pattern buildTagPattern(String tag) {
    return Pattern.compile("<" + tag + "\\s+([^>]+)\\s*>([^<]+)</\\s*" + tag + "\\s*>", Pattern.CASE_INSENSITIVE);
  }
}
