/*
 * Declares the component that exposes a transport runtime and its event store. It is built from a
 * Context through the nested builder a. The component is Closeable, and closing it closes the
 * event store that a() returns.
 */
package com.google.android.datatransport.runtime;

import android.content.Context;

import com.google.android.datatransport.runtime.backends.BackendRegistryModule;
import com.google.android.datatransport.runtime.dagger.BindsInstance;
import com.google.android.datatransport.runtime.dagger.Component;
import com.google.android.datatransport.runtime.scheduling.SchedulingConfigModule;
import com.google.android.datatransport.runtime.scheduling.SchedulingModule;
import com.google.android.datatransport.runtime.scheduling.persistence.EventStore;
import com.google.android.datatransport.runtime.scheduling.persistence.EventStoreModule;
import com.google.android.datatransport.runtime.time.TimeModule;

import java.io.Closeable;
import java.io.IOException;

import javax.inject.Singleton;


@Singleton
@Component(
    modules = {
      BackendRegistryModule.class,
      EventStoreModule.class,
      ExecutionModule.class,
      SchedulingModule.class,
      SchedulingConfigModule.class,
      TimeModule.class
    })
public abstract class h implements Closeable {
  // Gives the transport runtime held by the component.
  public abstract TransportRuntime b();

  // Gives the event store that close() shuts.
  public abstract EventStore a();

  @Override
  public void close() throws IOException {
    // Closes the store that a() returns, so the component should not be used for events after
    // this.
    a().close();
  }

  @Component.Builder
  public interface a {
    @BindsInstance
    a a(Context context);

    h build();
  }
}
