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
 * Every provider field is assigned exactly once, in d(Context), during construction.
 */
public final class d extends h {
  public Provider<Executor> a;
  public Provider<Context> b;
  public Provider c;
  public Provider d;
  public Provider e;
  public Provider<String> f;
  public Provider<SQLiteEventStore> g;
  public Provider<SchedulerConfig> h;
  public Provider<WorkScheduler> i;
  public Provider<DefaultScheduler> j;
  public Provider<Uploader> k;
  public Provider<WorkInitializer> l;
  public Provider<TransportRuntime> m;

  /**
   * Returns a fresh builder on each call, so no builder state is shared.
   */
  public static h.a c() {
    return new b();
  }

  /**
   * The graph is wired before the constructor returns, so a() and b() never see unset fields.
   */
  public d(Context context) {
    d(context);
  }

  // Wires up the provider graph of this component.
  public final void d(Context context) {
    // Order matters because each field is passed into later factories. A field that is used before
    // it is assigned would be captured as null. DoubleCheck here gives every consumer the same
    // Executor.
    this.a = DoubleCheck.provider(ExecutionModule_ExecutorFactory.create());
    this.b = InstanceFactory.create(context);
    // c is not memoized, so each get() builds a new instance.
    this.c = CreationContextFactory_Factory.create(b, TimeModule_EventClockFactory.create(), TimeModule_UptimeClockFactory.create());
    this.d = DoubleCheck.provider(MetadataBackendRegistry_Factory.create(b, c));
    this.e = SchemaManager_Factory.create(b, EventStoreModule_DbNameFactory.create(), EventStoreModule_SchemaVersionFactory.create());
    this.f = DoubleCheck.provider(EventStoreModule_PackageNameFactory.create(b));
    // g is memoized, so the scheduler, uploader, initializer and a() all share one event store
    // instance.
    this.g = DoubleCheck.provider(SQLiteEventStore_Factory.create(TimeModule_EventClockFactory.create(), TimeModule_UptimeClockFactory.create(), EventStoreModule_StoreConfigFactory.create(), e, f));
    this.h = SchedulingConfigModule_ConfigFactory.create(TimeModule_EventClockFactory.create());
    // g is cast to raw Provider because Provider<SQLiteEventStore> does not match the factory's
    // differently typed parameter, since generics are invariant.
    this.i = SchedulingModule_WorkSchedulerFactory.create(b, (Provider) g, h, TimeModule_UptimeClockFactory.create());
    this.j = DefaultScheduler_Factory.create(a, d, i, (Provider) g, (Provider) g);
    this.k = Uploader_Factory.create(b, d, (Provider) g, i, a, (Provider) g, TimeModule_EventClockFactory.create(), TimeModule_UptimeClockFactory.create(), (Provider) g);
    this.l = WorkInitializer_Factory.create(a, (Provider) g, i, (Provider) g);
    // m is memoized, so repeated b() calls return the same TransportRuntime.
    this.m = DoubleCheck.provider(TransportRuntime_Factory.create(TimeModule_EventClockFactory.create(), TimeModule_UptimeClockFactory.create(), (Provider) j, k, l));
  }

  @Override
  public EventStore a() {
    return g.get();
  }

  @Override
  public TransportRuntime b() {
    return m.get();
  }

  public static final class b implements h.a {
    public Context a;

    @Override
    public h build() {
      // build() fails if a(Context) was never called.
      Preconditions.checkBuilderRequirement(a, Context.class);
      return new d(a);
    }

    @Override
    public b a(Context context) {
      // A null context is rejected here, when it is set, not later at build().
      this.a = Preconditions.checkNotNull(context);
      return this;
    }
  }
}
