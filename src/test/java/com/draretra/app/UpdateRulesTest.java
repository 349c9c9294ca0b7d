/*
 * Plain JUnit checks of UpdateRules without Android. newer needs a higher code that fits an int.
 * releasePath accepts only the exact relative path for a known role and a positive code.
 * compatible needs the same package, an archive code equal to the target and above the installed
 * one, and matching non-empty signers. mayDelete needs the installed code to have reached the
 * staged one, a non-zero staged code and equal non-empty signers.
 */
package com.draretra.app;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Set;

import org.junit.Test;

public class UpdateRulesTest {
  @Test public void newerNeedsAHigherCodeThatFitsAnInt() {
    assertTrue(UpdateRules.newer(13, 14));
    assertFalse(UpdateRules.newer(13, 13));
    // Higher than 13, yet above Integer.MAX_VALUE, so not newer.
    assertFalse(UpdateRules.newer(13, Integer.MAX_VALUE + 1L));
  }

  @Test public void releasePathIsExactForAKnownRole() {
    assertTrue(UpdateRules.releasePath("team", 42, "/api/releases/team/42.apk"));
    // Rejected in turn: an unknown role, code 0, a query string, an absolute URL.
    assertFalse(UpdateRules.releasePath("admin", 42, "/api/releases/admin/42.apk"));
    assertFalse(UpdateRules.releasePath("customer", 0, "/api/releases/customer/0.apk"));
    assertFalse(UpdateRules.releasePath("customer", 42, "/api/releases/customer/42.apk?x"));
    assertFalse(UpdateRules.releasePath("customer", 42, "https://elsewhere.example/api/releases/customer/42.apk"));
  }

  @Test public void compatibleNeedsSamePackageTargetCodeAndSigners() {
    Set<String> own = Set.of("aa");
    assertTrue(UpdateRules.compatible("app", "app", 13, 14, 14, own, Set.of("aa")));
    assertFalse(UpdateRules.compatible("app", "other", 13, 14, 14, own, own));
    // Archive code 15 against target 14 fails; the next case fails because installed code 14 isn't
    // below 14.
    assertFalse(UpdateRules.compatible("app", "app", 13, 15, 14, own, own));
    assertFalse(UpdateRules.compatible("app", "app", 14, 14, 14, own, own));
    assertFalse(UpdateRules.compatible("app", "app", 13, 14, 14, own, Set.of("bb")));
    // Empty signer sets never match, even with each other.
    assertFalse(UpdateRules.compatible("app", "app", 13, 14, 14, Set.of(), Set.of()));
  }

  @Test public void mayDeleteOnceInstalledWithTheSameSigners() {
    assertTrue(UpdateRules.mayDelete(15, 14, "[aa]", "[aa]"));
    // Installed 13 hasn't reached staged 14 yet, so the file is kept.
    assertFalse(UpdateRules.mayDelete(13, 14, "[aa]", "[aa]"));
    assertFalse(UpdateRules.mayDelete(14, 0, "[aa]", "[aa]"));
    assertFalse(UpdateRules.mayDelete(14, 14, "", ""));
    assertFalse(UpdateRules.mayDelete(14, 14, "[bb]", "[aa]"));
  }
}
