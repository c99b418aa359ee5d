// Stand-in for the host runtime: only the members the project calls.
package org.mule.runtime.extension.api.stereotype;

/**
 * A stereotype of the host's own namespace.
 */
public abstract class MuleStereotypeDefinition implements StereotypeDefinition {
}
