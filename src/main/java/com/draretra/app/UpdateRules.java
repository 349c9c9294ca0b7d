package com.draretra.app;

import java.util.Set;

final class UpdateRules {
    // An offered version code must be higher than the installed one and still fit in an int.
    static boolean newer(long installed, long offered) { return offered > installed && offered <= Integer.MAX_VALUE; }
    /**
     * Only an exact path passes. For example, role "team" and code 42 give
     * "/api/releases/team/42.apk", and any other role or a code below 1 is refused.
     */
    static boolean releasePath(String role, int code, String path) {
        return ("customer".equals(role) || "team".equals(role)) && code > 0 && ("/api/releases/" + role + "/" + code + ".apk").equals(path);
    }
    // Same package, the expected newer version code, and an identical non-empty set of signatures.
    static boolean compatible(String own, String candidate, long installed, long candidateCode, int target, Set<String> current, Set<String> incoming) {
        return own.equals(candidate) && newer(installed, target) && candidateCode == target && current != null && !current.isEmpty() && current.equals(incoming);
    }
    // A pending update file may be removed once its version is installed and its expected value matches.
    static boolean mayDelete(long installed, int pending, String current, String expected) {
        // Using >= rather than == means installing a later version also clears an older pending
        // file.
        return pending > 0 && installed >= pending && expected != null && !expected.isEmpty() && expected.equals(current);
    }
}
