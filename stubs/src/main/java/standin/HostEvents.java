// Stand-in host (no registry serves the Atlassian host): the plugin event manager.
package standin;

import com.atlassian.event.api.EventListener;
import com.atlassian.plugin.event.PluginEventListener;
import com.atlassian.plugin.event.PluginEventManager;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class HostEvents implements PluginEventManager {
    private final Set<Object> listeners = new CopyOnWriteArraySet<>();

    /** A listener registered twice is still called once. */
    @Override
    public void register(Object listener) {
        listeners.add(listener);
    }

    @Override
    public void unregister(Object listener) {
        listeners.remove(listener);
    }

    /** Calls each registered listener method, annotated for either event system, whose parameter takes the event. */
    public void broadcast(Object event) {
        for (Object listener : listeners) {
            for (Method method : listener.getClass().getMethods()) {
                if ((method.isAnnotationPresent(PluginEventListener.class) || method.isAnnotationPresent(EventListener.class))
                        && method.getParameterCount() == 1 && method.getParameterTypes()[0].isInstance(event)) {
                    try {
                        method.invoke(listener, event);
                    } catch (IllegalAccessException | InvocationTargetException e) {
                        throw new IllegalStateException("Listener failed: " + method, e);
                    }
                }
            }
        }
    }
}
