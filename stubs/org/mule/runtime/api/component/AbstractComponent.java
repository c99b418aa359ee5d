// Stand-in for the host runtime: only the members the project calls.
package org.mule.runtime.api.component;

/**
 * Base of the components the application declares.
 */
public abstract class AbstractComponent {
}
