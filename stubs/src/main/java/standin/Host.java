// Stand-in host (no registry serves the Atlassian host): a plain host that loads the library as a
// plugin. It starts an Apache Felix framework with a bundle for each plugin, has Spring build the
// library's @Named components with in-memory host services, exports @ExportAsService beans as OSGi
// services of the plugin's bundle, sends plugin events, and serves the enabled servlet modules
// under /plugins/servlet with Jetty on 127.0.0.1. Sign-in, licences and the product are not real:
// the user is the name in the request's Basic auth, "admin" is the administrator, and the host
// product and the plugin manager hold no licence.
package standin;

import com.atlassian.cache.Cache;
import com.atlassian.cache.CacheLoader;
import com.atlassian.cache.CacheManager;
import com.atlassian.cache.CacheSettings;
import com.atlassian.plugin.ModuleDescriptor;
import com.atlassian.plugin.ModuleDescriptorFactory;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.event.events.PluginEnabledEvent;
import com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.UrlMode;
import com.atlassian.sal.api.auth.LoginUriProvider;
import com.atlassian.sal.api.component.ComponentLocator;
import com.atlassian.sal.api.license.LicenseHandler;
import com.atlassian.sal.api.pluginsettings.PluginSettings;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.atlassian.sal.api.user.UserKey;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.templaterenderer.RenderingException;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.util.Option;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.Comparator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.stream.Stream;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.felix.framework.Felix;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;
import org.apache.velocity.app.event.implement.EscapeHtmlReference;
import org.apache.velocity.exception.VelocityException;
import org.apache.velocity.runtime.resource.loader.ClasspathResourceLoader;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleException;
import org.osgi.framework.Constants;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

public class Host {
    /** The library's plugin bundle, which PluginBundleHelper answers for the library's classes. */
    static volatile Bundle pluginBundle;

    private final Map<String, HostPlugin> plugins = new ConcurrentHashMap<>();
    private final Map<String, Object> settings = new ConcurrentHashMap<>();
    private final Map<String, Cache<?, ?>> caches = new ConcurrentHashMap<>();
    private final HostEvents events = new HostEvents();
    private final ThreadLocal<String> remoteUser = new ThreadLocal<>();
    private final String pluginKey;
    private final String pluginName;
    private final Map<String, String> pluginParameters;
    private final LicenseHandler licenseHandler;
    private Path storage;
    private Felix framework;
    private AnnotationConfigApplicationContext spring;
    private Server server;

    /**
     * @param licenseHandler the host product's licence, or null for the stand-in that holds none
     */
    public Host(String pluginKey, String pluginName, Map<String, String> pluginParameters, LicenseHandler licenseHandler) {
        this.pluginKey = pluginKey;
        this.pluginName = pluginName;
        this.pluginParameters = pluginParameters;
        this.licenseHandler = licenseHandler != null ? licenseHandler : productKey -> null;
    }

    /** Settings: host.port (2990; 0 takes a free port), host.pluginKey and host.pluginName. */
    public static void main(String[] args) throws Exception {
        Host host = new Host(System.getProperty("host.pluginKey", "com.zaldaria.licensing.example"),
                System.getProperty("host.pluginName", "Zaldaria Licensing Example"), Map.of(), null);
        host.start(Integer.getInteger("host.port", 2990));
        Runtime.getRuntime().addShutdownHook(new Thread(host::stop));
        System.out.println("Serving http://127.0.0.1:" + host.getPort() + "/plugins/servlet/zaldaria-licensing");
        host.server.join();
    }

    public void start(int port) throws Exception {
        storage = Files.createTempDirectory("felix");
        framework = new Felix(Map.of(Constants.FRAMEWORK_STORAGE, storage.toString(),
                Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT));
        framework.start();
        HostPlugin plugin = installPlugin(pluginKey, pluginName, pluginParameters);
        pluginBundle = plugin.getBundle();
        PluginLicenseManager noLicense = Option::none;
        framework.getBundleContext().registerService(PluginLicenseManager.class, noLicense, null);

        spring = new AnnotationConfigApplicationContext();
        ComponentLocator.setComponent(ModuleDescriptorFactory.class, this::moduleDescriptor);
        registerHostServices();
        spring.scan("com.zaldaria.licensing");
        spring.refresh();
        BundleContext pluginContext = plugin.getBundle().getBundleContext();
        for (Object bean : spring.getBeansWithAnnotation(ExportAsService.class).values()) {
            pluginContext.registerService(Stream.of(bean.getClass().getInterfaces()).map(Class::getName).toArray(String[]::new), bean, null);
        }

        server = new Server(new InetSocketAddress("127.0.0.1", port));
        ServletContextHandler context = new ServletContextHandler();
        context.addServlet(new ServletHolder(new HttpServlet() {
            @Override
            protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
                dispatch(request, response);
            }
        }), "/plugins/servlet/*");
        server.setHandler(context);
        server.start();
        broadcast(new PluginEnabledEvent(plugin));
    }

    public void stop() {
        try {
            if (server != null) {
                server.stop();
            }
            if (spring != null) {
                spring.close();
            }
            if (framework != null) {
                framework.stop();
                framework.waitForStop(10000);
            }
            if (storage != null) {
                try (Stream<Path> files = Files.walk(storage)) {
                    files.sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException("Stopping the host failed", e);
        }
    }

    public int getPort() {
        return ((ServerConnector) server.getConnectors()[0]).getLocalPort();
    }

    /**
     * Installs a plugin as a bundle with only a manifest: its symbolic name and plugin key are the key.
     */
    public HostPlugin installPlugin(String key, String name, Map<String, String> parameters) throws IOException, BundleException {
        Manifest manifest = new Manifest();
        Attributes attributes = manifest.getMainAttributes();
        attributes.put(Attributes.Name.MANIFEST_VERSION, "1.0");
        attributes.putValue(Constants.BUNDLE_MANIFESTVERSION, "2");
        attributes.putValue(Constants.BUNDLE_SYMBOLICNAME, key);
        attributes.putValue("Atlassian-Plugin-Key", key);
        ByteArrayOutputStream jar = new ByteArrayOutputStream();
        new JarOutputStream(jar, manifest).close();
        Bundle bundle = framework.getBundleContext().installBundle("plugin:" + key, new ByteArrayInputStream(jar.toByteArray()));
        bundle.start();
        HostPlugin plugin = new HostPlugin(key, name, parameters, bundle);
        plugins.put(key, plugin);
        return plugin;
    }

    /** Sends a plugin event to the registered listeners. */
    public void broadcast(Object event) {
        events.broadcast(event);
    }

    public BundleContext getSystemBundleContext() {
        return framework.getBundleContext();
    }

    public <T> T getBean(Class<T> type) {
        return spring.getBean(type);
    }

    private ModuleDescriptor moduleDescriptor(String type) throws ClassNotFoundException {
        // Only the servlet and web-item module types can be made here, and any other type throws
        // ClassNotFoundException; the plugin system's own factory knows many more module types.
        if (!"servlet".equals(type) && !"web-item".equals(type)) {
            throw new ClassNotFoundException("No module type " + type);
        }
        return new HostModule(type, spring.getAutowireCapableBeanFactory());
    }

    private void registerHostServices() {
        VelocityEngine velocity = new VelocityEngine();
        velocity.setProperty("resource.loaders", "class");
        velocity.setProperty("resource.loader.class.class", ClasspathResourceLoader.class.getName());
        velocity.setProperty("event_handler.reference_insertion.class", EscapeHtmlReference.class.getName());
        velocity.init();
        TemplateRenderer templateRenderer = (template, context, writer) -> {
            try {
                velocity.getTemplate(template, "UTF-8").merge(new VelocityContext(context), writer);
            } catch (VelocityException e) {
                throw new RenderingException(e);
            }
        };
        PluginSettings globalSettings = new PluginSettings() {
            @Override
            public Object get(String key) {
                return settings.get(key);
            }

            @Override
            public Object put(String key, Object value) {
                return settings.put(key, value);
            }

            @Override
            public Object remove(String key) {
                return settings.remove(key);
            }
        };
        CacheManager cacheManager = new CacheManager() {
            @Override
            @SuppressWarnings("unchecked")
            public <K, V> Cache<K, V> getCache(String name, CacheLoader<K, V> loader, CacheSettings cacheSettings) {
                return (Cache<K, V>) caches.computeIfAbsent(name, n -> new MapCache<>(loader));
            }
        };
        ApplicationProperties applicationProperties = new ApplicationProperties() {
            @Override
            public String getPlatformId() {
                // The platform id is always "jira", whichever product runs, while SAL's
                // ApplicationProperties reports the product that actually hosts the plugin.
                return "jira";
            }

            @Override
            public String getBaseUrl(UrlMode urlMode) {
                // urlMode is ignored and the base URL is always empty, while SAL returns the
                // product's configured base URL in the form the mode asks for.
                return "";
            }
        };
        UserManager userManager = new UserManager() {
            @Override
            public UserKey getRemoteUserKey() {
                return remoteUser.get() == null ? null : new UserKey(remoteUser.get());
            }

            @Override
            public boolean isAdmin(UserKey userKey) {
                // Admin rights come from the user name alone, with no groups or permissions
                // consulted as SAL's UserManager does, so a Basic auth name of admin is enough.
                return userKey != null && "admin".equals(userKey.getStringValue());
            }
        };
        LoginUriProvider loginUriProvider = returnUri ->
                URI.create("/login.jsp?os_destination=" + URLEncoder.encode(returnUri.toString(), StandardCharsets.UTF_8));

        PluginAccessor pluginAccessor = plugins::get;
        PluginSettingsFactory pluginSettingsFactory = () -> globalSettings;
        Map<String, Object> services = Map.of("pluginAccessor", pluginAccessor, "pluginEventManager", events,
                "pluginSettingsFactory", pluginSettingsFactory, "cacheManager", cacheManager,
                "applicationProperties", applicationProperties, "userManager", userManager,
                "loginUriProvider", loginUriProvider, "templateRenderer", templateRenderer,
                "licenseHandler", licenseHandler);
        services.forEach(spring.getBeanFactory()::registerSingleton);
    }

    /** Hands the request to the enabled servlet module that serves its path, as the Basic auth user. */
    private void dispatch(HttpServletRequest request, HttpServletResponse response) throws IOException {
        HostModule module = plugins.values().stream()
                .flatMap(plugin -> plugin.getModuleDescriptors().stream())
                .filter(descriptor -> descriptor instanceof HostModule && ((HostModule) descriptor).serves(request.getPathInfo()))
                .map(descriptor -> (HostModule) descriptor)
                .findFirst().orElse(null);
        if (module == null) {
            response.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        }
        remoteUser.set(basicAuthUser(request.getHeader("Authorization")));
        try {
            module.getServlet().service(request, response);
        } catch (ClassNotFoundException | ServletException e) {
            throw new IOException(e);
        } finally {
            remoteUser.remove();
        }
    }

    /** The user name in a Basic Authorization header; the password is not checked. */
    private static String basicAuthUser(String authorization) {
        if (authorization == null || !authorization.startsWith("Basic ")) {
            return null;
        }
        String credentials = new String(Base64.getDecoder().decode(authorization.substring(6).trim()), StandardCharsets.UTF_8);
        String user = credentials.split(":", 2)[0];
        return user.isEmpty() ? null : user;
    }

    /** An in-memory cache; with a loader, a missing entry is loaded and kept. */
    private static class MapCache<K, V> implements Cache<K, V> {
        private final Map<K, V> entries = new ConcurrentHashMap<>();
        private final CacheLoader<K, V> loader;

        MapCache(CacheLoader<K, V> loader) {
            this.loader = loader;
        }

        @Override
        public V get(K key) {
            return loader == null ? entries.get(key) : entries.computeIfAbsent(key, loader::load);
        }

        @Override
        public void put(K key, V value) {
            entries.put(key, value);
        }

        @Override
        public void remove(K key) {
            entries.remove(key);
        }
    }
}
