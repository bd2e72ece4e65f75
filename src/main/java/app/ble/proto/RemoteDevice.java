package app.ble.proto;

import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.MessageLiteOrBuilder;
import com.google.protobuf.Parser;

public final class RemoteDevice extends
    GeneratedMessageLite<RemoteDevice, RemoteDevice.RemoteDeviceBuilder> implements
    MessageLiteOrBuilder {
  private RemoteDevice() {
  }

  private String remoteId_ = "";

  private void setRemoteId(String value) {
    value.getClass();
  
  remoteId_ = value;
  }

  private int rssi_;

  private void setRssi(int value) {
    
    rssi_ = value;
  }

  // Dispatch hook called by the protobuf lite runtime.
  @Override
  protected final Object dynamicMethod(
      GeneratedMessageLite.MethodToInvoke method,
      Object arg0, Object arg1) {
    switch (method) {
      case NEW_MUTABLE_INSTANCE: {
        return new RemoteDevice();
      }
      case NEW_BUILDER: {
        return new RemoteDevice.RemoteDeviceBuilder();
      }
      case BUILD_MESSAGE_INFO: {
          Object[] objects = new Object[]{
            "remoteId_",
            "rssi_",
          };
          String info =
              "\u0000\u0002\u0000\u0000\u0001\u0002\u0002\u0000\u0000\u0000\u0001\u0208\u0002\u0004";
          return newMessageInfo(DEFAULT_INSTANCE, info, objects);
      }
      case GET_DEFAULT_INSTANCE: {
        return DEFAULT_INSTANCE;
      }
      case GET_PARSER: {
        Parser<RemoteDevice> parser = PARSER;
        if (parser == null) {
          synchronized (RemoteDevice.class) {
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

  public static RemoteDevice.RemoteDeviceBuilder newBuilder() {
    return (RemoteDevice.RemoteDeviceBuilder) DEFAULT_INSTANCE.createBuilder();
  }

  public static final class RemoteDeviceBuilder extends
      GeneratedMessageLite.Builder<RemoteDevice, RemoteDevice.RemoteDeviceBuilder>
      implements
      MessageLiteOrBuilder {
    private RemoteDeviceBuilder() {
      super(DEFAULT_INSTANCE);
    }

    public RemoteDeviceBuilder setRssi(int value) {
      copyOnWrite();
      ((RemoteDevice)this.instance).setRssi(value);
      return this;
    }

    public RemoteDeviceBuilder setRemoteId(String value) {
      copyOnWrite();
      ((RemoteDevice)this.instance).setRemoteId(value);
      return this;
    }
  }

  private static final RemoteDevice DEFAULT_INSTANCE;
  static {
    RemoteDevice defaultInstance = new RemoteDevice();
    DEFAULT_INSTANCE = defaultInstance;
    GeneratedMessageLite.registerDefaultInstance(
      RemoteDevice.class, defaultInstance);
  }

  private static volatile Parser<RemoteDevice> PARSER;
}
