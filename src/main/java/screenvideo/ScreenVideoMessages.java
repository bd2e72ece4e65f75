/*
 * Declares the calls Flutter makes on the host, the two message types they carry and the codec
 * that moves them across channels. ConnectParams and TextureMessage flatten to lists with toList
 * and are rebuilt by fromList. The codec tags each type with its own byte, so the receiving side
 * knows which fromList to call. wrapError turns a thrown exception into the three-element error
 * list that is sent back in place of a result.
 */
package screenvideo;

import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import io.flutter.plugin.common.StandardMessageCodec;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;

/** Message types, codec and API interface of the screen video channels. */
public class ScreenVideoMessages {

  /** Handler of the screen video API calls coming from Flutter. */
  public interface ScreenVideoApi {

      void initialize();

    TextureMessage create(@NonNull ConnectParams arg);

    void play(@NonNull TextureMessage msg);

    void stop(@NonNull TextureMessage msg);

    void dispose(@NonNull TextureMessage msg);
  }

  /**
   * An ApiException contributes its own code, message and details. Any other exception sends its
   * toString as the code, its simple class name as the message, and its cause plus stack trace as
   * the details.
   */
  protected static ArrayList<Object> wrapError(@NonNull Throwable exception) {
    ArrayList<Object> errorList = new ArrayList<>(3);
    if (exception instanceof ApiException) {
      ApiException error = (ApiException) exception;
      errorList.add(error.code);
      errorList.add(error.getMessage());
      errorList.add(error.details);
    } else {
      errorList.add(exception.toString());
      errorList.add(exception.getClass().getSimpleName());
      errorList.add(
          "Cause: " + exception.getCause() + ", Stacktrace: " + Log.getStackTraceString(exception));
    }
    return errorList;
  }
  /** Host and port to connect to. */
  public static final class ConnectParams {
    private @NonNull String host;

    public @NonNull String getHost() {
      return host;
    }

    /**
     * These setters throw IllegalStateException on null, so fromList fails on a message with a
     * missing field.
     */
    public void setHost(@NonNull String setterArg) {
      if (setterArg == null) {
        throw new IllegalStateException("Nonnull field \"host\" is null.");
      }
      this.host = setterArg;
    }

    private @NonNull Long port;

    public @NonNull Long getPort() {
      return port;
    }

    public void setPort(@NonNull Long setterArg) {
      if (setterArg == null) {
        throw new IllegalStateException("Nonnull field \"port\" is null.");
      }
      this.port = setterArg;
    }

    /** Constructor is non-public; instances are created by fromList. */
    ConnectParams() {}

    @NonNull
    ArrayList<Object> toList() {
      ArrayList<Object> toListResult = new ArrayList<Object>(2);
      toListResult.add(host);
      toListResult.add(port);
      return toListResult;
    }

    /**
     * Fields are read by position, host at index 0 and port at index 1, the same order toList
     * writes them.
     */
    static @NonNull ConnectParams fromList(@NonNull ArrayList<Object> list) {
      ConnectParams pigeonResult = new ConnectParams();
      Object host = list.get(0);
      pigeonResult.setHost((String) host);
      Object port = list.get(1);
      // The standard codec may decode a small number as Integer, so both Integer and Long are
      // accepted and widened to long; for example, Integer 8080 becomes Long 8080. A null port
      // reaches setPort and throws.
      pigeonResult.setPort(
          (port == null)
              ? null
              : ((port instanceof Integer) ? (Integer) port : (Long) port));
      return pigeonResult;
    }
  }

  /** Message that carries a texture id. */
  public static final class TextureMessage {
    private @NonNull Long textureId;

    public @NonNull Long getTextureId() {
      return textureId;
    }

    public void setTextureId(@NonNull Long setterArg) {
      if (setterArg == null) {
        throw new IllegalStateException("Nonnull field \"textureId\" is null.");
      }
      this.textureId = setterArg;
    }

    /** Constructor is non-public to enforce null safety; use Builder. */
    TextureMessage() {}

    public static final class Builder {

      private @Nullable Long textureId;

      public @NonNull Builder setTextureId(@NonNull Long setterArg) {
        this.textureId = setterArg;
        return this;
      }

      /**
       * build goes through setTextureId, so building without an id throws IllegalStateException.
       */
      public @NonNull TextureMessage build() {
        TextureMessage pigeonReturn = new TextureMessage();
        pigeonReturn.setTextureId(textureId);
        return pigeonReturn;
      }
    }

    @NonNull
    ArrayList<Object> toList() {
      ArrayList<Object> toListResult = new ArrayList<Object>(1);
      toListResult.add(textureId);
      return toListResult;
    }

    static @NonNull TextureMessage fromList(@NonNull ArrayList<Object> list) {
      TextureMessage pigeonResult = new TextureMessage();
      Object textureId = list.get(0);
      pigeonResult.setTextureId(
          (textureId == null)
              ? null
              : ((textureId instanceof Integer) ? (Integer) textureId : (Long) textureId));
      return pigeonResult;
    }
  }

  static class VideoMessageCodec extends StandardMessageCodec {
    public static final VideoMessageCodec INSTANCE =
        new VideoMessageCodec();

    private VideoMessageCodec() {}

    @Override
    protected Object readValueOfType(byte type, @NonNull ByteBuffer buffer) {
      // Tags 128 and 129 are followed by the encoded field list. Any other tag is a standard type
      // and is handled by the superclass.
      switch (type) {
        case (byte) 128:
          return ConnectParams.fromList((ArrayList<Object>) readValue(buffer));
        case (byte) 129:
          return TextureMessage.fromList((ArrayList<Object>) readValue(buffer));
        default:
          return super.readValueOfType(type, buffer);
      }
    }

    @Override
    protected void writeValue(
        @NonNull ByteArrayOutputStream stream, Object value) {
      // Writing mirrors reading: the tag byte comes first, then the field list goes through the
      // normal path and is encoded as a standard list.
      if (value instanceof ConnectParams) {
        stream.write(128);
        writeValue(stream, ((ConnectParams) value).toList());
      } else if (value instanceof TextureMessage) {
        stream.write(129);
        writeValue(stream, ((TextureMessage) value).toList());
      } else {
        super.writeValue(stream, value);
      }
    }
  }

  @SuppressWarnings("serial")
  public static class ApiException extends RuntimeException {
    public String code;
    public Object details;
  }
}
