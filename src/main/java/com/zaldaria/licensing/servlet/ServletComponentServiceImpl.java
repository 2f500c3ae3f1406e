/*
 * Implements ServletComponentService by passing each call to one host component imported with
 * @ComponentImport: UserManager for user checks, LoginUriProvider for the login link,
 * TemplateRenderer for pages, PluginAccessor for plugin lookup and ApplicationProperties for the
 * base URL. Nothing is kept besides these references, so every answer reflects the host's state at
 * the time of the call.
 */
package com.zaldaria.licensing.servlet;

import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.UrlMode;
import com.atlassian.sal.api.auth.LoginUriProvider;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.templaterenderer.RenderingException;
import com.atlassian.templaterenderer.TemplateRenderer;

import java.io.IOException;
import java.io.Writer;
import java.net.URI;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Named;

@Named
public class ServletComponentServiceImpl implements ServletComponentService {

    private final PluginAccessor pluginAccessor;
    private final UserManager userManager;
    private final LoginUriProvider loginUriProvider;
    private final TemplateRenderer templateRenderer;
    private final ApplicationProperties applicationProperties;

    @Inject
    public ServletComponentServiceImpl(@ComponentImport PluginAccessor pluginAccessor,
                                       @ComponentImport UserManager userManager,
                                       @ComponentImport LoginUriProvider loginUriProvider,
                                       @ComponentImport TemplateRenderer templateRenderer,
                                       @ComponentImport ApplicationProperties applicationProperties) {
        this.pluginAccessor = pluginAccessor;
        this.userManager = userManager;
        this.loginUriProvider = loginUriProvider;
        this.templateRenderer = templateRenderer;
        this.applicationProperties = applicationProperties;
    }

    @Override
    public boolean isLoggedIn() {
        // A null remote user key means the current request is anonymous.
        return userManager.getRemoteUserKey() != null;
    }

    @Override
    public boolean isAdministrator() {
        // The remote user key is read again rather than passed in; ConfigServlet calls this only
        // after isLoggedIn has returned true.
        return userManager.isAdmin(userManager.getRemoteUserKey());
    }

    @Override
    public URI getLoginUri(URI returnUri) {
        // The provider builds the login page address carrying returnUri, so the user comes back to
        // it after logging in.
        return loginUriProvider.getLoginUri(returnUri);
    }

    @Override
    public void render(String template, Map<String, Object> context, Writer writer) throws RenderingException, IOException {
        // Template and context go straight to TemplateRenderer, which writes into the caller's
        // writer.
        templateRenderer.render(template, context, writer);
    }

    @Override
    public Plugin getPlugin(String key){
        return pluginAccessor.getPlugin(key);
    }

    @Override
    public String getContextPath(){
        // RELATIVE mode gives the base URL without scheme and host, so links built from it stay
        // relative to the site root.
        return applicationProperties.getBaseUrl(UrlMode.RELATIVE);
    }

}
