// Stand-in host (no registry serves the Atlassian host): in the host each plugin's classes are
// loaded by its bundle. Here they are on the class path, so this answers FrameworkUtil.getBundle
// with the library's plugin bundle for the com.zaldaria.licensing classes.
package standin;

import java.util.Optional;

import org.osgi.framework.Bundle;
import org.osgi.framework.connect.FrameworkUtilHelper;

public class PluginBundleHelper implements FrameworkUtilHelper {
    @Override
    public Optional<Bundle> getBundle(Class<?> classFromBundle) {
        return classFromBundle.getName().startsWith("com.zaldaria.licensing.")
                ? Optional.ofNullable(Host.pluginBundle)
                : Optional.empty();
    }
}
