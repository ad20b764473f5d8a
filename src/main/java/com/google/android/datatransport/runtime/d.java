/*
 * Builds the transport runtime's object graph from a Context. The constructor wires a chain of
 * providers, each fed into the next, ending in a TransportRuntime provider. Providers wrapped by
 * DoubleCheck yield one shared instance, while the others build a new object on every get().
 * Outside code reaches the graph only through a() for the event store and b() for the runtime. The
 * nested builder b needs a context set through its a() before build().
 */
package com.google.android.datatransport.runtime;

import android.content.Context;

import com.google.android.datatransport.runtime.backends.CreationContextFactory_Factory;
import com.google.android.datatransport.runtime.backends.MetadataBackendRegistry_Factory;
import com.google.android.datatransport.runtime.dagger.internal.DoubleCheck;
import com.google.android.datatransport.runtime.dagger.internal.InstanceFactory;
import com.google.android.datatransport.runtime.dagger.internal.Preconditions;
import com.google.android.datatransport.runtime.scheduling.DefaultScheduler;
import com.google.android.datatransport.runtime.scheduling.DefaultScheduler_Factory;
import com.google.android.datatransport.runtime.scheduling.SchedulingConfigModule_ConfigFactory;
import com.google.android.datatransport.runtime.scheduling.SchedulingModule_WorkSchedulerFactory;
import com.google.android.datatransport.runtime.scheduling.jobscheduling.SchedulerConfig;
import com.google.android.datatransport.runtime.scheduling.jobscheduling.Uploader;
import com.google.android.datatransport.runtime.scheduling.jobscheduling.Uploader_Factory;
import com.google.android.datatransport.runtime.scheduling.jobscheduling.WorkInitializer;
import com.google.android.datatransport.runtime.scheduling.jobscheduling.WorkInitializer_Factory;
import com.google.android.datatransport.runtime.scheduling.jobscheduling.WorkScheduler;
import com.google.android.datatransport.runtime.scheduling.persistence.EventStore;
import com.google.android.datatransport.runtime.scheduling.persistence.EventStoreModule_DbNameFactory;
import com.google.android.datatransport.runtime.scheduling.persistence.EventStoreModule_PackageNameFactory;
import com.google.android.datatransport.runtime.scheduling.persistence.EventStoreModule_SchemaVersionFactory;
import com.google.android.datatransport.runtime.scheduling.persistence.EventStoreModule_StoreConfigFactory;
import com.google.android.datatransport.runtime.scheduling.persistence.SQLiteEventStore;
import com.google.android.datatransport.runtime.scheduling.persistence.SQLiteEventStore_Factory;
import com.google.android.datatransport.runtime.scheduling.persistence.SchemaManager_Factory;
import com.google.android.datatransport.runtime.time.TimeModule_EventClockFactory;
import com.google.android.datatransport.runtime.time.TimeModule_UptimeClockFactory;

import java.util.concurrent.Executor;

import javax.inject.Provider;

/**
 * The provider fields are set once, by d(Context), before the constructor returns.
 */
public final class d extends h {
  public Provider<Executor> executorProvider;
  public Provider<Context> contextProvider;
  /**
   * This field and the next two are raw-typed, so their element types come only from the factories
   * assigned in d(Context).
   */
  public Provider creationContextFactoryProvider;
  public Provider metadataBackendRegistryProvider;
  public Provider schemaManagerProvider;
  public Provider<String> packageNameProvider;
  public Provider<SQLiteEventStore> eventStoreProvider;
  public Provider<SchedulerConfig> schedulerConfigProvider;
  public Provider<WorkScheduler> workSchedulerProvider;
  public Provider<DefaultScheduler> defaultSchedulerProvider;
  public Provider<Uploader> uploaderProvider;
  public Provider<WorkInitializer> workInitializerProvider;
  public Provider<TransportRuntime> transportRuntimeProvider;

  /**
   * Returns a new, empty builder; build() fails unless a context is first passed to its a().
   */
  public static h.a c() {
    return new b();
  }

  public d(Context context) {
    // Only wires providers here; most objects are built later, on their first get().
    d(context);
  }

  // Wires up the provider graph of this component.
  public final void d(Context context) {
    // Memoized, so the scheduler, uploader and initializer all share one executor.
    this.executorProvider = DoubleCheck.provider(ExecutionModule_ExecutorFactory.create());
    // Wraps the given context as a fixed provider that every context-dependent factory below
    // reads.
    this.contextProvider = InstanceFactory.create(context);
    // creationContextFactoryProvider is not memoized, so each get() builds a new instance.
    this.creationContextFactoryProvider = CreationContextFactory_Factory.create(contextProvider, TimeModule_EventClockFactory.create(), TimeModule_UptimeClockFactory.create());
    // Memoized registry built from the context and the unmemoized creation context factory.
    this.metadataBackendRegistryProvider = DoubleCheck.provider(MetadataBackendRegistry_Factory.create(contextProvider, creationContextFactoryProvider));
    // Not memoized; it is read only by the event store factory below.
    this.schemaManagerProvider = SchemaManager_Factory.create(contextProvider, EventStoreModule_DbNameFactory.create(), EventStoreModule_SchemaVersionFactory.create());
    // Memoized, so the package name is taken from the context once and handed to the event store.
    this.packageNameProvider = DoubleCheck.provider(EventStoreModule_PackageNameFactory.create(contextProvider));
    // eventStoreProvider is memoized, so the scheduler, uploader, initializer and a() all share one event store
    // instance.
    this.eventStoreProvider = DoubleCheck.provider(SQLiteEventStore_Factory.create(TimeModule_EventClockFactory.create(), TimeModule_UptimeClockFactory.create(), EventStoreModule_StoreConfigFactory.create(), schemaManagerProvider, packageNameProvider));
    // Depends only on the event clock and is not memoized, so each get() builds a new config.
    this.schedulerConfigProvider = SchedulingConfigModule_ConfigFactory.create(TimeModule_EventClockFactory.create());
    // eventStoreProvider is cast to raw Provider because Provider<SQLiteEventStore> does not match the factory's
    // differently typed parameter, since generics are invariant.
    this.workSchedulerProvider = SchedulingModule_WorkSchedulerFactory.create(contextProvider, (Provider) eventStoreProvider, schedulerConfigProvider, TimeModule_UptimeClockFactory.create());
    // Not memoized; the event store fills two of its parameters, and it is consumed by the
    // memoized runtime provider below.
    this.defaultSchedulerProvider = DefaultScheduler_Factory.create(executorProvider, metadataBackendRegistryProvider, workSchedulerProvider, (Provider) eventStoreProvider, (Provider) eventStoreProvider);
    // Uses the same executor, registry and work scheduler providers as the default scheduler, and
    // the event store fills three parameters.
    this.uploaderProvider = Uploader_Factory.create(contextProvider, metadataBackendRegistryProvider, (Provider) eventStoreProvider, workSchedulerProvider, executorProvider, (Provider) eventStoreProvider, TimeModule_EventClockFactory.create(), TimeModule_UptimeClockFactory.create(), (Provider) eventStoreProvider);
    // Shares the executor, work scheduler and event store providers with the uploader and the
    // default scheduler.
    this.workInitializerProvider = WorkInitializer_Factory.create(executorProvider, (Provider) eventStoreProvider, workSchedulerProvider, (Provider) eventStoreProvider);
    // transportRuntimeProvider is memoized, so repeated b() calls return the same TransportRuntime.
    this.transportRuntimeProvider = DoubleCheck.provider(TransportRuntime_Factory.create(TimeModule_EventClockFactory.create(), TimeModule_UptimeClockFactory.create(), (Provider) defaultSchedulerProvider, uploaderProvider, workInitializerProvider));
  }

  @Override
  public EventStore a() {
    return eventStoreProvider.get();
  }

  @Override
  public TransportRuntime b() {
    return transportRuntimeProvider.get();
  }

  /**
   * Holds the context until build(); each build() call makes a new, separate component.
   */
  public static final class b implements h.a {
    public Context context;

    @Override
    public h build() {
      // Throws if a() was never called and context is still null.
      Preconditions.checkBuilderRequirement(context, Context.class);
      return new d(context);
    }

    @Override
    public b a(Context context) {
      // Rejects a null context at once, so build() can only see null when a() was never called.
      this.context = Preconditions.checkNotNull(context);
      return this;
    }
  }
}
