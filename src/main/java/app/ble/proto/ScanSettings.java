package app.ble.proto;

import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.Internal;
import com.google.protobuf.MessageLiteOrBuilder;
import com.google.protobuf.Parser;

public final class ScanSettings extends
    GeneratedMessageLite<ScanSettings, ScanSettings.ScanSettingsBuilder> implements
    MessageLiteOrBuilder {
  private ScanSettings() {
    macAddressFilter_ = GeneratedMessageLite.emptyProtobufList();
    macAddresses_ = GeneratedMessageLite.emptyProtobufList();
  }
  private int androidScanMode_;

  public int getAndroidScanMode() {
    return androidScanMode_;
  }

  private boolean allowDuplicates_;

  public boolean getAllowDuplicates() {
    return allowDuplicates_;
  }

  private Internal.ProtobufList<String> macAddresses_;

  public int getMacAddressesCount() {
    return macAddresses_.size();
  }

  public String getMacAddresses(int index) {
    return macAddresses_.get(index);
  }

  private Internal.ProtobufList<String> macAddressFilter_;

  public int getMacAddressFilterCount() {
    return macAddressFilter_.size();
  }

  public String getMacAddressFilter(int index) {
    return macAddressFilter_.get(index);
  }

  // Dispatch hook called by the protobuf lite runtime.
  @Override
  protected final Object dynamicMethod(
      GeneratedMessageLite.MethodToInvoke method,
      Object arg0, Object arg1) {
    switch (method) {
      case NEW_MUTABLE_INSTANCE: {
        return new ScanSettings();
      }
      case NEW_BUILDER: {
        return new ScanSettings.ScanSettingsBuilder();
      }
      case BUILD_MESSAGE_INFO: {
          Object[] objects = new Object[]{
            "androidScanMode_",
            "macAddressFilter_",
            "allowDuplicates_",
            "macAddresses_",
          };
          String info =
              "\u0000\u0004\u0000\u0000\u0001\u0004\u0004\u0000\u0002\u0000\u0001\u0004\u0002\u021a\u0003\u0007\u0004\u021a";
          return newMessageInfo(DEFAULT_INSTANCE, info, objects);
      }
      case GET_DEFAULT_INSTANCE: {
        return DEFAULT_INSTANCE;
      }
      case GET_PARSER: {
        Parser<ScanSettings> parser = PARSER;
        if (parser == null) {
          synchronized (ScanSettings.class) {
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

  public static ScanSettings.ScanSettingsBuilder newBuilder() {
    return (ScanSettings.ScanSettingsBuilder) DEFAULT_INSTANCE.createBuilder();
  }

  public static final class ScanSettingsBuilder extends
      GeneratedMessageLite.Builder<ScanSettings, ScanSettings.ScanSettingsBuilder>
      implements
      MessageLiteOrBuilder {
    private ScanSettingsBuilder() {
      super(DEFAULT_INSTANCE);
    }

  }

  private static final ScanSettings DEFAULT_INSTANCE;
  static {
    ScanSettings defaultInstance = new ScanSettings();
    DEFAULT_INSTANCE = defaultInstance;
    GeneratedMessageLite.registerDefaultInstance(
      ScanSettings.class, defaultInstance);
  }

  private static volatile Parser<ScanSettings> PARSER;
}
