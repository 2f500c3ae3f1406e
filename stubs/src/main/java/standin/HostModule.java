// Stand-in host (no registry serves the Atlassian host): a "servlet" or "web-item" module
// descriptor that reads its key (and a servlet's class and url-pattern) from the module XML.
package standin;

import com.atlassian.plugin.ModuleDescriptor;
import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.StateAware;

import javax.servlet.http.HttpServlet;

import org.dom4j.Element;
import org.springframework.beans.factory.config.AutowireCapableBeanFactory;

public class HostModule implements ModuleDescriptor, StateAware {
    private final String type;
    private final AutowireCapableBeanFactory beanFactory;
    private Element element;
    private volatile boolean enabled;
    private HttpServlet servlet;

    HostModule(String type, AutowireCapableBeanFactory beanFactory) {
        this.type = type;
        this.beanFactory = beanFactory;
    }

    @Override
    public void init(Plugin plugin, Element element) {
        this.element = element;
    }

    @Override
    public String getKey() {
        return element.attributeValue("key");
    }

    @Override
    public boolean isEnabled() {
        return enabled;
    }

    @Override
    public void enabled() {
        enabled = true;
    }

    @Override
    public void disabled() {
        enabled = false;
    }

    @Override
    public void destroy() {
        enabled = false;
        servlet = null;
    }

    /** An enabled servlet module serves a path that its url-pattern names; a trailing * matches any rest. */
    boolean serves(String path) {
        String pattern = "servlet".equals(type) && enabled ? element.elementText("url-pattern") : null;
        if (pattern == null || path == null) {
            return false;
        }
        return pattern.endsWith("*") ? path.startsWith(pattern.substring(0, pattern.length() - 1)) : path.equals(pattern);
    }

    /** The servlet class that the XML names, built once by Spring's autowiring. */
    synchronized HttpServlet getServlet() throws ClassNotFoundException {
        if (servlet == null) {
            servlet = (HttpServlet) beanFactory.createBean(Class.forName(element.attributeValue("class")));
        }
        return servlet;
    }
}
