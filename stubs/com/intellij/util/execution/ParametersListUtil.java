// Stand-in for the IntelliJ Platform class ParametersListUtil.
package com.intellij.util.execution;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class ParametersListUtil {
  /** Splits at white space, keeping a double-quoted part whole, without its quotes. */
  public static List<String> parse(String parameters) {
    List<String> result = new ArrayList<>();
    // Backslash escapes are not handled here, unlike the platform parser.
    Matcher matcher = Pattern.compile("(\"[^\"]*\"?|[^\\s\"])+").matcher(parameters);
    while (matcher.find()) {
      result.add(matcher.group().replace("\"", ""));
    }
    return result;
  }
}
