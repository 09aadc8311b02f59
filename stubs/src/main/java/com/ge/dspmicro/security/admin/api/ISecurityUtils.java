// Stand-in for the host platform's security administration API, which is the maker's and can't be had here.
package com.ge.dspmicro.security.admin.api;

/**
 * Binds saved configurations to the bundle that owns them.
 */
public interface ISecurityUtils {

    void bindConfigurationToBundle(String pid, String bundleLocation);
}
