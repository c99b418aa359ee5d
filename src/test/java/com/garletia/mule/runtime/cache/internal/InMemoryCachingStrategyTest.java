/*
 * Drives the in-memory caching strategy with a processor that prefixes "re-" to the payload and
 * counts its runs, so each test can tell cache hits from real runs. Every test gets a fresh,
 * started context and a strategy named cache that is initialised against it and then started; both
 * are stopped afterwards. The tests cover hits and misses, the reactive path, the stream and
 * key-generation bypasses, and concurrent misses with and without synchronized access. They also
 * cover invalidation, the internal-use check and the stereotype hierarchy.
 */
package com.garletia.mule.runtime.cache.internal;

import static java.util.concurrent.TimeUnit.SECONDS;
import static java.util.stream.Collectors.toList;
import static org.apache.commons.lang3.JavaVersion.JAVA_21;
import static org.apache.commons.lang3.SystemUtils.isJavaVersionAtLeast;
import static org.junit.jupiter.api.Assertions.*;
import static org.mule.runtime.core.api.lifecycle.LifecycleUtils.initialiseIfNeeded;

import com.garletia.mule.runtime.cache.api.CachingStrategy;
import com.garletia.mule.runtime.cache.api.InvalidatableCachingStrategy;
import com.garletia.mule.runtime.cache.api.InvalidateCacheException;
import com.garletia.mule.runtime.extension.api.stereotype.InvalidatableCachingStrategyStereotype;
import com.garletia.mule.runtime.extension.api.stereotype.MuleEEStereotypes;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.mule.runtime.api.exception.DefaultMuleException;
import org.mule.runtime.api.exception.MuleException;
import org.mule.runtime.api.message.Message;
import org.mule.runtime.api.metadata.TypedValue;
import org.mule.runtime.core.api.event.CoreEvent;
import org.mule.runtime.core.api.event.EventContextFactory;
import org.mule.runtime.core.api.processor.Processor;
import org.mule.runtime.core.internal.context.DefaultMuleContext;

import reactor.core.publisher.Flux;

class InMemoryCachingStrategyTest {

  /**
   * Incremented by reply, so only processors that build their result through reply are counted.
   */
  private final AtomicInteger runs = new AtomicInteger();
  /**
   * A miss on "a" yields "re-a"; a hit yields the same value without touching runs.
   */
  private final Processor echo = event -> reply(event, "re-" + payload(event));
  private DefaultMuleContext muleContext;
  private InMemoryCachingStrategy strategy;

  @BeforeEach
  void joinStrategy() throws MuleException {
    muleContext = new DefaultMuleContext();
    muleContext.start();
    strategy = new InMemoryCachingStrategy();
    strategy.setName("cache");
    initialiseIfNeeded(strategy, true, muleContext);
    strategy.start();
  }

  @AfterEach
  void stop() throws MuleException {
    strategy.stop();
    muleContext.stop();
  }

  private static CoreEvent event(Object payload) {
    // Every event also carries a variable v equal to its payload, so a hit can be checked for
    // keeping the request's variables.
    return CoreEvent.builder(EventContextFactory.create("id", "server", null, null, Optional.empty()))
        .message(Message.of(payload)).addVariable("v", TypedValue.of(payload)).build();
  }

  private CoreEvent reply(CoreEvent event, Object payload) {
    runs.incrementAndGet();
    return CoreEvent.builder(event).message(Message.of(payload)).build();
  }

  private static Object payload(CoreEvent event) {
    return event.getMessage().getPayload().getValue();
  }

  @Test
  void missStoresAndHitAnswersWithoutRunning() throws MuleException {
    assertEquals("re-a", payload(strategy.process(event("a"), echo)));
    CoreEvent request = event("a");
    CoreEvent hit = strategy.process(request, echo);
    assertEquals("re-a", payload(hit));
    // The hit carries the cached payload but the request's own context and variables.
    assertSame(request.getContext(), hit.getContext());
    assertEquals(request.getVariables(), hit.getVariables());
    assertEquals(1, runs.get());

    MuleException failure = new DefaultMuleException(new IllegalStateException());
    // A failing processor's exception comes out as the same instance and nothing is stored: the
    // next "f" runs echo and yields re-f.
    assertSame(failure, assertThrows(MuleException.class, () -> strategy.process(event("f"), e -> {
      throw failure;
    })));
    assertEquals("re-f", payload(strategy.process(event("f"), echo)));
  }

  @Test
  void transformProcessorCachesPerKey() {
    // The two "a" events share a key, so only one reaches echo. The results are sorted so the
    // check does not depend on emission order.
    List<Object> out = Flux.just(event("a"), event("a"), event("b")).transform(strategy.transformProcessor(echo))
        .map(InMemoryCachingStrategyTest::payload).collectList().block();
    assertEquals(List.of("re-a", "re-a", "re-b"), out.stream().sorted().collect(toList()));
    assertEquals(2, runs.get());
  }

  @Test
  void streamsAreNotCached() throws MuleException {
    // a key for every event, so only the stream rules keep the cache out
    strategy.setKeyGenerator(event -> "k");
    // Returns an empty stream as the result and is counted like echo.
    Processor streaming = event -> reply(event, new ByteArrayInputStream(new byte[0]));
    for (int i = 0; i < 2; i++) {
      // A stream payload must skip the cache even though its key k matches the next request's.
      strategy.process(event(new ByteArrayInputStream(new byte[0])), echo);
      assertInstanceOf(InputStream.class, payload(strategy.process(event("s"), streaming)));
    }
    // Each pass runs echo for the stream request and the streaming processor for "s": 2 passes × 2
    // runs = 4, so none of the four was served from the cache.
    assertEquals(4, runs.get());
  }

  @Test
  void keyGenerationFailureProcessesUncached() throws MuleException {
    // A plain Object has no serializable form. The test expects key generation to fail on it and
    // both requests to run, giving 2.
    Object unserializable = new Object();
    strategy.process(event(unserializable), echo);
    strategy.process(event(unserializable), echo);
    assertEquals(2, runs.get());
  }

  @Test
  void synchronizedConcurrentMissesRunOnce() throws Exception {
    CountDownLatch entered = new CountDownLatch(1);
    CountDownLatch release = new CountDownLatch(1);
    Processor slow = event -> {
      entered.countDown();
      try {
        release.await();
      } catch (InterruptedException e) {
        throw new DefaultMuleException(e);
      }
      return echo.process(event);
    };
    // Both requests carry "a"; the first one blocks inside slow until release opens.
    FutureTask<CoreEvent> first = new FutureTask<>(() -> strategy.process(event("a"), slow));
    FutureTask<CoreEvent> second = new FutureTask<>(() -> strategy.process(event("a"), slow));
    new Thread(first).start();
    // The second request only starts once the first is inside the processor, so the two certainly
    // overlap on the miss.
    assertTrue(entered.await(5, SECONDS));
    Thread waiter = new Thread(second);
    waiter.start();
    // the second request waits, on the key's lock or (if unsynchronized) in the processor
    while (waiter.getState() == Thread.State.NEW || waiter.getState() == Thread.State.RUNNABLE) {
      Thread.onSpinWait();
    }
    release.countDown();
    assertEquals("re-a", payload(first.get(5, SECONDS)));
    assertEquals("re-a", payload(second.get(5, SECONDS)));
    // One run: the second request got the value the first one stored.
    assertEquals(1, runs.get());
    // With synchronized access getLock(42) throws; the next test shows it returns a lock once
    // synchronization is off.
    assertThrows(IllegalArgumentException.class, () -> strategy.getLock(42));
  }

  @Test
  void unsynchronizedConcurrentMissesEachRun() throws Exception {
    // Turned off before any request, so the two misses on "a" can run the processor at the same
    // time.
    strategy.setSynchronizedAccess(false);
    CountDownLatch both = new CountDownLatch(2);
    Processor meeting = event -> {
      both.countDown();
      try {
        // Each run returns true only if the other has counted down within five seconds, so two
        // true payloads prove the runs overlapped.
        return reply(event, both.await(5, SECONDS));
      } catch (InterruptedException e) {
        throw new DefaultMuleException(e);
      }
    };
    FutureTask<CoreEvent> other = new FutureTask<>(() -> strategy.process(event("a"), meeting));
    new Thread(other).start();
    assertEquals(true, payload(strategy.process(event("a"), meeting)));
    assertEquals(true, payload(other.get(5, SECONDS)));
    // Two runs: without synchronization neither request waited for the other's result.
    assertEquals(2, runs.get());
    assertNotNull(strategy.getLock(42));
  }

  @Test
  void invalidateOneKeyOrAll() throws MuleException {
    strategy.process(event("a"), echo);
    strategy.process(event("b"), echo);
    // The key of "a" comes from the strategy's own key generator, so only that entry is removed.
    strategy.invalidate(strategy.getKeyGenerator().generateKey(event("a")));
    strategy.process(event("a"), echo);
    strategy.process(event("b"), echo);
    // a and b run first (2), then a runs again after its invalidation (3) while b is a hit.
    assertEquals(3, runs.get());
    strategy.invalidate();
    strategy.process(event("b"), echo);
    // After everything is invalidated, b runs again, making 4.
    assertEquals(4, runs.get());
    // A null key is refused with InvalidateCacheException.
    assertThrows(InvalidateCacheException.class, () -> strategy.invalidate(null));
  }

  @Test
  void checkInternalUse() {
    assertSame(strategy, CachingStrategy.checkInternalUse((CachingStrategy) strategy));
    assertSame(strategy, CachingStrategy.checkInternalUse((InvalidatableCachingStrategy) strategy));
    CachingStrategy external = (event, processor) -> event;
    // An implementation outside the internal classes is refused from Java 21 on and passed through
    // unchanged before that; the strategy itself passes either way.
    if (isJavaVersionAtLeast(JAVA_21)) {
      assertThrows(UnsupportedOperationException.class, () -> CachingStrategy.checkInternalUse(external));
    } else {
      assertSame(external, CachingStrategy.checkInternalUse(external));
    }
  }

  @Test
  void invalidatableStereotypeIsACachingStrategy() {
    // The invalidatable stereotype's parent is the caching-strategy definition, which is named
    // CACHING_STRATEGY and has no parent of its own.
    assertSame(MuleEEStereotypes.CACHING_STRATEGY_DEFINITION,
               new InvalidatableCachingStrategyStereotype().getParent().get());
    assertEquals("CACHING_STRATEGY", MuleEEStereotypes.CACHING_STRATEGY_DEFINITION.getName());
    assertFalse(MuleEEStereotypes.CACHING_STRATEGY_DEFINITION.getParent().isPresent());
  }
}
