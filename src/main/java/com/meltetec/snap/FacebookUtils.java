/*
 * Returns a fixed list of three Facebook permission names on each call.
 */
package com.meltetec.snap;

import java.util.Arrays;
import java.util.List;

public class FacebookUtils {
    public static List<String> getPermissions() {
        return Arrays.asList("publish_pages", "manage_pages", "publish_actions");
    }
}
