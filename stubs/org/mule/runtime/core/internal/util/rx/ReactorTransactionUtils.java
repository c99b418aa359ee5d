// Stand-in for the host runtime: keeps, in a reactor subscriber context, the locations of the transactions the chain runs in.
package org.mule.runtime.core.internal.util.rx;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Function;

import reactor.util.context.Context;

public final class ReactorTransactionUtils {

  private static final String TX_LOCATIONS_KEY = "mule.tx.activeTransactionsInReactorChain";

  private ReactorTransactionUtils() {}

  /**
   * Adds the transaction of the component at {@code location} to the context.
   */
  public static Function<Context, Context> pushTxToSubscriberContext(String location) {
    return context -> {
      List<String> locations = new ArrayList<>(context.getOrDefault(TX_LOCATIONS_KEY, Collections.<String>emptyList()));
      locations.add(location);
      return context.put(TX_LOCATIONS_KEY, Collections.unmodifiableList(locations));
    };
  }

  /**
   * Removes the innermost transaction from the context; a context without one is left as it is.
   */
  public static Function<Context, Context> popTxFromSubscriberContext() {
    return context -> {
      List<String> locations = context.getOrDefault(TX_LOCATIONS_KEY, Collections.<String>emptyList());
      if (locations.isEmpty()) {
        return context;
      }
      return context.put(TX_LOCATIONS_KEY, Collections.unmodifiableList(new ArrayList<>(locations.subList(0, locations.size() - 1))));
    };
  }
}
