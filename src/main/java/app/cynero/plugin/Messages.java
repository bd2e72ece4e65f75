/*
 * Defines the data types exchanged with the Dart side, the codec that encodes them, and the host
 * interface whose methods CyneRoApiSetup wires to channels. Each data class keeps its fields in a
 * fixed order: toList writes them into a list in that order, and fromList reads them back by
 * index. The Codec tags each type with one byte so that readValueOfType can pick the right
 * fromList. Setters reject null for every field except MqttParams.token, so decoding a list with a
 * null in any other slot throws IllegalStateException. wrapError turns any Throwable into the
 * three-element error list sent as a reply.
 */
package app.cynero.plugin;

import android.util.Log;

import io.flutter.plugin.common.StandardMessageCodec;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;

/**
 * Only a holder for nested types and static helpers; it has no instance state.
 */
public class Messages {

  /**
   * Error class for passing custom error details to Flutter via a thrown PlatformException.
   */
  public static class ApiException extends RuntimeException {

    /** The error code. */
    public String code;

    /** The error details. Must be a datatype supported by the api codec. */
    public Object details;
  }

  /** Converts a thrown error into the list form sent back over the channel. */
  protected static ArrayList<Object> wrapError(Throwable exception) {
    // The order of the three entries is what the receiver relies on: code, then message, then
    // details.
    ArrayList<Object> errorList = new ArrayList<>(3);
    if (exception instanceof ApiException) {
      ApiException error = (ApiException) exception;
      errorList.add(error.code);
      errorList.add(error.getMessage());
      errorList.add(error.details);
    } else {
      // For other throwables the code slot gets toString() and the message slot gets the simple
      // class name; for example, new IllegalStateException("boom") gives code
      // java.lang.IllegalStateException: boom and message IllegalStateException.
      errorList.add(exception.toString());
      errorList.add(exception.getClass().getSimpleName());
      // The details slot gets the cause plus the full stack trace rendered by android.util.Log.
      errorList.add(
          "Cause: " + exception.getCause() + ", Stacktrace: " + Log.getStackTraceString(exception));
    }
    return errorList;
  }

  /**
   * Argument of loadMqtt2; the list order is server, port, user, pwd in both toList and fromList.
   */
  public static final class MqttConfig {
    private String server;

    public String getServer() {
      return server;    }

    public void setServer(String setterArg) {
      // fromList goes through these setters, so this check is what enforces the nonnull rule
      // during decoding.
      if (setterArg == null) {
        throw new IllegalStateException("Nonnull field \"server\" is null.");
      }
      this.server = setterArg;
    }

    private Long port;

    public Long getPort() {
      return port;    }

    public void setPort(Long setterArg) {
      if (setterArg == null) {
        throw new IllegalStateException("Nonnull field \"port\" is null.");
      }
      this.port = setterArg;
    }

    private String user;

    public String getUser() {
      return user;    }

    public void setUser(String setterArg) {
      if (setterArg == null) {
        throw new IllegalStateException("Nonnull field \"user\" is null.");
      }
      this.user = setterArg;
    }

    private String pwd;

    public String getPwd() {
      return pwd;    }

    public void setPwd(String setterArg) {
      if (setterArg == null) {
        throw new IllegalStateException("Nonnull field \"pwd\" is null.");
      }
      this.pwd = setterArg;
    }

    /**
     * Code outside this package cannot construct it; instances come from fromList or from code in
     * this package.
     */
    MqttConfig() {}

    ArrayList<Object> toList() {
      ArrayList<Object> toListResult = new ArrayList<>(4);
      toListResult.add(server);
      toListResult.add(port);
      toListResult.add(user);
      toListResult.add(pwd);
      return toListResult;
    }

    /**
     * Reads by fixed index, so the list must hold at least four entries, and entry 1 may be either
     * Integer or Long.
     */
    static MqttConfig fromList(ArrayList<Object> list) {
      MqttConfig pigeonResult = new MqttConfig();
      Object server = list.get(0);
      pigeonResult.setServer((String) server);
      Object port = list.get(1);
      // The standard codec decodes integers that fit in 32 bits as Integer and larger ones as
      // Long, so both are accepted; the mixed ternary unboxes to long and reboxes as Long, so port
      // 5000 arriving as Integer 5000 is stored as Long 5000.
      pigeonResult.setPort(port == null ? null : port instanceof Integer ? (Integer) port : (Long) port);
      Object user = list.get(2);
      pigeonResult.setUser((String) user);
      Object pwd = list.get(3);
      pigeonResult.setPwd((String) pwd);
      return pigeonResult;
    }
  }

  public static final class MqttParams {
    private String domain;

    public String getDomain() {
      return domain;    }

    public void setDomain(String setterArg) {
      if (setterArg == null) {
        throw new IllegalStateException("Nonnull field \"domain\" is null.");
      }
      this.domain = setterArg;
    }

    private String url;

    public String getUrl() {
      return url;    }

    public void setUrl(String setterArg) {
      if (setterArg == null) {
        throw new IllegalStateException("Nonnull field \"url\" is null.");
      }
      this.url = setterArg;
    }

    private Boolean gettoken;

    public Boolean getGettoken() {
      return gettoken;    }

    public void setGettoken(Boolean setterArg) {
      if (setterArg == null) {
        throw new IllegalStateException("Nonnull field \"gettoken\" is null.");
      }
      this.gettoken = setterArg;
    }

    private String token;

    public String getToken() {
      return token;    }

    /**
     * token is the one field with no null check, so an MqttParams may be decoded without a token.
     */
    public void setToken(String setterArg) {
      this.token = setterArg;
    }

    MqttParams() {}

    ArrayList<Object> toList() {
      ArrayList<Object> toListResult = new ArrayList<>(4);
      toListResult.add(domain);
      toListResult.add(url);
      toListResult.add(gettoken);
      toListResult.add(token);
      return toListResult;
    }

    static MqttParams fromList(ArrayList<Object> list) {
      MqttParams pigeonResult = new MqttParams();
      Object domain = list.get(0);
      pigeonResult.setDomain((String) domain);
      Object url = list.get(1);
      pigeonResult.setUrl((String) url);
      Object gettoken = list.get(2);
      pigeonResult.setGettoken((Boolean) gettoken);
      Object token = list.get(3);
      pigeonResult.setToken((String) token);
      return pigeonResult;
    }
  }

  /**
   * Pairs a target Device2 with raw bytes, in the list order device, data.
   */
  public static final class SendCommand {
    private Device2 device;

    public Device2 getDevice() {
      return device;    }

    public void setDevice(Device2 setterArg) {
      if (setterArg == null) {
        throw new IllegalStateException("Nonnull field \"device\" is null.");
      }
      this.device = setterArg;
    }

    private byte[] data;

    public byte[] getData() {
      return data;    }

    public void setData(byte[] setterArg) {
      if (setterArg == null) {
        throw new IllegalStateException("Nonnull field \"data\" is null.");
      }
      this.data = setterArg;
    }

    SendCommand() {}

    ArrayList<Object> toList() {
      ArrayList<Object> toListResult = new ArrayList<>(2);
      // The device is written as a plain nested list, not as a tagged Device2 value, so fromList
      // must rebuild it with Device2.fromList.
      toListResult.add((device == null) ? null : device.toList());
      toListResult.add(data);
      return toListResult;
    }

    static SendCommand fromList(ArrayList<Object> list) {
      SendCommand pigeonResult = new SendCommand();
      Object device = list.get(0);
      // A null device entry passes null to setDevice, which throws; otherwise the nested list must
      // hold sn, name and type in that order.
      pigeonResult.setDevice((Device2)((device == null) ? null : Device2.fromList((ArrayList<Object>) device)));
      Object data = list.get(1);
      // The bytes are taken as decoded by the standard codec, which maps a Dart Uint8List to
      // byte[].
      pigeonResult.setData((byte[]) data);
      return pigeonResult;
    }
  }

  /**
   * List order is sn, name, type; all three must be non-null.
   */
  public static final class Device2 {
    private String sn;

    public String getSn() {
      return sn;    }

    public void setSn(String setterArg) {
      if (setterArg == null) {
        throw new IllegalStateException("Nonnull field \"sn\" is null.");
      }
      this.sn = setterArg;
    }

    private String name;

    public void setName(String setterArg) {
      if (setterArg == null) {
        throw new IllegalStateException("Nonnull field \"name\" is null.");
      }
      this.name = setterArg;
    }

    private String type;

    public void setType(String setterArg) {
      if (setterArg == null) {
        throw new IllegalStateException("Nonnull field \"type\" is null.");
      }
      this.type = setterArg;
    }

    Device2() {}

    ArrayList<Object> toList() {
      ArrayList<Object> toListResult = new ArrayList<>(3);
      toListResult.add(sn);
      toListResult.add(name);
      toListResult.add(type);
      return toListResult;
    }

    static Device2 fromList(ArrayList<Object> list) {
      Device2 pigeonResult = new Device2();
      Object sn = list.get(0);
      pigeonResult.setSn((String) sn);
      Object name = list.get(1);
      pigeonResult.setName((String) name);
      Object type = list.get(2);
      pigeonResult.setType((String) type);
      return pigeonResult;
    }
  }

  /**
   * Argument of serverStart2, in the list order sn, flag.
   */
  public static final class ServerRequest {
    private String sn;

    public String getSn() {
      return sn;    }

    public void setSn(String setterArg) {
      if (setterArg == null) {
        throw new IllegalStateException("Nonnull field \"sn\" is null.");
      }
      this.sn = setterArg;
    }

    private Long flag;

    public Long getFlag() {
      return flag;    }

    public void setFlag(Long setterArg) {
      if (setterArg == null) {
        throw new IllegalStateException("Nonnull field \"flag\" is null.");
      }
      this.flag = setterArg;
    }

    ServerRequest() {}

    ArrayList<Object> toList() {
      ArrayList<Object> toListResult = new ArrayList<>(2);
      toListResult.add(sn);
      toListResult.add(flag);
      return toListResult;
    }

    static ServerRequest fromList(ArrayList<Object> list) {
      ServerRequest pigeonResult = new ServerRequest();
      Object sn = list.get(0);
      pigeonResult.setSn((String) sn);
      Object flag = list.get(1);
      // flag is widened from Integer to Long the same way as MqttConfig.port.
      pigeonResult.setFlag(flag == null ? null : flag instanceof Integer ? (Integer) flag : (Long) flag);
      return pigeonResult;
    }
  }
  /**
   * Adds tags 128 to 132 for the five data classes on top of StandardMessageCodec's own encodings;
   * the private constructor leaves INSTANCE as the only instance.
   */
  static class Codec extends StandardMessageCodec {
    public static final Codec INSTANCE = new Codec();
    private Codec() {}
    @Override
    protected Object readValueOfType(byte type, ByteBuffer buffer) {
      // Each custom tag is followed by a standard-encoded list, which readValue decodes before
      // fromList maps it by index; tag 131 followed by ["A1", 2] yields a ServerRequest with sn A1
      // and flag 2.
      switch (type) {
        case (byte)128:         
          return Device2.fromList((ArrayList<Object>) readValue(buffer));
        
        case (byte)129:         
          return MqttConfig.fromList((ArrayList<Object>) readValue(buffer));
        
        case (byte)130:         
          return SendCommand.fromList((ArrayList<Object>) readValue(buffer));
        
        case (byte)131:         
          return ServerRequest.fromList((ArrayList<Object>) readValue(buffer));
        
        case (byte)132:         
          return MqttParams.fromList((ArrayList<Object>) readValue(buffer));
        
        default:        
          // Any other tag, including every standard one, falls through to the base codec.
          return super.readValueOfType(type, buffer);
        
      }
    }
    @Override
    protected void writeValue(ByteArrayOutputStream stream, Object value) {
      // Each branch writes the tag byte first, then the type's list. The tag must match the case
      // in readValueOfType that reads it back.
      if (value instanceof Device2) {
        // stream.write keeps only the low eight bits, so 128 goes out as the byte that Java reads
        // as -128, which is why readValueOfType compares against (byte)128.
        stream.write(128);
        writeValue(stream, ((Device2) value).toList());
      } else 
      if (value instanceof MqttConfig) {
        stream.write(129);
        writeValue(stream, ((MqttConfig) value).toList());
      } else 
      if (value instanceof SendCommand) {
        stream.write(130);
        writeValue(stream, ((SendCommand) value).toList());
      } else 
      if (value instanceof ServerRequest) {
        stream.write(131);
        writeValue(stream, ((ServerRequest) value).toList());
      } else 
      if (value instanceof MqttParams) {
        stream.write(132);
        writeValue(stream, ((MqttParams) value).toList());
      } else 
{
        // Everything else is written by the base codec, including the lists the branches above
        // produce, whose elements come back through this method.
        super.writeValue(stream, value);
      }
    }
  }

  /** Generated interface from Pigeon that represents a handler of messages from Flutter. */
  public interface CyneRoHostApi {

    /**
     * Each method is served by one channel registered in CyneRoApiSetup.setUp.
     */
    Boolean managerSendCommand2(Messages.SendCommand param);

    void loadLan2();

    void loadMqtt2(Messages.MqttConfig param);

    /**
     * May receive null, because the handler passes a null Dart argument on unchanged.
     */
    void lanSetProperty2(Long param);

    /**
     * The returned Boolean is sent back as the single reply element.
     */
    Boolean serverStart2(Messages.ServerRequest param);

    void setGetDeviceListOrNot2(Long param);

    void serverStop();

    void mqttSetDeviceParam2(Messages.MqttParams param);

    /**
     * Arguments come from positions 0 and 1 of the message as Double; the returned String, null
     * included, is the reply value.
     */
    String reverseGeocodeLocation(Double latitude, Double longitude);
  }
}
