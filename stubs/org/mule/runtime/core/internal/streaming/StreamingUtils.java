// Stand-in for the host runtime: reads repeatable streams into memory.
package org.mule.runtime.core.internal.streaming;

import java.io.IOException;
import java.io.InputStream;

import org.mule.runtime.api.message.Message;
import org.mule.runtime.api.metadata.TypedValue;
import org.mule.runtime.api.streaming.CursorProvider;
import org.mule.runtime.core.api.event.CoreEvent;

public final class StreamingUtils {

  private StreamingUtils() {}

  /**
   * @return the event with a repeatable payload ({@link CursorProvider}) read into a {@code byte[]}; any other event as it is
   */
  public static CoreEvent consumeRepeatablePayload(CoreEvent event) throws IOException {
    TypedValue<Object> payload = event.getMessage().getPayload();
    TypedValue<Object> consumed = consumeRepeatableValue(payload);
    if (consumed == payload) {
      return event;
    }
    return CoreEvent.builder(event).message(Message.builder(event.getMessage()).payload(consumed).build()).build();
  }

  /**
   * @return a repeatable value ({@link CursorProvider}) read into a {@code byte[]}; any other value as it is
   */
  @SuppressWarnings("unchecked")
  public static <T> TypedValue<T> consumeRepeatableValue(TypedValue<T> typedValue) throws IOException {
    if (typedValue == null || !(typedValue.getValue() instanceof CursorProvider)) {
      return typedValue;
    }
    try (InputStream cursor = ((CursorProvider) typedValue.getValue()).openCursor()) {
      // The host also consumes providers of objects, reading them into a list; this stub treats
      // every cursor as an InputStream and reads it into bytes.
      return (TypedValue<T>) TypedValue.of(cursor.readAllBytes());
    }
  }
}
