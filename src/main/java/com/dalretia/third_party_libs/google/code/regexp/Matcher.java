package com.dalretia.third_party_libs.google.code.regexp;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A java.util.regex.Matcher that can hand back its named groups as a map.
 */
public class Matcher {

    private final java.util.regex.Matcher matcher;
    private final List<String> groupNames;

    Matcher(java.util.regex.Matcher matcher, List<String> groupNames) {
        this.matcher = matcher;
        this.groupNames = groupNames;
    }

    public boolean matches() {
        return matcher.matches();
    }

    /**
     * Group name to the text it captured in the last match (null when the group took no part in it).
     */
    public Map<String, String> namedGroups() {
        Map<String, String> groups = new LinkedHashMap<>();
        for (String name : groupNames) {
            groups.put(name, matcher.group(name));
        }
        return groups;
    }
}
