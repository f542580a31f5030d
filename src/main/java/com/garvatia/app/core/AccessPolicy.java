/*
 * Turns an app's policy value and a limited-category flag into the managed and blocked decisions;
 * both return false whenever the category is not limited.
 */
package com.garvatia.app.core;

public final class AccessPolicy {
    public static final int POLICY_NONE = -1;
    public static final int POLICY_BLOCKED = 0;
    public static final int POLICY_LIMITED = 1;
    public static final int POLICY_ALLOWED = 2;

    private AccessPolicy() {}

    /**
     * True only for a limited category whose policy is POLICY_LIMITED.
     */
    public static boolean managed(boolean legacyLimited, int policy, boolean categoryLimited) {
        return categoryLimited && policy == POLICY_LIMITED;
    }

    public static boolean blocked(boolean legacyBlocked, int policy, boolean categoryLimited) {
        if (!categoryLimited) return false;
        if (policy == POLICY_BLOCKED) return true;
        if (policy == POLICY_LIMITED || policy == POLICY_ALLOWED) return false;
        // Policy values other than the three listed, such as POLICY_NONE, fall back to the legacy
        // flag.
        return legacyBlocked;
    }
}
