package com.garletia.mule.runtime.cache.internal;

import com.garletia.mule.runtime.cache.api.CachingStrategy;
import com.garletia.mule.runtime.cache.api.InvalidatableCachingStrategy;
import com.garletia.mule.runtime.cache.api.key.MuleEventKeyGenerator;
import com.garletia.mule.runtime.cache.api.response.MuleEventCopier;
import com.garletia.mule.runtime.cache.api.response.ResponseGenerator;
import com.garletia.mule.runtime.cache.internal.eventcopier.DefaultMuleEventCopier;
import com.garletia.mule.runtime.cache.internal.keygenerator.SHA256MuleEventKeyGenerator;
import com.garletia.mule.runtime.cache.internal.responsegenerator.DefaultResponseGenerator;

import jakarta.inject.Inject;

import java.io.IOException;
import java.io.Serializable;
import java.util.Objects;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.function.Function;

import org.mule.runtime.api.component.AbstractComponent;
import org.mule.runtime.api.exception.MuleException;
import org.mule.runtime.api.exception.MuleRuntimeException;
import org.mule.runtime.api.lifecycle.InitialisationException;
import org.mule.runtime.api.lifecycle.Lifecycle;
import org.mule.runtime.api.lock.LockFactory;
import org.mule.runtime.api.scheduler.Scheduler;
import org.mule.runtime.api.scheduler.SchedulerService;
import org.mule.runtime.core.api.MuleContext;
import org.mule.runtime.core.api.event.CoreEvent;
import org.mule.runtime.core.api.lifecycle.LifecycleUtils;
import org.mule.runtime.core.api.processor.Processor;
import org.mule.runtime.core.api.processor.ReactiveProcessor;
import org.mule.runtime.core.api.rx.Exceptions;
import org.mule.runtime.core.api.transaction.TransactionCoordination;
import org.mule.runtime.core.internal.streaming.StreamingUtils;
import org.reactivestreams.Publisher;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;
import reactor.core.scheduler.Schedulers;

/**
 * Base caching strategy that caches events under a key generated from the request. Storage is provided by subclasses through
 * {@link #store(String, CoreEvent)} and {@link #retrieve(String)}.
 */
public abstract class AbstractCachingStrategy extends AbstractComponent implements CachingStrategy, InvalidatableCachingStrategy,
    Lifecycle {

  protected Logger logger = LoggerFactory.getLogger(getClass());

  /**
   * Used when synchronizedAccess is false. Every acquire succeeds at once and unlock does nothing.
   * The interruptible variants still throw InterruptedException if an interrupt is pending.
   */
  private static final Lock NO_OP_LOCK = new Lock() {

    @Override
    public void unlock() {

    }

    @Override
    public boolean tryLock(long time, TimeUnit unit) throws InterruptedException {
      if (Thread.currentThread().isInterrupted()) {
        throw new InterruptedException();
      }
      return true;
    }

    @Override
    public boolean tryLock() {
      return true;
    }

    @Override
    public Condition newCondition() {
      throw new UnsupportedOperationException("newCondition() not supported");
    }

    @Override
    public void lockInterruptibly() throws InterruptedException {
      if (Thread.currentThread().isInterrupted()) {
        throw new InterruptedException();
      }
    }

    @Override
    public void lock() {
      // Do nothing
    }

  };

  private MuleEventKeyGenerator keyGenerator = new SHA256MuleEventKeyGenerator();
  private ResponseGenerator responseGenerator = new DefaultResponseGenerator();
  private String name;
  private MuleEventCopier muleEventCopier = new DefaultMuleEventCopier();
  private boolean synchronizedAccess = true;
  private LockFactory lockFactory;
  @Inject
  private SchedulerService schedulerService;
  protected MuleContext muleContext;
  private Scheduler lockScheduler;

  @Override
  public void initialise() throws InitialisationException {
    // Of the collaborators, only the key generator is initialised here.
    LifecycleUtils.initialiseIfNeeded(keyGenerator, true, muleContext);
  }

  @Override
  public void start() throws MuleException {
    // lockScheduler exists only after start. Lock waits moved off CPU threads depend on it.
    lockScheduler = schedulerService.ioScheduler(muleContext.getSchedulerBaseConfig().withName(name + "_[cachingStrategy]"));
  }

  @Override
  public void stop() throws MuleException {
    if (lockScheduler != null) {
      lockScheduler.stop();
    }
  }

  /**
   * Executes the {@code messageProcessor} with the request from the {@code muleEvent} with caching. If a caching strategy has a
   * key for the output of the processor in {@code muleEvent} then it does not executed and instead executes the rest of the
   * pipeline with the response from the cache; otherwise, it will execute the {@code messageProcessor} to get the response body,
   * generate a key from {@code muleEvent} and store the response keyed by that key.
   *
   * {@inheritDoc}
   */
  @Override
  public CoreEvent process(CoreEvent muleEvent, Processor messageProcessor) throws MuleException {
    try {
      // Blocks the caller until the chain finishes. An empty result is returned as null.
      return Mono.just(muleEvent).transform(transformProcessor(messageProcessor)).block();
    } catch (Throwable e) {
      throw Exceptions.rxExceptionToMuleException(e);
    }
  }

  @Override
  public ReactiveProcessor transformProcessor(final Processor processor) {
    return publisher -> Flux.from(publisher).flatMap(request -> {

      // If the payload is consumable do not apply caching of any type
      if (request.getMessage().getPayload().getDataType().isStreamType()) {
        logger.warn("Message will be processed without cache: payload is consumable");
        return Mono.just(request).transform(processor);
      }

      // generate key
      String key;
      try {
        // Failing to build a key downgrades the event to uncached processing instead of failing
        // it.
        key = keyGenerator.generateKey(request);
      } catch (Exception e) {
        logger.warn("Message will be processed without cache: key generation error", e);
        return Mono.just(request).transform(processor);
      }

      return Mono.just(request).transform(processMessageWithCache(key, processor));
    });
  }

  private Function<Publisher<CoreEvent>, Publisher<CoreEvent>> processMessageWithCache(String key,
                                                                                      Processor messageProcessor) {
    return stream -> Flux.from(stream).flatMap(request -> {

      // Do a look up on the key
      CoreEvent cachedResponse = lookupEventInCache(key);
      if (cachedResponse != null) {
        return Mono.just(createResponseEvent(request, cachedResponse));
      }

      // cache miss: process and store item in cache
      Lock lock = getLock(key);
      // The lock is released in finally once the Mono is returned, before it is subscribed. Around
      // cacheAwareProcess, this outer lock therefore covers only the second lookup and the
      // assembly of the Mono.
      if (lock.tryLock()) {
        try {
          return cacheAwareProcess(key, messageProcessor, request);
        } finally {
          lock.unlock();
        }
      } else if (!schedulerService.isCurrentThreadForCpuWork()) {
        // the current thread is not meant for CPU work, so wait for the lock here
        lock.lock();
        try {
          return cacheAwareProcess(key, messageProcessor, request);
        } finally {
          lock.unlock();
        }
      } else {
        // on a CPU thread: wait for the lock on the lock scheduler unless a transaction is active
        Mono<CoreEvent> publisher = Mono.just(request);

        // CPU threads should not block, so the wait moves to the lock scheduler. Inside an active
        // transaction it stays on the current thread, which then blocks.
        if (!TransactionCoordination.isTransactionActive()) {
          // Fails fast if start has not run.
          Objects.requireNonNull(getLockScheduler());
          publisher = publisher.publishOn(Schedulers.fromExecutorService(getLockScheduler()));
        }

        return publisher.flatMap(req -> {
          lock.lock();
          try {
            return cacheAwareProcess(key, messageProcessor, req);
          } finally {
            lock.unlock();
          }
        });
      }
    });
  }

  /**
   * Another request may have stored a response while this one waited for the lock, so the cache is
   * checked again.
   */
  private Mono<? extends CoreEvent> cacheAwareProcess(String key, Processor messageProcessor, CoreEvent request) {
    // check again!
    CoreEvent cachedResponse = lookupEventInCache(key);
    if (cachedResponse != null) {
      return Mono.just(createResponseEvent(request, cachedResponse));
    }

    // Without synchronization, concurrent misses for one key may each run the processor, and the
    // later store overwrites the earlier one.
    if (!isSynchronizedAccess()) {
      // no synchronization: process and store the response
      return Mono.just(request).transform(messageProcessor)
          .doOnNext(org.mule.runtime.core.internal.util.func.Exceptions.checkedConsumer(r -> storeResponse(r, key)));
    } else {
      Mono<CoreEvent> publisher = Mono.just(request);
      // Same transaction rule as above.
      if (!TransactionCoordination.isTransactionActive())
        publisher = publisher.publishOn(Schedulers.fromExecutorService(getLockScheduler()));

      // Still cache the response, but synchronize and check cache again.
      return publisher.handle((req, sink) -> {
        // This lock is held while the processor actually runs, so it is what makes concurrent
        // misses for one key run the processor once.
        Lock lock = getLock(key);
        lock.lock();
        try {
          // check again!
          CoreEvent innerCachedResponse = lookupEventInCache(key);
          if (innerCachedResponse != null) {
            sink.next(createResponseEvent(request, innerCachedResponse));
            return;
          }

          // Blocks inside the lock until the response has been stored. Other requests for the key
          // wait and then hit the cache.
          CoreEvent response =
              Mono.just(req).transform(messageProcessor)
                  .doOnNext(org.mule.runtime.core.internal.util.func.Exceptions.checkedConsumer(r -> storeResponse(r, key)))
                  .block();

          // If the processor emits nothing, the stream completes without a value, and nothing was
          // stored.
          if (response != null) {
            sink.next(response);
          } else {
            sink.complete();
          }
        } finally {
          lock.unlock();
        }
      });
    }
  }

  private CoreEvent createResponseEvent(CoreEvent event, CoreEvent cachedResponse) {
    // Every hit gets its own copy, bound to the requester's event context, before the response
    // generator builds the reply.
    return responseGenerator.create(event, muleEventCopier.createEventCopy(cachedResponse, event.getContext()));
  }

  private void storeResponse(CoreEvent response, String key) {
    boolean copy;
    if (response != null) {
      // Stream-typed responses are passed on but not stored.
      copy = !response.getMessage().getPayload().getDataType().isStreamType();
    } else {
      copy = true;
    }

    if (copy) {
      CoreEvent responseCopy;
      try {
        // The stored copy has a null context. Each hit gets a context when createResponseEvent
        // copies it again.
        responseCopy = muleEventCopier.createEventCopy(StreamingUtils.consumeRepeatablePayload(response), null);
      } catch (IOException e) {
        // Rethrown unchecked so it can leave the consumer used in doOnNext.
        throw new MuleRuntimeException(e);
      }
      store(key, responseCopy);
    }
  }

  private CoreEvent lookupEventInCache(String key) {
    CoreEvent event = retrieve(key);
    if (logger.isDebugEnabled()) {
      if (event != null) {
        logger.debug("Cache hit for key: " + key + " Event: " + event);
      } else {
        logger.debug("Cache miss for key: " + key);
      }
    }
    return event;
  }


  /**
   * Gets the appropriate {@link Lock} for the row where {@code key} lives or an implementation that doesn't do any locking at all
   * if thread safety has been disabled
   *
   * @param key the row key
   * @return a {@link Lock}
   */
  protected Lock getLock(Serializable key) {
    Lock lock = null;

    if (isSynchronizedAccess()) {
      // Lock factory locks are keyed by String, so other key types are rejected. A null key passes
      // through to createLock.
      if (key != null && !(key instanceof String)) {
        throw new IllegalArgumentException(String.format("Cannot synchronize cache key. Key  must be '%s' but was '%s'",
                                                         String.class.getName(),
                                                         key.getClass().getName()));
      } else {
        lock = getLockFactory().createLock((String) key);
      }
    } else {
      lock = NO_OP_LOCK;
    }

    return lock;
  }

  /**
   * Store {@link CoreEvent} into a specific storage using {@code key} as the event identifier. Implementations of this method
   * <b>MUST</b> be thread safe.
   *
   * @param key the key identifying the {@code event}
   * @param event the event to store
   */
  protected abstract void store(String key, CoreEvent event);

  /**
   * Retrieves the event associated to the given {@code key} from the store. Implementations of this method <b>MUST</b> be thread
   * safe.
   *
   * @param key the key to retrieve a stored event
   * @return The {@link CoreEvent} or {@code null} if it does not exists
   */
  protected abstract CoreEvent retrieve(String key);

  public MuleEventKeyGenerator getKeyGenerator() {
    return keyGenerator;
  }

  public void setKeyGenerator(MuleEventKeyGenerator keyGenerator) {
    this.keyGenerator = keyGenerator;
  }

  public ResponseGenerator getResponseGenerator() {
    return responseGenerator;
  }

  public void setResponseGenerator(ResponseGenerator responseGenerator) {
    this.responseGenerator = responseGenerator;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public MuleEventCopier getMuleEventCopier() {
    return muleEventCopier;
  }

  public void setMuleEventCopier(MuleEventCopier muleEventCopier) {
    this.muleEventCopier = muleEventCopier;
  }

  /**
   * Enables or disables thread synchronization during message processing by caching strategy. When synchronizedAccess is set to
   * {@code true} (default) only one of many concurrent messages will be able to process the non cached request. If
   * synchronizedAccess is set to {@code false} multiple concurrent messages could process the non cached request and potentially
   * corrupt the cache.
   *
   * @param enable whether access is synchronized
   */
  public void setSynchronizedAccess(boolean enable) {
    this.synchronizedAccess = enable;
  }

  /**
   * Returns true if access to this caching strategy is synchronized for thread-safety, ie. only a single thread can check for
   * cache misses, execute the wrapped non-cached strategy and store it
   * 
   * @return true if thread-safety is enabled, false otherwise
   */
  public boolean isSynchronizedAccess() {
    return synchronizedAccess;
  }

  public LockFactory getLockFactory() {
    return lockFactory;
  }

  @Inject
  public void setLockFactory(LockFactory lockFactory) {
    this.lockFactory = lockFactory;
  }

  public void setSchedulerService(SchedulerService schedulerService) {
    this.schedulerService = schedulerService;
  }

  @Inject
  public void setMuleContext(MuleContext muleContext) {
    this.muleContext = muleContext;
  }

  protected Scheduler getLockScheduler() {
    return lockScheduler;
  }
}
