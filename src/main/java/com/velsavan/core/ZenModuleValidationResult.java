package com.velsavan.core;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The problems a module finds in its own set-up, each a title and what to do about it.
 */
public class ZenModuleValidationResult {
    private final Map<String, String> issues = new LinkedHashMap<>();

    public void addIssue(String title, String detail) {
        issues.put(title, detail);
    }

    public Map<String, String> getIssues() {
        return issues;
    }
}
