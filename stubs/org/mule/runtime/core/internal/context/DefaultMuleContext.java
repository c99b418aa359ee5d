// Stand-in for the host runtime: the context and registry of an application.
package org.mule.runtime.core.internal.context;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.Set;
import java.util.UUID;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import org.mule.runtime.api.alert.LoggingAlertingSupport;
import org.mule.runtime.api.config.custom.CustomizationService;
import org.mule.runtime.api.config.custom.ServiceConfigurator;
import org.mule.runtime.api.exception.MuleException;
import org.mule.runtime.api.exception.MuleRuntimeException;
import org.mule.runtime.api.lifecycle.Disposable;
import org.mule.runtime.api.lifecycle.Initialisable;
import org.mule.runtime.api.lifecycle.Startable;
import org.mule.runtime.api.lifecycle.Stoppable;
import org.mule.runtime.api.notification.NotificationDispatcher;
import org.mule.runtime.api.scheduler.SchedulerConfig;
import org.mule.runtime.api.scheduler.SchedulerService;
import org.mule.runtime.api.serialization.JavaObjectSerializer;
import org.mule.runtime.core.api.MuleContext;
import org.mule.runtime.core.api.config.MuleConfiguration;
import org.mule.runtime.core.api.context.notification.FlowTraceManager;
import org.mule.runtime.core.api.streaming.StreamCloserService;
import org.mule.runtime.core.api.util.queue.QueueManager;
import org.mule.runtime.core.internal.lock.MuleLockFactory;
import org.mule.runtime.core.internal.util.queue.TransactionalQueueManager;
import org.mule.runtime.tracer.api.LoggingEventTracer;

/**
 * Holds the application's objects by name. It starts with the host's defaults, then takes what every
 * {@link ServiceConfigurator} found by {@link ServiceLoader} registers. {@link #start()} creates the registered classes,
 * injects every object, then initialises and starts each; {@link #stop()} stops, then disposes them in reverse order.
 */
public class DefaultMuleContext implements MuleContext, CustomizationService {

  private final String id = UUID.randomUUID().toString();
  private final MuleConfiguration configuration = new MuleConfiguration(id);
  private final QueueManager queueManager = new TransactionalQueueManager();
  /**
   * In registration order, the host defaults first.
   */
  private final Map<String, Object> objects = new LinkedHashMap<>();
  /**
   * Classes that {@link #start()} instantiates, by name.
   */
  private final Map<String, Class<?>> serviceClasses = new LinkedHashMap<>();
  /**
   * The objects that went through the lifecycle, each once, in the order they started.
   */
  private final List<Object> joined = new ArrayList<>();
  private boolean started = false;

  public DefaultMuleContext() {
    MuleLockFactory lockFactory = new MuleLockFactory();
    lockFactory.initialise();
    registerObject("_muleContext", this);
    registerObject("_muleConfiguration", configuration);
    registerObject("_muleSchedulerService", new SchedulerService());
    registerObject("_muleLockFactory", lockFactory);
    registerObject("_muleQueueManager", queueManager);
    registerObject("_muleNotificationDispatcher", new NotificationDispatcher());
    registerObject("_muleDefaultObjectSerializer", new JavaObjectSerializer());
    registerObject("_muleAlertingSupport", new LoggingAlertingSupport());
    registerObject("_muleStreamCloserService", new StreamCloserService());
    registerObject("_muleFlowTraceManager", new FlowTraceManager());
    registerObject("_muleCoreEventTracer", new LoggingEventTracer<>());
    for (ServiceConfigurator configurator : ServiceLoader.load(ServiceConfigurator.class)) {
      configurator.configure(this);
    }
  }

  @Override
  public String getId() {
    return id;
  }

  @Override
  public String getUniqueIdString() {
    return UUID.randomUUID().toString();
  }

  @Override
  public MuleConfiguration getConfiguration() {
    return configuration;
  }

  @Override
  public SchedulerConfig getSchedulerBaseConfig() {
    // This is a bare configuration with no prefix or shutdown timeout, whereas the host's context
    // derives these from the application.
    return SchedulerConfig.config();
  }

  @Override
  public QueueManager getQueueManager() {
    return queueManager;
  }

  /**
   * There is one context here, so {@code baseContext} makes no difference. Once started, the class is created and joined at
   * once.
   */
  @Override
  public synchronized void registerCustomServiceClass(String serviceId, Class<?> serviceClass, boolean baseContext) {
    if (started) {
      registerObject(serviceId, instantiate(serviceClass));
    } else {
      serviceClasses.put(serviceId, serviceClass);
    }
  }

  /**
   * Once started, the object is injected, initialised and started at once.
   */
  public synchronized void registerObject(String name, Object object) {
    objects.put(name, object);
    if (started && joined.stream().noneMatch(o -> o == object)) {
      try {
        join(Collections.singletonList(inject(object)));
      } catch (MuleException e) {
        throw new MuleRuntimeException(e);
      }
    }
  }

  /**
   * @return the object registered under {@code name}, null if none
   */
  @SuppressWarnings("unchecked")
  public synchronized <T> T lookupObject(String name) {
    return (T) objects.get(name);
  }

  /**
   * @return the first registered object of the type, null if none
   */
  public synchronized <T> T lookupObject(Class<T> type) {
    return objects.values().stream().filter(type::isInstance).map(type::cast).findFirst().orElse(null);
  }

  /**
   * Fills the {@code @Inject} fields and one-argument methods of the object's class and superclasses. A method overridden
   * without {@code @Inject} is not called.
   *
   * @throws IllegalStateException if nothing matches a member to inject
   */
  @Override
  public <T> T inject(T object) {
    Set<String> seenMethods = new HashSet<>();
    try {
      for (Class<?> type = object.getClass(); type != null && type != Object.class; type = type.getSuperclass()) {
        for (Field field : type.getDeclaredFields()) {
          if (field.isAnnotationPresent(Inject.class) && !Modifier.isStatic(field.getModifiers())) {
            field.setAccessible(true);
            field.set(object, resolve(field.getType(), field.getAnnotation(Named.class), field.toString()));
          }
        }
        for (Method method : type.getDeclaredMethods()) {
          boolean overridden = !seenMethods.add(method.getName() + Arrays.toString(method.getParameterTypes()));
          if (!overridden && method.isAnnotationPresent(Inject.class) && method.getParameterCount() == 1) {
            Named named = method.isAnnotationPresent(Named.class) ? method.getAnnotation(Named.class)
                : method.getParameters()[0].getAnnotation(Named.class);
            method.setAccessible(true);
            method.invoke(object, resolve(method.getParameterTypes()[0], named, method.toString()));
          }
        }
      }
    } catch (IllegalAccessException e) {
      throw new MuleRuntimeException(e);
    } catch (InvocationTargetException e) {
      throw new MuleRuntimeException(e.getCause());
    }
    return object;
  }

  private Object resolve(Class<?> type, Named named, String member) {
    Object value = named != null ? lookupObject(named.value()) : lookupObject(type);
    if (value == null) {
      throw new IllegalStateException("Nothing to inject into " + member
          + (named != null ? ": no object named '" + named.value() + "'" : ": no object of type " + type.getName()));
    }
    return value;
  }

  /**
   * Creates the registered classes, injects every object, then initialises each and starts each.
   */
  public synchronized void start() throws MuleException {
    if (started) {
      throw new IllegalStateException("Already started");
    }
    for (Map.Entry<String, Class<?>> serviceClass : serviceClasses.entrySet()) {
      objects.put(serviceClass.getKey(), instantiate(serviceClass.getValue()));
    }
    serviceClasses.clear();
    Set<Object> distinct = Collections.newSetFromMap(new IdentityHashMap<>());
    List<Object> toJoin = new ArrayList<>();
    for (Object object : objects.values()) {
      if (distinct.add(object)) {
        toJoin.add(inject(object));
      }
    }
    join(toJoin);
    started = true;
  }

  private void join(List<Object> toJoin) throws MuleException {
    for (Object object : toJoin) {
      if (object instanceof Initialisable) {
        ((Initialisable) object).initialise();
      }
    }
    for (Object object : toJoin) {
      if (object instanceof Startable) {
        ((Startable) object).start();
      }
      joined.add(object);
    }
  }

  /**
   * Stops, then disposes, the started objects in reverse order.
   */
  public synchronized void stop() throws MuleException {
    List<Object> reversed = new ArrayList<>(joined);
    Collections.reverse(reversed);
    for (Object object : reversed) {
      if (object instanceof Stoppable) {
        ((Stoppable) object).stop();
      }
    }
    for (Object object : reversed) {
      if (object instanceof Disposable) {
        ((Disposable) object).dispose();
      }
    }
    joined.clear();
    started = false;
  }

  private static Object instantiate(Class<?> type) {
    try {
      return type.getDeclaredConstructor().newInstance();
    } catch (ReflectiveOperationException e) {
      throw new MuleRuntimeException(e);
    }
  }
}
