// Stand-in for the host runtime: names of the host's own error types.
package org.mule.runtime.core.api.error;

public final class Errors {

  public static final String CORE_NAMESPACE_NAME = "MULE";

  private Errors() {}

  public static final class ComponentIdentifiers {

    private ComponentIdentifiers() {}

    public static final class Handleable {

      /**
       * The error type every handleable error descends from.
       */
      public static final Identifier ANY = new Identifier(CORE_NAMESPACE_NAME, "ANY");

      private Handleable() {}
    }
  }

  /**
   * The namespace and name of an error type.
   */
  public static final class Identifier {

    private final String namespace;
    private final String name;

    private Identifier(String namespace, String name) {
      this.namespace = namespace;
      this.name = name;
    }

    public String getNamespace() {
      return namespace;
    }

    public String getName() {
      return name;
    }
  }
}
