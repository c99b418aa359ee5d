// Stand-in for the host runtime: only the members the project calls.
package org.mule.api.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

@Target(ElementType.TYPE)
public @interface NoImplement {
}
