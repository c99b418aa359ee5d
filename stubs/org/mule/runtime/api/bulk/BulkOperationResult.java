// Stand-in for the host runtime: only the members the project calls.
package org.mule.runtime.api.bulk;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public final class BulkOperationResult<T> implements Serializable {

  private static final long serialVersionUID = 1L;

  private final Serializable id;
  private final boolean successful;
  private final List<BulkItem<T>> items;

  private BulkOperationResult(Serializable id, boolean successful, List<BulkItem<T>> items) {
    this.id = id;
    this.successful = successful;
    this.items = items;
  }

  public static <T> BulkOperationResultBuilder<T> builder() {
    return new BulkOperationResultBuilder<>();
  }

  public Serializable getId() {
    return id;
  }

  public boolean isSuccessful() {
    return successful;
  }

  public List<BulkItem<T>> getItems() {
    return items;
  }

  public static final class BulkOperationResultBuilder<T> {

    private Serializable id;
    private boolean successful = true;
    private final List<BulkItem.BulkItemBuilder<T>> items = new ArrayList<>();

    private BulkOperationResultBuilder() {}

    public BulkOperationResultBuilder<T> setId(Serializable id) {
      this.id = id;
      return this;
    }

    public BulkOperationResultBuilder<T> setSuccessful(boolean successful) {
      this.successful = successful;
      return this;
    }

    public BulkOperationResultBuilder<T> addItem(BulkItem.BulkItemBuilder<T> item) {
      items.add(item);
      return this;
    }

    public BulkOperationResult<T> build() {
      List<BulkItem<T>> built = new ArrayList<>(items.size());
      items.forEach(item -> built.add(item.build()));
      return new BulkOperationResult<>(id, successful, built);
    }
  }
}
