package com.zaldaria.licensing.servlet;

/**
 * Installs and removes the config servlet and its admin menu item at runtime.
 */
public interface DynamicComponentInstaller {
    void installComponents();
    void uninstallComponents();
}
