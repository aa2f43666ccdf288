/*
 * Loads the list of removable system apps from a fixed system file into a set of package names,
 * using null to tell a missing file apart from an empty one.
 */
package com.dortebex.batterystatsdumper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashSet;

public class Utils {

    private static final String REMOVABLE_APPS_FILE = "/system/etc/removable_apps.conf";

    /**
     * Returns the package names of the removable system apps, one a line in
     * {@link #REMOVABLE_APPS_FILE}, or null when that file does not exist.
     */
    public static HashSet<String> getRemovableSystemApp() {
        File file = new File(REMOVABLE_APPS_FILE);
        if (!file.exists()) {
            return null;
        }
        HashSet<String> apps = new HashSet<>();
        try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
            String line;
            while ((line = reader.readLine()) != null) {
                String packageName = line.trim();
                // Lines are trimmed and blank ones skipped, and the set merges duplicates, so "
                // com.a " and "com.a" give a single entry.
                if (packageName.length() > 0) {
                    apps.add(packageName);
                }
            }
        } catch (IOException e) {
            // A read failure after the file was found gives back the names read so far, or an
            // empty set if it could not be opened at all, but never null.
            e.printStackTrace();
        }
        return apps;
    }
}
