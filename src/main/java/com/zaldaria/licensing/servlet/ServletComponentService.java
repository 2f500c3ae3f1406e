/*
 * Groups the host services the config servlet needs, user checks, login redirect, template
 * rendering, plugin lookup and base path, behind one injectable interface.
 */
package com.zaldaria.licensing.servlet;

import com.atlassian.plugin.Plugin;
import com.atlassian.templaterenderer.RenderingException;

import java.io.IOException;
import java.io.Writer;
import java.net.URI;
import java.util.Map;

public interface ServletComponentService {

    boolean isLoggedIn();

    boolean isAdministrator();

    URI getLoginUri(URI returnUri);

    void render(String template, Map<String, Object> context, Writer writer) throws RenderingException, IOException;

    Plugin getPlugin(String key);

    String getContextPath();
}
