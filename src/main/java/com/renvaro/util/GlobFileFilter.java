/*
 * Turns a glob into a case-insensitive regular expression once, in the constructor, and then tests
 * each file name against the whole pattern.
 */
package com.renvaro.util;

import java.io.File;
import java.io.FilenameFilter;
import java.util.regex.Pattern;

/**
 * Accepts file names that match a glob such as "*.form" ('*' any run of characters, '?' one).
 */
public class GlobFileFilter implements FilenameFilter {

    private final Pattern pattern;

    public GlobFileFilter(String glob) {
        StringBuilder regex = new StringBuilder();
        for (char c : glob.toCharArray()) {
            if (c == '*') {
                regex.append(".*");
            } else if (c == '?') {
                regex.append('.');
            } else {
                // Quoting every other character keeps regex metacharacters literal, so the '.' in
                // "*.form" matches only a dot.
                regex.append(Pattern.quote(String.valueOf(c)));
            }
        }
        pattern = Pattern.compile(regex.toString(), Pattern.CASE_INSENSITIVE);
    }

    @Override
    public boolean accept(File dir, String name) {
        // matches() needs the whole name to fit, so "*.form" rejects "x.form.bak"; the directory
        // argument is not used.
        return pattern.matcher(name).matches();
    }
}
