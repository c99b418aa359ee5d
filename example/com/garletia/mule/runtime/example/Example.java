/*
 * Runs one module's demonstration against a freshly started host context, chosen by the first
 * argument. batch runs a two-step job over the items, and cache sends payloads through an
 * in-memory caching strategy. kryo round-trips sample values through the serializer, while xa and
 * jms put messages inside a committed and then a rolled-back Bitronix transaction and print what
 * the queue ends up holding. Each demonstration looks up or injects what it needs from the
 * context, initialises it against that context and releases it in a finally block, and the context
 * is stopped last. The static helpers at the end build and read the events they all use.
 */
package com.garletia.mule.runtime.example;

import static com.garletia.mule.runtime.module.batch.BatchProperties.BATCH_ENGINE;
import static com.garletia.mule.runtime.module.batch.BatchProperties.BATCH_JOB_INSTANCE_ID_VARIABLE;
import static com.garletia.mule.runtime.module.batch.BatchProperties.BATCH_MANAGER;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.mule.runtime.core.api.lifecycle.LifecycleUtils.initialiseIfNeeded;

import com.garletia.mule.runtime.bti.QueueXAConnectionProvider;
import com.garletia.mule.runtime.bti.QueueXAConnectionProvider.QueueXAConnection;
import com.garletia.mule.runtime.bti.api.jms.JmsConnectionConfig;
import com.garletia.mule.runtime.bti.internal.connection.BtiXAConnectionManagementStrategyFactory;
import com.garletia.mule.runtime.bti.internal.jms.BitronixConnectionFactoryDecorator;
import com.garletia.mule.runtime.bti.internal.jms.BitronixConnectionFactoryWrapper;
import com.garletia.mule.runtime.bti.internal.transaction.BitronixMuleTransactionManager;
import com.garletia.mule.runtime.cache.internal.InMemoryCachingStrategy;
import com.garletia.mule.runtime.module.batch.BatchProcessingListenersOwner;
import com.garletia.mule.runtime.module.batch.api.BatchManager;
import com.garletia.mule.runtime.module.batch.api.extension.structure.BatchJobInstance;
import com.garletia.mule.runtime.module.batch.api.extension.structure.BatchJobResult;
import com.garletia.mule.runtime.module.batch.api.extension.structure.BatchStepResult;
import com.garletia.mule.runtime.module.batch.api.record.Record;
import com.garletia.mule.runtime.module.batch.engine.BatchJobInstanceAdapter;
import com.garletia.mule.runtime.module.batch.internal.BaseBatchProcessingListener;
import com.garletia.mule.runtime.module.batch.internal.BatchRecordProcessors;
import com.garletia.mule.runtime.module.batch.internal.DefaultBatchJob;
import com.garletia.mule.runtime.module.batch.internal.DefaultBatchJobResult;
import com.garletia.mule.runtime.module.batch.internal.DefaultBatchStep;
import com.garletia.mule.runtime.module.serialization.kryo.internal.KryoObjectSerializer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.MessageConsumer;
import javax.jms.Session;
import javax.jms.TextMessage;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.ActiveMQXAConnectionFactory;
import org.apache.activemq.broker.BrokerService;
import org.mule.runtime.api.connection.ConnectionHandler;
import org.mule.runtime.api.functional.Either;
import org.mule.runtime.api.message.Message;
import org.mule.runtime.api.metadata.TypedValue;
import org.mule.runtime.core.api.event.CoreEvent;
import org.mule.runtime.core.api.event.EventContextFactory;
import org.mule.runtime.core.api.util.queue.Queue;
import org.mule.runtime.core.internal.connection.ConnectionManagementStrategy;
import org.mule.runtime.core.internal.connection.DefaultConnectionManagementStrategy;
import org.mule.runtime.core.internal.context.DefaultMuleContext;

/**
 * Plays the host's part for each module: starts the host stand-in, lets the modules register and wire themselves, hands
 * them the command line's input and prints what comes back. Usage: {@code batch|cache|kryo|xa|jms ARG...}.
 */
public final class Example {

  private Example() {}

  public static void main(String[] args) throws Exception {
    // The arguments after the command: for "batch 1 2" this is [1, 2], and with no arguments at
    // all it is empty.
    List<String> input = args.length > 0 ? Arrays.asList(args).subList(1, args.length) : List.of();
    DefaultMuleContext muleContext = new DefaultMuleContext();
    // Started before the switch because every demonstration looks objects up in it or initialises
    // against it.
    muleContext.start();
    try {
      // An empty argument list reaches the default case through the empty string and ends with the
      // usage text and exit status 2.
      switch (args.length > 0 ? args[0] : "") {
        case "batch" -> batch(muleContext, input);
        case "cache" -> cache(muleContext, input);
        case "kryo" -> kryo(muleContext);
        case "xa" -> xa(muleContext, input);
        case "jms" -> jms(muleContext, input);
        default -> {
          System.err.println("usage: batch ITEM... | cache PAYLOAD... | kryo | xa MESSAGE... | jms MESSAGE...");
          System.exit(2);
        }
      }
    } finally {
      // Stops the context however the demonstration ends, including when it throws.
      muleContext.stop();
    }
  }

  private static void batch(DefaultMuleContext muleContext, List<String> items) throws Exception {
    // Completed by the listener below, so the summary is read only after the engine reports that
    // the job finished.
    CompletableFuture<Void> finished = new CompletableFuture<>();
    BatchProcessingListenersOwner engine = muleContext.lookupObject(BATCH_ENGINE);
    // The listener is added before the job runs, so the job's finish cannot be missed.
    engine.addBatchProcessingListener(new BaseBatchProcessingListener() {

      @Override
      public void onJobFinished(BatchJobInstanceAdapter jobInstance) {
        finished.complete(null);
      }
    });
    BatchRecordProcessors processors = new BatchRecordProcessors();
    // Steps run in list order: trim strips whitespace, then number parses the trimmed text. An
    // item such as " 7 " becomes 7, while "x" makes Long.parseLong throw in the number step.
    processors.setSteps(List.of(new DefaultBatchStep("trim", event -> reply(event, payload(event).toString().trim())),
                                new DefaultBatchStep("number", event -> reply(event, Long.parseLong(payload(event))))));
    DefaultBatchJob job = new DefaultBatchJob("example", processors, -1);
    // The on-complete phase receives the BatchJobResult as its payload and passes the event on
    // unchanged.
    job.setOnComplete(event -> {
      System.out.println("on-complete: " + ((BatchJobResult) payload(event)).getProcessedRecords() + " records processed");
      return event;
    });
    // The job must be initialised against the context before process is called.
    initialiseIfNeeded(job, true, muleContext);

    // The instance id is read from the variable carried by the event that process returns.
    String id = (String) job.process(event(new ArrayList<>(items))).getVariables().get(BATCH_JOB_INSTANCE_ID_VARIABLE)
        .getValue();
    // Waits at most 30 seconds; if the job has not finished by then, get throws a TimeoutException
    // and nothing below runs.
    finished.get(30, SECONDS);

    BatchManager manager = muleContext.lookupObject(BATCH_MANAGER);
    // The instance is found by the job's name and the id taken from the returned event.
    BatchJobInstance instance = manager.getJobInstance("example", id);
    BatchJobResult result = instance.getResult();
    System.out.println("instance " + id + ": " + instance.getStatus());
    System.out.println("job: total " + result.getTotalRecords() + ", loaded " + result.getLoadedRecords()
        + ", processed " + result.getProcessedRecords() + ", successful " + result.getSuccessfulRecords()
        + ", failed " + result.getFailedRecords());
    // Per-step counts are looked up by the step names given above.
    for (String step : List.of("trim", "number")) {
      BatchStepResult stepResult = result.getResultForStep(step);
      System.out.println("step " + step + ": received " + stepResult.getReceivedRecords() + ", successful "
          + stepResult.getSuccessfulRecords() + ", failed " + stepResult.getFailedRecords());
    }
  }

  private static void cache(DefaultMuleContext muleContext, List<String> payloads) throws Exception {
    InMemoryCachingStrategy strategy = new InMemoryCachingStrategy();
    strategy.setName("example");
    // Initialised against the context and then started; it is stopped in the finally block below.
    initialiseIfNeeded(strategy, true, muleContext);
    strategy.start();
    try {
      AtomicBoolean ran = new AtomicBoolean();
      for (String payload : payloads) {
        // Reset for each payload, so the flag tells whether the strategy called the processor for
        // this payload or answered without it.
        ran.set(false);
        // The processor upper-cases the payload and sets the flag whenever the strategy calls it.
        CoreEvent response = strategy.process(event(payload), event -> {
          ran.set(true);
          return reply(event, payload(event).toString().toUpperCase());
        });
        System.out.println(payload + " -> " + payload(response) + (ran.get() ? " (processor ran)" : " (cache answered)"));
      }
      // After invalidation the first payload is sent again, and the flag shows whether the
      // processor had to run.
      strategy.invalidate();
      // Guards the get(0) below, which would throw on an empty list.
      if (!payloads.isEmpty()) {
        ran.set(false);
        strategy.process(event(payloads.get(0)), event -> {
          ran.set(true);
          // Returns the event unchanged, because only the flag matters here.
          return event;
        });
        System.out.println("after invalidate: " + payloads.get(0) + (ran.get() ? " missed" : " hit"));
      }
    } finally {
      strategy.stop();
    }
  }

  private static void kryo(DefaultMuleContext muleContext) throws Exception {
    KryoObjectSerializer serializer = new KryoObjectSerializer();
    // The serializer is initialised against the context before its first use.
    initialiseIfNeeded(serializer, true, muleContext);
    // A job result with a total of 3 records and a record carrying one variable sit alongside
    // library types, to show whether each type survives the round trip.
    DefaultBatchJobResult result = new DefaultBatchJobResult("instance-1");
    result.setTotalRecords(3);
    Record record = new Record(TypedValue.of("payload"));
    record.addVariable("attempt", TypedValue.of(1));
    List<Object> values = List.of(result, record, Either.left("left"), Map.entry("key", "value"),
                                  Collections.synchronizedList(new ArrayList<>(List.of(1, 2))),
                                  new AtomicReference<>("referenced"));
    for (Object value : values) {
      // Serializes to bytes and back; the printed class names before and after show whether the
      // type was kept.
      Object back = serializer.deserialize(serializer.serialize(value));
      System.out.println(value.getClass().getSimpleName() + " -> " + back.getClass().getSimpleName() + ": " + describe(back));
    }
  }

  private static String describe(Object value) {
    // Picks a summary by the type of the deserialized value. Anything else prints through
    // String.valueOf, so null prints as "null".
    if (value instanceof BatchJobResult result) {
      return "total records " + result.getTotalRecords();
    } else if (value instanceof Record record) {
      return "payload " + record.getPayload().getValue() + ", variables " + record.getAllVariables();
    } else if (value instanceof Either<?, ?> either) {
      return "left " + either.getLeft() + ", right " + either.getRight();
    }
    return String.valueOf(value);
  }

  private static void xa(DefaultMuleContext muleContext, List<String> messages) throws Exception {
    BitronixMuleTransactionManager txManager = new BitronixMuleTransactionManager();
    // The factory is the instance registered in the context under this name, so it carries the
    // injected alerting support.
    BtiXAConnectionManagementStrategyFactory factory = muleContext.lookupObject("bti.xa.connection.management.strategy");
    // The provider works over the host's queue manager, whose "example" queue is read directly
    // after both transactions.
    QueueXAConnectionProvider provider = new QueueXAConnectionProvider(muleContext.getQueueManager());
    // Without pooling, each handler wraps one from the host's default strategy for the same
    // provider, and closing the returned strategy also closes that one.
    ConnectionManagementStrategy<QueueXAConnection> strategy =
        factory.create(provider, new DefaultConnectionManagementStrategy<>(provider));
    try {
      // The first pass commits and the second rolls back; the message prefix records which pass
      // put each message.
      for (boolean commit : new boolean[] {true, false}) {
        txManager.begin();
        ConnectionHandler<QueueXAConnection> handler = strategy.getConnectionHandler();
        // The handler's XA resource is enlisted before any put, so every put belongs to this
        // transaction.
        txManager.getTransaction().enlistResource(handler.getConnection().getXAResource());
        for (String message : messages) {
          handler.getConnection().queue("example").put((commit ? "committed " : "rolled back ") + message);
        }
        if (commit) {
          txManager.commit();
        } else {
          txManager.rollback();
        }
        // The handler is released only after the transaction has ended.
        handler.release();
      }
      Queue queue = muleContext.getQueueManager().getQueueSession().getQueue("example");
      System.out.println("host queue holds " + queue.size() + " message(s):");
      // poll(0) does not wait, so the loop drains the queue and stops at the first null.
      for (Object message = queue.poll(0); message != null; message = queue.poll(0)) {
        System.out.println("  " + message);
      }
    } finally {
      // Closes the Bitronix producer and then the host strategy; the transaction manager is shut
      // down after that.
      strategy.close();
      txManager.shutdown();
    }
  }

  private static void jms(DefaultMuleContext muleContext, List<String> messages) throws Exception {
    // An in-VM broker without persistence or JMX, named example so that the vm URLs below reach
    // it.
    BrokerService broker = new BrokerService();
    broker.setBrokerName("example");
    broker.setPersistent(false);
    broker.setUseJmx(false);
    broker.start();
    BitronixMuleTransactionManager txManager = new BitronixMuleTransactionManager();
    // Registered first, so that inject hands this manager to the decorator's annotated setter.
    muleContext.registerObject("txManager", txManager);
    BitronixConnectionFactoryDecorator decorator = muleContext.inject(new BitronixConnectionFactoryDecorator());
    // create=false makes the vm transport join the running broker instead of starting a new one.
    // The config names the pool example, gives no credentials, closes connections left idle for 60
    // seconds and bounds the pool at 0 to 2.
    ConnectionFactory decorated = decorator.decorate(new ActiveMQXAConnectionFactory("vm://example?create=false"),
                                                     new Config("example", null, null, 60, 0, 2), muleContext);
    try {
      for (boolean commit : new boolean[] {true, false}) {
        txManager.begin();
        // The session is created inside the active transaction, so it is an XA session enlisted in
        // it. Closing it and the connection here, before commit or rollback, does not return the
        // pooled connection while its XA session is still open.
        try (Connection connection = decorated.createConnection(); Session session = connection.createSession()) {
          for (String message : messages) {
            session.createProducer(session.createQueue("example"))
                .send(session.createTextMessage((commit ? "committed " : "rolled back ") + message));
          }
        }
        if (commit) {
          txManager.commit();
        } else {
          txManager.rollback();
        }
      }
      // Reads back over a plain, non-XA factory on the same broker, outside any transaction.
      try (Connection connection = new ActiveMQConnectionFactory("vm://example?create=false").createConnection()) {
        connection.start();
        MessageConsumer consumer = connection.createSession().createConsumer(new org.apache.activemq.command.ActiveMQQueue("example"));
        System.out.println("consumer receives:");
        // The first receive waits up to 500 ms and later ones up to 200 ms; the loop ends at the
        // first timeout, which returns null.
        for (TextMessage message = (TextMessage) consumer.receive(500); message != null;
            message = (TextMessage) consumer.receive(200)) {
          System.out.println("  " + message.getText());
        }
      }
    } finally {
      ((BitronixConnectionFactoryWrapper) decorated).close();
      // Bitronix is shut down after the pool is closed, and the broker is stopped last.
      txManager.shutdown();
      broker.stop();
    }
  }

  /**
   * The component names start with get, so the record's accessors are the interface's methods.
   */
  private record Config(String getName, String getUsername, String getPassword, int getMaxIdleTime, int getMinPoolSize,
                        int getMaxPoolSize) implements JmsConnectionConfig {
  }

  private static CoreEvent event(Object payload) {
    // Each event gets a new event context of its own.
    return CoreEvent.builder(EventContextFactory.create("example", "example", null, null, Optional.empty()))
        .message(Message.of(payload)).build();
  }

  private static CoreEvent reply(CoreEvent event, Object payload) {
    // Keeps the given event's context and variables and replaces only the message.
    return CoreEvent.builder(event).message(Message.of(payload)).build();
  }

  private static <T> T payload(CoreEvent event) {
    // Unchecked: the caller's target type decides the cast, so a wrong type fails with
    // ClassCastException only where the value is used.
    return event.getMessage().<T>getPayload().getValue();
  }
}
