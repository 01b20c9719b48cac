package com.dalretia.third_party_libs.google.code.regexp;

import java.util.ArrayList;
import java.util.List;

/**
 * A java.util.regex.Pattern that also knows the names of its named groups, (?<name>...).
 */
public class Pattern {

    private final java.util.regex.Pattern pattern;
    private final List<String> groupNames;

    private Pattern(String regex) {
        this.pattern = java.util.regex.Pattern.compile(regex);
        this.groupNames = findGroupNames(regex);
    }

    public static Pattern compile(String regex) {
        return new Pattern(regex);
    }

    public Matcher matcher(CharSequence input) {
        return new Matcher(pattern.matcher(input), groupNames);
    }

    // Names of the "(?<name>" openings, skipping escaped characters and the "(?<=" / "(?<!" look-behinds.
    private static List<String> findGroupNames(String regex) {
        List<String> names = new ArrayList<>();
        int index = 0;
        while (index < regex.length()) {
            char c = regex.charAt(index);
            if (c == '\\') {
                index += 2;
                continue;
            }
            if (regex.startsWith("(?<", index) && index + 3 < regex.length()
                    && Character.isLetter(regex.charAt(index + 3))) {
                int end = regex.indexOf('>', index + 3);
                if (end > 0) {
                    names.add(regex.substring(index + 3, end));
                    index = end;
                }
            }
            index++;
        }
        return names;
    }
}
