package com.google.android.datatransport.runtime;

import com.google.android.datatransport.Encoding;
import com.google.android.datatransport.Transformer;
import com.google.android.datatransport.Transport;
import com.google.android.datatransport.TransportFactory;

import java.util.Set;

/**
 * Hands out transports only for the encodings in a.
 */
public final class e implements TransportFactory {

  public final Set<Encoding> a;
  public final TransportContext b;
  public final TransportInternal c;

  public e(Set<Encoding> encodings, TransportContext transportContext, TransportInternal backend) {
    this.a = encodings;
    this.b = transportContext;
    this.c = backend;
  }

  @Override
  public <T> Transport<T> getTransport(
      String name, Class<T> payloadType, Transformer<T, byte[]> payloadTransformer) {
    // This overload always requests "proto". If a lacks that encoding, the call throws
    // IllegalArgumentException.
    return getTransport(name, payloadType, Encoding.of("proto"), payloadTransformer);
  }

  @Override
  public <T> Transport<T> getTransport(
      String name,
      Class<T> payloadType,
      Encoding payloadEncoding,
      Transformer<T, byte[]> payloadTransformer) {
    // An encoding outside a is rejected with IllegalArgumentException, and the message lists the
    // supported set.
    if (a.contains(payloadEncoding)) {
      // A new instance is built on each call, sharing b and c.
      return new TransportImpl<>(
          b, name, payloadEncoding, payloadTransformer, c);
    }
    throw new IllegalArgumentException(
        String.format(
            "%s is not supported byt this factory. Supported encodings are: %s.",
            payloadEncoding, a));
  }
}
