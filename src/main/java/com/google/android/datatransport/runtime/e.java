package com.google.android.datatransport.runtime;

import com.google.android.datatransport.Encoding;
import com.google.android.datatransport.Transformer;
import com.google.android.datatransport.Transport;
import com.google.android.datatransport.TransportFactory;

import java.util.Set;

/**
 * Hands out transports only for the encodings in supportedEncodings.
 */
public final class e implements TransportFactory {

  public final Set<Encoding> supportedEncodings;
  public final TransportContext transportContext;
  public final TransportInternal transportInternal;

  public e(Set<Encoding> encodings, TransportContext transportContext, TransportInternal backend) {
    this.supportedEncodings = encodings;
    this.transportContext = transportContext;
    this.transportInternal = backend;
  }

  @Override
  public <T> Transport<T> getTransport(
      String name, Class<T> payloadType, Transformer<T, byte[]> payloadTransformer) {
    // This overload always requests "proto". If supportedEncodings lacks that encoding, the call throws
    // IllegalArgumentException.
    return getTransport(name, payloadType, Encoding.of("proto"), payloadTransformer);
  }

  @Override
  public <T> Transport<T> getTransport(
      String name,
      Class<T> payloadType,
      Encoding payloadEncoding,
      Transformer<T, byte[]> payloadTransformer) {
    // An encoding outside supportedEncodings is rejected with IllegalArgumentException, and the message lists the
    // supported set.
    if (supportedEncodings.contains(payloadEncoding)) {
      // A new instance is built on each call, sharing transportContext and transportInternal.
      return new TransportImpl<>(
          transportContext, name, payloadEncoding, payloadTransformer, transportInternal);
    }
    throw new IllegalArgumentException(
        String.format(
            "%s is not supported byt this factory. Supported encodings are: %s.",
            payloadEncoding, supportedEncodings));
  }
}
