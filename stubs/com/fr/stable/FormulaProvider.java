package com.fr.stable;

/**
 * Stand-in for the platform's formula: its content ("=A1*2") and pure content ("A1*2").
 */
public class FormulaProvider {
    private final String content;

    public FormulaProvider(String content) {
        this.content = content;
    }

    public String getContent() {
        return content;
    }

    public String getPureContent() {
        return content.startsWith("=") ? content.substring(1) : content;
    }
}
