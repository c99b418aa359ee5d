package com.garletia.mule.runtime.module.batch.internal.engine;

import com.garletia.mule.runtime.module.batch.engine.BatchJobInstanceAdapter;
import com.garletia.mule.runtime.module.batch.exception.BatchException;
import com.garletia.mule.runtime.module.batch.internal.BatchErrorTypes;
import com.garletia.mule.runtime.module.batch.internal.error.DefaultBatchError;
import com.garletia.mule.runtime.module.batch.internal.exception.BatchFailureHandlingException;
import com.garletia.mule.runtime.module.batch.internal.exception.ErrorWrapperException;

import java.io.ByteArrayOutputStream;
import java.util.Optional;

import org.mule.runtime.api.component.location.ComponentLocation;
import org.mule.runtime.api.exception.DefaultMuleException;
import org.mule.runtime.api.exception.MuleException;
import org.mule.runtime.api.message.Message;
import org.mule.runtime.api.notification.EnrichedNotificationInfo;
import org.mule.runtime.core.api.context.notification.FlowTraceManager;
import org.mule.runtime.core.api.event.CoreEvent;
import org.mule.runtime.core.api.message.OutputHandler;
import org.mule.runtime.core.api.processor.ReactiveProcessor;
import org.mule.runtime.core.api.streaming.StreamCloserService;
import org.mule.runtime.core.internal.message.ErrorBuilder;
import org.mule.runtime.core.internal.util.rx.ReactorTransactionUtils;
import org.mule.runtime.core.privileged.event.BaseEventContext;
import org.mule.runtime.core.privileged.exception.MessagingException;
import org.mule.runtime.core.privileged.processor.MessageProcessors;
import org.mule.runtime.tracer.api.EventTracer;

import reactor.core.publisher.Mono;

/**
 * Abstract processing template used to execute batch job processing phases in a consistent fashion
 */
public abstract class BatchProcessingTemplate {

  private final ReactiveProcessor messageProcessor;
  private final StreamCloserService closer;
  private final FlowTraceManager flowTraceManager;

  public BatchProcessingTemplate(ReactiveProcessor messageProcessor, ComponentLocation location,
                                 FlowTraceManager flowTraceManager, StreamCloserService streamCloserService) {
    // contextWrite only affects operators upstream of it. The wrapped processor therefore sees the
    // transaction pushed for this location, while the pop applies only to the incoming publisher.
    this.messageProcessor = pub -> Mono.from(pub)
        .contextWrite(ReactorTransactionUtils.popTxFromSubscriberContext())
        // here we make sure that a fluxInTransaction doesn't leak into the batch step messageProcessor flux
        .transform(messageProcessor)
        .contextWrite(ReactorTransactionUtils.pushTxToSubscriberContext(location.getLocation()));
    this.flowTraceManager = flowTraceManager;
    this.closer = streamCloserService;
  }

  /**
   * Processes the given {@code event} for the given {@code instance}. Processing passes through 3 consecutive
   * phases: {@link #before(BatchJobInstanceAdapter, CoreEvent)}, {@link #onSuccess(BatchJobInstanceAdapter, CoreEvent)} or
   * {@link #onException(BatchJobInstanceAdapter, Exception, CoreEvent)}, depending on if processing was successful or not, and
   * finally {@link #onFinally(BatchJobInstanceAdapter, CoreEvent, CoreEvent)}.
   * <p>
   * This method also wraps {@link OutputHandler} payloads into a {@code byte[]}
   *
   * @param jobInstance     batch job instance for which the {@code event} will be processed
   * @param event           the event of the current batch job processing phase
   * @param coreEventTracer the tracer whose current span is ended once processing completes
   * @return the resulting {@link CoreEvent} after this template completes its execution
   * @throws MuleException
   */
  public CoreEvent process(BatchJobInstanceAdapter jobInstance, final CoreEvent event, EventTracer<CoreEvent> coreEventTracer)
      throws MuleException {
    // builder and errorOptional are updated as processing advances, so the outer catch hands
    // handleException the latest event and error.
    CoreEvent.Builder builder = CoreEvent.builder(event);
    CoreEvent resultEvent = null;
    Optional<org.mule.runtime.api.message.Error> errorOptional = Optional.empty();

    try {
      before(jobInstance, event);
      try {
        resultEvent = MessageProcessors.processToApply(event, messageProcessor);
      } catch (MessagingException me) {

        // If MessagingException is thrown then we have information about the resultEvent and the error.
        resultEvent = me.getEvent();
        // Rethrown so that the outer catch runs handleException on the failed event rather than on
        // the input event.
        builder = CoreEvent.builder(resultEvent);
        errorOptional = resultEvent.getError();
        throw me;
      }

      if (resultEvent == null) {
        // We default back to the processed event
        resultEvent = event;
      }
      builder = CoreEvent.builder(resultEvent);
      errorOptional = resultEvent.getError();

      // An error carried on a returned event also counts as a failure. A cause that is not an
      // Exception is wrapped in BatchException, and here the original input event, not the result,
      // goes to handleException.
      if (errorOptional.isPresent()) {
        Throwable t = errorOptional.get().getCause();
        Exception e = (t instanceof Exception) ? (Exception) t : new BatchException(t, jobInstance);
        handleException(jobInstance, e, errorOptional, event);
      } else {
        handleSuccess(jobInstance, resultEvent, builder);
      }
    } catch (Exception e) {
      // An interrupt skips onException and surfaces as DefaultMuleException. The finally block
      // still runs.
      if (e.getCause() instanceof InterruptedException) {
        throw new DefaultMuleException(e.getCause());
      } else {
        // Exceptions thrown by onSuccess or onException above also land here and reach
        // handleException.
        handleException(jobInstance, e, errorOptional, builder.build());
      }
    } finally {
      // Runs on every outcome, including interrupts. onFinally closes the result payload stream
      // before the context is marked successful and the span is ended.
      onFinally(jobInstance, event, resultEvent);
      if (resultEvent != null) {
        // Force success result
        ((BaseEventContext) resultEvent.getContext()).success();
      }
      coreEventTracer.endCurrentSpan(event);
    }

    // Null when before failed, or when processing threw something other than MessagingException.
    return resultEvent;
  }

  protected void handleSuccess(BatchJobInstanceAdapter jobInstance, CoreEvent resultEvent,
                               CoreEvent.Builder builder)
      throws Exception {
    // The payload is converted first so that onSuccess never sees an OutputHandler, only its
    // byte[] form.
    resolveOutputHandlerPayload(resultEvent, builder);
    onSuccess(jobInstance, builder.build());
  }

  /**
   * Always ends in onException. If converting the payload fails, the failure is merged into the
   * original error when one exists, or reported as its own batch error, and is wrapped in
   * ErrorWrapperException. Otherwise e is passed on unchanged.
   */
  protected void handleException(BatchJobInstanceAdapter jobInstance, Exception e,
                                 Optional<org.mule.runtime.api.message.Error> errorOptional, final CoreEvent event)
      throws MuleException {
    Exception toHandle = e;
    DefaultBatchError batchError = null;
    CoreEvent.Builder builder = CoreEvent.builder(event);
    try {
      resolveOutputHandlerPayload(event, builder);
    } catch (Exception innerException) {
      toHandle = new BatchFailureHandlingException(e, innerException, jobInstance);
      DefaultBatchError batchErrorDuringHandling =
          DefaultBatchError.fromError(ErrorBuilder.builder(innerException).errorType(BatchErrorTypes.BATCH_ERROR_TYPE)
              .build());

      //Means that processing of both cursor and handling BatchError failed
      if (errorOptional.isPresent()) {
        batchError = DefaultBatchError.fromError(errorOptional.get());
        batchError.setFailureDuringHandling(batchErrorDuringHandling);
      } else {
        batchError = batchErrorDuringHandling;
      }
    } finally {
      toHandle = batchError != null ? new ErrorWrapperException(batchError) : toHandle;
      // builder holds the byte[] payload, or a null payload if the conversion failed.
      onException(jobInstance, toHandle, builder.build());
    }
  }

  /**
   * Writes an OutputHandler payload fully into memory and sets it on builder as byte[]. Any other
   * payload leaves builder untouched. For example, a handler writing 10 bytes yields a 10-byte
   * array.
   */
  protected void resolveOutputHandlerPayload(CoreEvent event, CoreEvent.Builder builder)
      throws Exception {
    Message message = event.getMessage();
    if (message.getPayload().getValue() instanceof OutputHandler) {
      try {
        final ByteArrayOutputStream payloadOutputStream = new ByteArrayOutputStream();
        ((OutputHandler) message.getPayload().getValue()).write(event, payloadOutputStream);
        builder.message(Message.builder(message).value(payloadOutputStream.toByteArray()).build());
      } catch (Exception e) {
        // A partially written handler is replaced by a null payload so that no later phase reads
        // it again. The failure still propagates.
        builder.message(Message.builder(message).nullValue().build());
        throw e;
      }
    }
  }

  /**
   * Called before the output handling process takes place.
   *
   * @param instance    the job instance for which this method is being called. Will not be {@code null}
   * @param inputEvent  the event being processed. Will not be {@code null}
   * @throws MuleException
   */
  protected void before(BatchJobInstanceAdapter instance, CoreEvent inputEvent)
      throws MuleException {
    // The flow name combines job name and instance id so that traces from different instances stay
    // apart.
    flowTraceManager.onFlowStart(EnrichedNotificationInfo.createInfo(inputEvent, null, null),
                                 String.format("%s [jobId: %s]", instance.getOwnerJobName(), instance.getId()));
  }

  /**
   * Called after the whole process finished (either with or without exceptions).
   * <p>
   * If there is a result event, its payload stream is closed.
   *
   * @param instance            the job instance for which this method is being called. Will not be {@code null}
   * @param originalInputEvent  the event being processed. Will not be {@code null}
   * @param resultEvent         the result event after processing went through. Might be {@code null}
   * @throws MuleException
   */
  protected void onFinally(BatchJobInstanceAdapter instance, CoreEvent originalInputEvent, CoreEvent resultEvent)
      throws MuleException {
    if (resultEvent != null) {
      // Only the result payload is closed. The input event's payload is left open.
      closer.closeStream(resultEvent.getMessage().getPayload().getValue());
    }
    // Falls back to the input event when processing produced no result.
    flowTraceManager.onFlowComplete(EnrichedNotificationInfo.createInfo(resultEvent != null ? resultEvent : originalInputEvent,
                                                                        null, null));
  }

  /**
   * Called after the whole processing of the input event succeeded.
   *
   * @param instance    the job instance for which this method is being called. Will not be {@code null}
   * @param resultEvent the event outputted from processing the event. Will not be {@code null}
   */
  protected abstract void onSuccess(BatchJobInstanceAdapter instance, CoreEvent resultEvent) throws MuleException;

  /**
   * Called when processing failed.
   *
   * @param instance   the job instance for which this method is being called. Will not be {@code null}
   * @param e          the thrown exception. Will not be {@code null}
   * @param inputEvent the input event. The payload may still be an unconsumed {@link OutputHandler}
   */
  protected abstract void onException(BatchJobInstanceAdapter instance, Exception e, CoreEvent inputEvent) throws MuleException;
}
