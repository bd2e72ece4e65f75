package app.ble.proto;

import com.google.protobuf.ByteString;
import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.MessageLiteOrBuilder;
import com.google.protobuf.Parser;

public final class RequestEnvelope extends
        GeneratedMessageLite<RequestEnvelope, RequestEnvelope.RequestEnvelopeBuilder> implements
        MessageLiteOrBuilder {
  private RequestEnvelope() {
  }

  private ByteString value_ = ByteString.EMPTY;

  private void setValue(ByteString value) {
    value.getClass();
    
    value_ = value;
  }

  private Request request_;

  private void setRequest(Request value) {
    value.getClass();
    request_ = value;
  }

  // Dispatch hook called by the protobuf lite runtime.
  @Override
  protected final Object dynamicMethod(
      GeneratedMessageLite.MethodToInvoke method,
      Object arg0, Object arg1) {
    switch (method) {
      case NEW_MUTABLE_INSTANCE: {
        return new RequestEnvelope();
      }
      case NEW_BUILDER: {
        return new RequestEnvelope.RequestEnvelopeBuilder();
      }
      case BUILD_MESSAGE_INFO: {
          Object[] objects = new Object[]{
            "request_",
            "value_",
          };
          String info =
              "\u0000\u0002\u0000\u0000\u0001\u0002\u0002\u0000\u0000\u0000\u0001\t\u0002\n";
          return newMessageInfo(DEFAULT_INSTANCE, info, objects);
      }
      case GET_DEFAULT_INSTANCE: {
        return DEFAULT_INSTANCE;
      }
      case GET_PARSER: {
        Parser<RequestEnvelope> parser = PARSER;
        if (parser == null) {
          synchronized (RequestEnvelope.class) {
            parser = PARSER;
            if (parser == null) {
              parser =
                  new GeneratedMessageLite.DefaultInstanceBasedParser<>(DEFAULT_INSTANCE);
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

  public static RequestEnvelope.RequestEnvelopeBuilder newBuilder() {
    return (RequestEnvelope.RequestEnvelopeBuilder) DEFAULT_INSTANCE.createBuilder();
  }

  public static final class RequestEnvelopeBuilder extends
          GeneratedMessageLite.Builder<RequestEnvelope, RequestEnvelope.RequestEnvelopeBuilder>
          implements
          MessageLiteOrBuilder {
    private RequestEnvelopeBuilder() {
      super(DEFAULT_INSTANCE);
    }


    public RequestEnvelopeBuilder setValue(ByteString value) {
      copyOnWrite();
      ((RequestEnvelope) this.instance).setValue(value);
      return this;
    }

    public RequestEnvelopeBuilder setRequest(Request.RequestBuilder value) {
      copyOnWrite();
      ((RequestEnvelope) this.instance).setRequest(value.build());
      return this;
    }

  }

  private static final RequestEnvelope DEFAULT_INSTANCE;
  static {
    RequestEnvelope defaultInstance = new RequestEnvelope();
    DEFAULT_INSTANCE = defaultInstance;
    GeneratedMessageLite.registerDefaultInstance(
      RequestEnvelope.class, defaultInstance);
  }

  private static volatile Parser<RequestEnvelope> PARSER;
}
