/*
 * Serves the admin page for viewing and entering Zaldaria license keys. GET and POST both pass
 * hasPermission first, which sends anonymous users to login with a return URI rebuilt by getUri.
 * GET loads the license for an optional pluginKey parameter. POST stores the submitted licenseKey
 * and keeps the license the service returns, or sets an error message when the key is blank. Both
 * end in renderPage, which builds the template model from the licensed plugins and request
 * parameters.
 */
package com.zaldaria.licensing.servlet;

import com.zaldaria.licensing.zaldaria.ZaldariaLicenseService;
import com.zaldaria.licensing.license.ZaldariaLicense;
import com.zaldaria.licensing.utils.LicensedPlugin;
import com.zaldaria.licensing.utils.LicensedPluginUtils;

import java.io.IOException;
import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.inject.Inject;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ConfigServlet extends HttpServlet {

    /**
     * Template path handed to ServletComponentService.render for every page this servlet draws.
     */
    private static final String TEMPLATE = "com/zaldaria/licensing/zaldaria-licensing-servlet.vm";

    private final LicensedPluginUtils licensedPluginUtils;
    private final ZaldariaLicenseService zaldariaLicenseService;
    private final ServletComponentService servletComponentService;

    @Inject
    public ConfigServlet(LicensedPluginUtils licensedPluginUtils,
                         ZaldariaLicenseService zaldariaLicenseService,
                         ServletComponentService servletComponentService) {
        this.zaldariaLicenseService = zaldariaLicenseService;
        this.servletComponentService = servletComponentService;
        this.licensedPluginUtils = licensedPluginUtils;
    }

    /**
     * True only for a logged-in administrator; an anonymous request has already been redirected
     * when false comes back, so callers must write nothing further.
     */
    private boolean hasPermission(HttpServletRequest request, HttpServletResponse response) throws IOException {
        if(!servletComponentService.isLoggedIn()) {
            redirectToLogin(request, response);
            return false;
        }
        return servletComponentService.isAdministrator();
    }

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        if(hasPermission(request, response)) {
            ZaldariaLicense license = null;
            String pluginKey = request.getParameter("pluginKey");
            // Without a pluginKey parameter the page is drawn with no license selected.
            if(pluginKey!=null) {
                license = zaldariaLicenseService.getLicense(pluginKey);
            }
            renderPage(request, response, license, null);
        }
    }

    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        if(hasPermission(request, response)) {
            String message = null;
            ZaldariaLicense license = null;
            String licenseKey = request.getParameter("licenseKey");
            // The form always sends the field, so an empty one counts as missing.
            if(licenseKey==null || licenseKey.isEmpty()) {
                message = "A license key is required";
            } else {
                // The license returned by the service is shown on the redrawn page; renderPage
                // leaves it out of the model if it is null.
                license = zaldariaLicenseService.setLicenseKey(licenseKey);
            }
            renderPage(request, response, license, message);
        }
    }

    private void redirectToLogin(HttpServletRequest request, HttpServletResponse response) throws IOException {
        response.sendRedirect(servletComponentService.getLoginUri(getUri(request)).toASCIIString());
    }

    private void renderPage(HttpServletRequest request, HttpServletResponse response,
                            ZaldariaLicense license, String message) throws IOException {
        // Request attribute read by the host's page decoration, selecting the admin decorator.
        request.setAttribute("decorator","atl.admin");
        // Content type is set before renderPage calls getWriter, since the charset only applies to
        // a writer obtained afterwards.
        response.setContentType("text/html;charset=utf-8");
        Map<String, Object> data = new HashMap<>();
        // A new SimpleDateFormat per render keeps the formatter from being shared between
        // concurrent requests.
        data.put("dateFormat", new SimpleDateFormat("dd MMM yyyy"));
        // Sorting by plugin key gives the template a stable order regardless of the map's
        // iteration order.
        List<LicensedPlugin> licensedPlugins = licensedPluginUtils.getLicensedPlugins().values()
                .stream()
                .sorted(Comparator.comparing(LicensedPlugin::getLicensedPluginKey))
                .collect(Collectors.toList());
        data.put("licensedPlugins", licensedPlugins);
        // Maps each licensed key to the host's Plugin object; Collectors.toMap throws
        // IllegalStateException on a duplicate key and NullPointerException if getPlugin returns
        // null.
        data.put("plugins", licensedPlugins.stream()
                .collect(Collectors.toMap(LicensedPlugin::getLicensedPluginKey, licensedPlugin ->
                        servletComponentService.getPlugin(licensedPlugin.getLicensedPluginKey()))));
        data.put("contextPath", servletComponentService.getContextPath());
        // Submitted parameters are echoed back so the form keeps what was entered; absent ones are
        // left out of the model rather than stored as null.
        String pluginKey = request.getParameter("pluginKey");
        if(pluginKey!=null) {
            data.put("pluginKey", pluginKey);
        }
        String licenseKey = request.getParameter("licenseKey");
        if(licenseKey!=null) {
            data.put("licenseKey", licenseKey);
        }
        if(license!=null) {
            data.put("license", license);
        }
        if(message!=null) {
            data.put("message", message);
        }
        servletComponentService.render(TEMPLATE, data, response.getWriter());
    }

    private URI getUri(HttpServletRequest request) {
        // getRequestURL leaves out the query string, so it is appended here. After login the user
        // then returns to the exact page, e.g. .../zaldaria-licensing?pluginKey=x.
        StringBuffer builder = request.getRequestURL();
        if (request.getQueryString() != null) {
            builder.append("?");
            builder.append(request.getQueryString());
        }
        return URI.create(builder.toString());
    }

}
