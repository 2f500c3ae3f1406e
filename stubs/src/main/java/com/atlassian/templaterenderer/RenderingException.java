// Stand-in for the host's API (no registry serves it): only the members this library uses.
package com.atlassian.templaterenderer;

public class RenderingException extends RuntimeException {
    public RenderingException(Throwable cause) {
        super(cause);
    }
}
