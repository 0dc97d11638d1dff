/*
 * Declares a contract for components that can reload their content.
 */
package com.zallevex.snap.fragment;

public interface Reloadable {
    void reload();
}
