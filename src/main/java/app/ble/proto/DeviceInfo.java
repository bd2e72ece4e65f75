package app.ble.proto;

import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.MessageLiteOrBuilder;
import com.google.protobuf.Parser;

public final class DeviceInfo extends
    GeneratedMessageLite<DeviceInfo, DeviceInfo.DeviceInfoBuilder> implements
    MessageLiteOrBuilder {
  private DeviceInfo() {
  }

  private int counter_;

  public int getCounter() {
    return counter_;
  }

  private String label_ = "";

  public String getLabel() {
    return label_;
  }

  private int priority_;

  public int getPriority() {
    return priority_;
  }

  private int flags_;

  public int getFlags() {
    return flags_;
  }

  // Dispatch hook called by the protobuf lite runtime.
  @Override
  protected final Object dynamicMethod(
      GeneratedMessageLite.MethodToInvoke method,
      Object arg0, Object arg1) {
    switch (method) {
      case NEW_MUTABLE_INSTANCE: {
        return new DeviceInfo();
      }
      case NEW_BUILDER: {
        return new DeviceInfo.DeviceInfoBuilder();
      }
      case BUILD_MESSAGE_INFO: {
          Object[] objects = new Object[]{
            "counter_",
            "label_",
            "priority_",
            "flags_",
          };
          String info =
              "\u0000\u0004\u0000\u0000\u0001\u0004\u0004\u0000\u0000\u0000\u0001\u0004\u0002\u0208\u0003\u0004\u0004\u0004";
          return newMessageInfo(DEFAULT_INSTANCE, info, objects);
      }
      case GET_DEFAULT_INSTANCE: {
        return DEFAULT_INSTANCE;
      }
      case GET_PARSER: {
        Parser<DeviceInfo> parser = PARSER;
        if (parser == null) {
          synchronized (DeviceInfo.class) {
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

  public static DeviceInfo.DeviceInfoBuilder newBuilder() {
    return (DeviceInfo.DeviceInfoBuilder) DEFAULT_INSTANCE.createBuilder();
  }

  public static final class DeviceInfoBuilder extends
      GeneratedMessageLite.Builder<DeviceInfo, DeviceInfo.DeviceInfoBuilder>
      implements
      MessageLiteOrBuilder {
    private DeviceInfoBuilder() {
      super(DEFAULT_INSTANCE);
    }

  }

  private static final DeviceInfo DEFAULT_INSTANCE;
  static {
    DeviceInfo defaultInstance = new DeviceInfo();
    DEFAULT_INSTANCE = defaultInstance;
    GeneratedMessageLite.registerDefaultInstance(
      DeviceInfo.class, defaultInstance);
  }

  private static volatile Parser<DeviceInfo> PARSER;
}
