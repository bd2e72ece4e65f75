package app.ble.proto;

import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.MessageLiteOrBuilder;
import com.google.protobuf.Parser;

/**
 * The request that a RequestEnvelope carries; it has no fields of its own.
 */
public final class Request extends
    GeneratedMessageLite<Request, Request.RequestBuilder> implements
    MessageLiteOrBuilder {
  private Request() {
  }

  // Dispatch hook called by the protobuf lite runtime.
  @Override
  protected final Object dynamicMethod(
      GeneratedMessageLite.MethodToInvoke method,
      Object arg0, Object arg1) {
    switch (method) {
      case NEW_MUTABLE_INSTANCE: {
        return new Request();
      }
      case NEW_BUILDER: {
        return new Request.RequestBuilder();
      }
      case BUILD_MESSAGE_INFO: {
        return newMessageInfo(DEFAULT_INSTANCE, "\u0000\u0000", null);
      }
      case GET_DEFAULT_INSTANCE: {
        return DEFAULT_INSTANCE;
      }
      case GET_PARSER: {
        Parser<Request> parser = PARSER;
        if (parser == null) {
          synchronized (Request.class) {
            parser = PARSER;
            if (parser == null) {
              parser = new GeneratedMessageLite.DefaultInstanceBasedParser<>(DEFAULT_INSTANCE);
              PARSER = parser;
            }
          }
        }
        return parser;
      }
      case GET_MEMOIZED_IS_INITIALIZED: {
        return (byte) 1;
      }
      case SET_MEMOIZED_IS_INITIALIZED: {
        return null;
      }
    }
    throw new UnsupportedOperationException();
  }

  public static Request.RequestBuilder newBuilder() {
    return (Request.RequestBuilder) DEFAULT_INSTANCE.createBuilder();
  }

  public static final class RequestBuilder extends
      GeneratedMessageLite.Builder<Request, Request.RequestBuilder>
      implements
      MessageLiteOrBuilder {
    private RequestBuilder() {
      super(DEFAULT_INSTANCE);
    }
  }

  private static final Request DEFAULT_INSTANCE;
  static {
    Request defaultInstance = new Request();
    DEFAULT_INSTANCE = defaultInstance;
    GeneratedMessageLite.registerDefaultInstance(
      Request.class, defaultInstance);
  }

  private static volatile Parser<Request> PARSER;
}
