/*
 * Defines the configuration types the Flutter side sends to set up casting, the codec that carries
 * them over message channels, and process-wide lookups of the active settings. Each config class
 * turns itself into a fixed-order list with toList, and fromList rebuilds it from the same
 * positions. CastMessageCodec writes each class with its own tag byte, so sections nested inside a
 * PrepareRequest also survive the trip. wrapError turns any thrown exception into the three-item
 * list sent back as an error reply. createDefaults lazily builds one shared default request, and
 * the static getters return each section from the request given to setOverride when that section
 * is present, otherwise from the defaults.
 */
package app.obrorio;

import android.media.AudioFormat;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.util.Log;

import androidx.annotation.NonNull;

import io.flutter.plugin.common.StandardMessageCodec;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;

/**
 * 投屏服務 API 的訊息類別、編解碼器與預設串流配置。
 */
@SuppressWarnings({"unused", "unchecked"})
public class CastMessages {
  /**
   * 投屏服務 API，由 Flutter 端透過訊息通道呼叫。
   */
  public interface CastServiceApi {
    /** 準備投屏 */
    void prepare(@NonNull PrepareRequest input);
    /** 開始投屏 */
    void start();
    /** 開始鏡像投屏 */
    void startMirroring();
    /** 結束投屏 */
    void stop();
    /** 返回 */
    void goBack();
  }

  /**
   * 投屏前置請求資訊，即首選設定。
   */
  public static final class PrepareRequest {
    /**
     * All four sections can still be null despite the annotation, because these setters do no null
     * check and fromList stores null for any missing nested list.
     */
    @NonNull
    private VideoConfig video;

    public @NonNull VideoConfig getVideo() {
      return video;
    }

    public void setVideo(@NonNull VideoConfig setterArg) {
      this.video = setterArg;
    }

    @NonNull
    private AudioConfig audio;

    public @NonNull AudioConfig getAudio() {
      return audio;
    }

    public void setAudio(@NonNull AudioConfig setterArg) {
      this.audio = setterArg;
    }

    @NonNull
    private ServiceInfo service;

    public @NonNull ServiceInfo getService() {
      return service;
    }

    public void setService(@NonNull ServiceInfo setterArg) {
      this.service = setterArg;
    }

    @NonNull
    private CastConfig config;

    public @NonNull CastConfig getConfig() {
      return config;
    }

    public void setConfig(@NonNull CastConfig setterArg) {
      this.config = setterArg;
    }

    /**
     * Positions 0 to 3 hold video, audio, service and config as nested lists, and fromList reads
     * them in the same order, so reordering either side breaks decoding.
     */
    @NonNull
    ArrayList<Object> toList() {
      ArrayList<Object> toListResult = new ArrayList<>(4);
      toListResult.add((video == null) ? null : video.toList());
      toListResult.add((audio == null) ? null : audio.toList());
      toListResult.add((service == null) ? null : service.toList());
      toListResult.add((config == null) ? null : config.toList());
      return toListResult;
    }
    /**
     * Casts each non-null item to a list and hands it to that section's own fromList; a list
     * shorter than four items throws IndexOutOfBoundsException.
     */
    static @NonNull PrepareRequest fromList(@NonNull ArrayList<Object> list) {
      PrepareRequest pigeonResult = new PrepareRequest();
      Object video = list.get(0);
      pigeonResult.setVideo((video == null) ? null : VideoConfig.fromList((ArrayList<Object>) video));
      Object audio = list.get(1);
      pigeonResult.setAudio((audio == null) ? null : AudioConfig.fromList((ArrayList<Object>) audio));
      Object service = list.get(2);
      pigeonResult.setService((service == null) ? null : ServiceInfo.fromList((ArrayList<Object>) service));
      Object config = list.get(3);
      pigeonResult.setConfig((config == null) ? null : CastConfig.fromList((ArrayList<Object>) config));
      return pigeonResult;
    }
  }

  /**
   * 投屏配置，即音訊來源的設定。
   */
  public static final class AudioConfig {
    /**
     * Every setter in this class rejects null with IllegalStateException, so a fully built
     * AudioConfig has no null fields; before each setter runs, its field is still null.
     */
    private @NonNull Boolean enable;

    public @NonNull Boolean getEnable() {
      return enable;
    }

    public void setEnable(@NonNull Boolean setterArg) {
      if (setterArg == null) {
        throw new IllegalStateException("Nonnull field \"enable\" is null.");
      }
      this.enable = setterArg;
    }

    private @NonNull String encoder;

    public @NonNull String getEncoder() {
      return encoder;
    }

    public void setEncoder(@NonNull String setterArg) {
      if (setterArg == null) {
        throw new IllegalStateException("Nonnull field \"encoder\" is null.");
      }
      this.encoder = setterArg;
    }

    private @NonNull Long profile;

    public @NonNull Long getProfile() {
      return profile;
    }

    public void setProfile(@NonNull Long setterArg) {
      if (setterArg == null) {
        throw new IllegalStateException("Nonnull field \"profile\" is null.");
      }
      this.profile = setterArg;
    }

    private @NonNull Long numberOfChannels;

    public @NonNull Long getNumberOfChannels() {
      return numberOfChannels;
    }

    public void setNumberOfChannels(@NonNull Long setterArg) {
      if (setterArg == null) {
        throw new IllegalStateException("Nonnull field \"numberOfChannels\" is null.");
      }
      this.numberOfChannels = setterArg;
    }

    private @NonNull Long bitrate;

    public @NonNull Long getBitrate() {
      return bitrate;
    }

    public void setBitrate(@NonNull Long setterArg) {
      if (setterArg == null) {
        throw new IllegalStateException("Nonnull field \"bitrate\" is null.");
      }
      this.bitrate = setterArg;
    }

    private @NonNull Long sampleRate;

    public @NonNull Long getSampleRate() {
      return sampleRate;
    }

    public void setSampleRate(@NonNull Long setterArg) {
      if (setterArg == null) {
        throw new IllegalStateException("Nonnull field \"sampleRate\" is null.");
      }
      this.sampleRate = setterArg;
    }

    private @NonNull Long byteFormat;

    public @NonNull Long getByteFormat() {
      return byteFormat;
    }

    public void setByteFormat(@NonNull Long setterArg) {
      if (setterArg == null) {
        throw new IllegalStateException("Nonnull field \"byteFormat\" is null.");
      }
      this.byteFormat = setterArg;
    }

    private @NonNull Boolean enableEchoCanceler;

    public @NonNull Boolean getEnableEchoCanceler() {
      return enableEchoCanceler;
    }

    public void setEnableEchoCanceler(@NonNull Boolean setterArg) {
      if (setterArg == null) {
        throw new IllegalStateException("Nonnull field \"enableEchoCanceler\" is null.");
      }
      this.enableEchoCanceler = setterArg;
    }

    private @NonNull Boolean enableNoiseSuppressor;

    public @NonNull Boolean getEnableNoiseSuppressor() {
      return enableNoiseSuppressor;
    }

    public void setEnableNoiseSuppressor(@NonNull Boolean setterArg) {
      if (setterArg == null) {
        throw new IllegalStateException("Nonnull field \"enableNoiseSuppressor\" is null.");
      }
      this.enableNoiseSuppressor = setterArg;
    }

    /**
     * Package-private, so code outside this package cannot create an AudioConfig directly.
     */
    AudioConfig() {}

    /**
     * Nine slots in a fixed order, from enable to enableNoiseSuppressor; fromList reads indexes 0
     * to 8 to match.
     */
    @NonNull
    ArrayList<Object> toList() {
      ArrayList<Object> toListResult = new ArrayList<>(9);
      toListResult.add(enable);
      toListResult.add(encoder);
      toListResult.add(profile);
      toListResult.add(numberOfChannels);
      toListResult.add(bitrate);
      toListResult.add(sampleRate);
      toListResult.add(byteFormat);
      toListResult.add(enableEchoCanceler);
      toListResult.add(enableNoiseSuppressor);
      return toListResult;
    }
    /**
     * Rebuilds an AudioConfig from the nine positions written by toList; a slot holding the wrong
     * type throws ClassCastException.
     */
    static @NonNull AudioConfig fromList(@NonNull ArrayList<Object> list) {
      AudioConfig pigeonResult = new AudioConfig();
      Object enable = list.get(0);
      pigeonResult.setEnable((Boolean)enable);
      Object encoder = list.get(1);
      pigeonResult.setEncoder((String)encoder);
      Object profile = list.get(2);
      // The standard codec decodes integers that fit in 32 bits as Integer and larger ones as
      // Long, and this ternary widens either to long; for example, a profile of 2 arrives as
      // Integer 2 and is stored as 2L. A null slot becomes 0L instead of failing.
      pigeonResult.setProfile(
        (profile == null)
          ? 0L
          : ((profile instanceof Integer) ? (Integer)profile : (Long)profile)
      );
      Object numberOfChannels = list.get(3);
      pigeonResult.setNumberOfChannels(
        (numberOfChannels == null)
          ? 0L
          : ((numberOfChannels instanceof Integer) ? (Integer)numberOfChannels : (Long)numberOfChannels)
      );
      Object bitrate = list.get(4);
      pigeonResult.setBitrate(
        (bitrate == null)
          ? 0L
          : ((bitrate instanceof Integer) ? (Integer)bitrate : (Long)bitrate)
      );
      Object sampleRate = list.get(5);
      pigeonResult.setSampleRate(
        (sampleRate == null)
          ? 0L
          : ((sampleRate instanceof Integer) ? (Integer)sampleRate : (Long)sampleRate)
      );
      Object byteFormat = list.get(6);
      pigeonResult.setByteFormat(
        (byteFormat == null)
          ? 0L
          : ((byteFormat instanceof Integer) ? (Integer)byteFormat : (Long)byteFormat)
      );
      // Unlike the numeric slots, a null Boolean is not defaulted, so the setter throws
      // IllegalStateException.
      Object enableEchoCanceler = list.get(7);
      pigeonResult.setEnableEchoCanceler((Boolean)enableEchoCanceler);
      Object enableNoiseSuppressor = list.get(8);
      pigeonResult.setEnableNoiseSuppressor((Boolean)enableNoiseSuppressor);
      return pigeonResult;
    }
  }

  /**
   * 投屏配置，即影像來源的設定。
   */
  public static final class VideoConfig {
    /**
     * As in AudioConfig, every setter rejects null and each field stays null until its setter
     * runs.
     */
    private @NonNull Boolean enableControlFrameRate;

    public @NonNull Boolean getEnableControlFrameRate() {
      return enableControlFrameRate;
    }

    public void setEnableControlFrameRate(@NonNull Boolean setterArg) {
      if (setterArg == null) {
        throw new IllegalStateException("Nonnull field \"enableControlFrameRate\" is null.");
      }
      this.enableControlFrameRate = setterArg;
    }

    private @NonNull String encoder;

    public @NonNull String getEncoder() {
      return encoder;
    }

    public void setEncoder(@NonNull String setterArg) {
      if (setterArg == null) {
        throw new IllegalStateException("Nonnull field \"encoder\" is null.");
      }
      this.encoder = setterArg;
    }

    private @NonNull Long width;

    public @NonNull Long getWidth() {
      return width;
    }

    public void setWidth(@NonNull Long setterArg) {
      if (setterArg == null) {
        throw new IllegalStateException("Nonnull field \"width\" is null.");
      }
      this.width = setterArg;
    }

    private @NonNull Long height;

    public @NonNull Long getHeight() {
      return height;
    }

    public void setHeight(@NonNull Long setterArg) {
      if (setterArg == null) {
        throw new IllegalStateException("Nonnull field \"height\" is null.");
      }
      this.height = setterArg;
    }

    private @NonNull Long bitrate;

    public @NonNull Long getBitrate() {
      return bitrate;
    }

    public void setBitrate(@NonNull Long setterArg) {
      if (setterArg == null) {
        throw new IllegalStateException("Nonnull field \"bitrate\" is null.");
      }
      this.bitrate = setterArg;
    }

    VideoConfig() {}

    /**
     * Five slots: enableControlFrameRate, encoder, width, height, bitrate; fromList reads the same
     * indexes.
     */
    @NonNull
    ArrayList<Object> toList() {
      ArrayList<Object> toListResult = new ArrayList<>(5);
      toListResult.add(enableControlFrameRate);
      toListResult.add(encoder);
      toListResult.add(width);
      toListResult.add(height);
      toListResult.add(bitrate);
      return toListResult;
    }
    /**
     * Slots 0 and 1 must be non-null or their setters throw, while width, height and bitrate
     * become 0L when null; an Integer such as 1080 is widened to 1080L.
     */
    static @NonNull VideoConfig fromList(@NonNull ArrayList<Object> list) {
      VideoConfig pigeonResult = new VideoConfig();
      Object enableControlFrameRate = list.get(0);
      pigeonResult.setEnableControlFrameRate((Boolean)enableControlFrameRate);
      Object encoder = list.get(1);
      pigeonResult.setEncoder((String)encoder);
      Object width = list.get(2);
      pigeonResult.setWidth(
        (width == null)
          ? 0L
          : ((width instanceof Integer) ? (Integer)width : (Long)width)
      );
      Object height = list.get(3);
      pigeonResult.setHeight(
        (height == null)
          ? 0L
          : ((height instanceof Integer) ? (Integer)height : (Long)height)
      );
      Object bitrate = list.get(4);
      pigeonResult.setBitrate(
        (bitrate == null)
          ? 0L
          : ((bitrate instanceof Integer) ? (Integer)bitrate : (Long)bitrate)
      );
      return pigeonResult;
    }
  }

  /**
   * 服務資訊（服務名稱與提供者）。
   */
  public static final class ServiceInfo {
    /**
     * Both fields reject null, so fromList fails with IllegalStateException if either list item is
     * null.
     */
    private @NonNull String service;

    public @NonNull String getService() {
      return service;
    }

    public void setService(@NonNull String setterArg) {
      if (setterArg == null) {
        throw new IllegalStateException("Nonnull field \"service\" is null.");
      }
      this.service = setterArg;
    }

    private @NonNull String provider;

    public @NonNull String getProvider() {
      return provider;
    }

    public void setProvider(@NonNull String setterArg) {
      if (setterArg == null) {
        throw new IllegalStateException("Nonnull field \"provider\" is null.");
      }
      this.provider = setterArg;
    }

    ServiceInfo() {}

    @NonNull
    ArrayList<Object> toList() {
      ArrayList<Object> toListResult = new ArrayList<>(2);
      toListResult.add(service);
      toListResult.add(provider);
      return toListResult;
    }
    static @NonNull ServiceInfo fromList(@NonNull ArrayList<Object> list) {
      ServiceInfo pigeonResult = new ServiceInfo();
      Object service = list.get(0);
      pigeonResult.setService((String)service);
      Object provider = list.get(1);
      pigeonResult.setProvider((String)provider);
      return pigeonResult;
    }
  }

  /**
   * 投屏配置，即投屏服務通道的設定。
   */
  public static final class CastConfig {
    /**
     * Written by setType and by fromList, and read back only as slot 0 of toList.
     */
    private @NonNull Long type;

    public void setType(@NonNull Long setterArg) {
      if (setterArg == null) {
        throw new IllegalStateException("Nonnull field \"type\" is null.");
      }
      this.type = setterArg;
    }

    private @NonNull String ip;

    public @NonNull String getIp() {
      return ip;
    }

    public void setIp(@NonNull String setterArg) {
      if (setterArg == null) {
        throw new IllegalStateException("Nonnull field \"ip\" is null.");
      }
      this.ip = setterArg;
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

    private @NonNull String streamID;

    public @NonNull String getStreamID() {
      return streamID;
    }

    public void setStreamID(@NonNull String setterArg) {
      if (setterArg == null) {
        throw new IllegalStateException("Nonnull field \"streamID\" is null.");
      }
      this.streamID = setterArg;
    }

    private @NonNull String passPhrase;

    public @NonNull String getPassPhrase() {
      return passPhrase;
    }

    public void setPassPhrase(@NonNull String setterArg) {
      if (setterArg == null) {
        throw new IllegalStateException("Nonnull field \"passPhrase\" is null.");
      }
      this.passPhrase = setterArg;
    }

    private @NonNull Boolean enableBitrateRegulation;

    public @NonNull Boolean getEnableBitrateRegulation() {
      return enableBitrateRegulation;
    }

    public void setEnableBitrateRegulation(@NonNull Boolean setterArg) {
      if (setterArg == null) {
        throw new IllegalStateException("Nonnull field \"enableBitrateRegulation\" is null.");
      }
      this.enableBitrateRegulation = setterArg;
    }

    private @NonNull Long minVideoBitrate;

    public @NonNull Long getMinVideoBitrate() {
      return minVideoBitrate;
    }

    public void setMinVideoBitrate(@NonNull Long setterArg) {
      if (setterArg == null) {
        throw new IllegalStateException("Nonnull field \"minVideoBitrate\" is null.");
      }
      this.minVideoBitrate = setterArg;
    }

    private @NonNull Long maxVideoBitrate;

    public @NonNull Long getMaxVideoBitrate() {
      return maxVideoBitrate;
    }

    public void setMaxVideoBitrate(@NonNull Long setterArg) {
      if (setterArg == null) {
        throw new IllegalStateException("Nonnull field \"maxVideoBitrate\" is null.");
      }
      this.maxVideoBitrate = setterArg;
    }

    private @NonNull String peerDeviceName;

    public @NonNull String getPeerDeviceName() {
      return peerDeviceName;
    }

    public void setPeerDeviceName(@NonNull String setterArg) {
      if (setterArg == null) {
        throw new IllegalStateException("Nonnull field \"peerDeviceName\" is null.");
      }
      this.peerDeviceName = setterArg;
    }

    CastConfig() {}

    /**
     * Nine slots in the order type, ip, port, streamID, passPhrase, enableBitrateRegulation,
     * minVideoBitrate, maxVideoBitrate, peerDeviceName; fromList must read the same indexes.
     */
    @NonNull
    ArrayList<Object> toList() {
      ArrayList<Object> toListResult = new ArrayList<>(9);
      toListResult.add(type);
      toListResult.add(ip);
      toListResult.add(port);
      toListResult.add(streamID);
      toListResult.add(passPhrase);
      toListResult.add(enableBitrateRegulation);
      toListResult.add(minVideoBitrate);
      toListResult.add(maxVideoBitrate);
      toListResult.add(peerDeviceName);
      return toListResult;
    }
    /**
     * Numeric slots 0, 2, 6 and 7 become 0L when null, while the string and Boolean slots throw
     * IllegalStateException from their setters when null.
     */
    static @NonNull CastConfig fromList(@NonNull ArrayList<Object> list) {
      CastConfig pigeonResult = new CastConfig();
      Object type = list.get(0);
      pigeonResult.setType(
        (type == null) ? 0L : ((type instanceof Integer) ? (Integer)type : (Long)type)
      );
      Object ip = list.get(1);
      pigeonResult.setIp((String)ip);
      Object port = list.get(2);
      pigeonResult.setPort(
        (port == null)
          ? 0L
          : ((port instanceof Integer) ? (Integer)port : (Long)port)
      );
      Object streamID = list.get(3);
      pigeonResult.setStreamID((String)streamID);
      Object passPhrase = list.get(4);
      pigeonResult.setPassPhrase((String)passPhrase);
      Object enableBitrateRegulation = list.get(5);
      pigeonResult.setEnableBitrateRegulation((Boolean)enableBitrateRegulation);
      Object minVideoBitrate = list.get(6);
      pigeonResult.setMinVideoBitrate(
        (minVideoBitrate == null)
          ? 0L
          : ((minVideoBitrate instanceof Integer) ? (Integer)minVideoBitrate : (Long)minVideoBitrate)
      );
      Object maxVideoBitrate = list.get(7);
      pigeonResult.setMaxVideoBitrate(
        (maxVideoBitrate == null)
          ? 0L
          : ((maxVideoBitrate instanceof Integer) ? (Integer)maxVideoBitrate : (Long)maxVideoBitrate)
      );
      Object peerDeviceName = list.get(8);
      pigeonResult.setPeerDeviceName((String)peerDeviceName);
      return pigeonResult;
    }
  }
  // Carries its own error code and details, which wrapError sends unchanged in place of the
  // generic exception summary.
  public static class CastError extends RuntimeException {

    /** The error code. */
    public String code;

    /**
     * The error details. Must be a datatype supported by the api codec.
     */
    public Object details;
  }
  // Always returns three items, matching the error reply layout: for a CastError, its code,
  // message and details; for anything else, toString, the simple class name and a text with the
  // cause and full stack trace. For example, an IllegalStateException with message m and no cause
  // gives "java.lang.IllegalStateException: m", "IllegalStateException", then "Cause: null,
  // Stacktrace: " followed by the trace.
  @NonNull
  protected static ArrayList<Object> wrapError(@NonNull Throwable exception) {
    ArrayList<Object> errorList = new ArrayList<>(3);
    if (exception instanceof CastError) {
      CastError error = (CastError) exception;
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

  // Extends the standard codec with tag bytes 128 to 132 for the five config classes. Each tag is
  // followed by the class's toList form, and decoding reverses this with the matching fromList.
  static class CastMessageCodec extends StandardMessageCodec {
    /**
     * The private constructor keeps this the only instance.
     */
    public static final CastMessageCodec INSTANCE = new CastMessageCodec();

    private CastMessageCodec() {}
    @Override
    protected Object readValueOfType(byte type, @NonNull ByteBuffer buffer) {
      // The tag arrives as a signed byte: writing 128 puts 0x80 on the stream, which reads back as
      // -128, so each case casts its constant to byte to match.
      switch (type) {
        case (byte)128:
          return AudioConfig.fromList((ArrayList<Object>) readValue(buffer));

        case (byte)129:
          return PrepareRequest.fromList((ArrayList<Object>) readValue(buffer));

        case (byte)130:
          return CastConfig.fromList((ArrayList<Object>) readValue(buffer));

        case (byte)131:
          return ServiceInfo.fromList((ArrayList<Object>) readValue(buffer));

        case (byte)132:
          return VideoConfig.fromList((ArrayList<Object>) readValue(buffer));

        // Tags this class does not claim, including all built-in types, go to the standard codec.
        default:
          return super.readValueOfType(type, buffer);

      }
    }
    /**
     * Recurses through writeValue for the list, so nested sections are tagged too; a
     * PrepareRequest writes 129, then its list, whose first item writes 132 before the
     * VideoConfig's five slots.
     */
    @Override
    protected void writeValue(@NonNull ByteArrayOutputStream stream, Object value) {
      if (value instanceof AudioConfig) {
        stream.write(128);
        writeValue(stream, ((AudioConfig) value).toList());
      } else 
      if (value instanceof PrepareRequest) {
        stream.write(129);
        writeValue(stream, ((PrepareRequest) value).toList());
      } else 
      if (value instanceof CastConfig) {
        stream.write(130);
        writeValue(stream, ((CastConfig) value).toList());
      } else 
      if (value instanceof ServiceInfo) {
        stream.write(131);
        writeValue(stream, ((ServiceInfo) value).toList());
      } else 
      if (value instanceof VideoConfig) {
        stream.write(132);
        writeValue(stream, ((VideoConfig) value).toList());
      } else 
{
        // Strings, numbers, plain lists and any other non-config value use the standard encoding.
        super.writeValue(stream, value);
      }
    }
  }

  // Cached default request, built on first use and then shared by every caller for the life of the
  // process.
  private static PrepareRequest defaultRequest = null;
  // Returns the same instance after the first call, so changes made through its setters are seen
  // by later callers and by the getters below.
  public static PrepareRequest createDefaults() {
    if (defaultRequest == null) {
      // 預設視訊配置資訊
      VideoConfig video = new VideoConfig();
      video.setEnableControlFrameRate(true);
      // Video defaults to H.264 (AVC) at 1920 by 1080.
      video.setEncoder(MediaFormat.MIMETYPE_VIDEO_AVC);
      video.setWidth(1920L);
      video.setHeight(1080L);
      video.setBitrate(4000L);

      // 預設音訊配置資訊
      AudioConfig audio = new AudioConfig();
      audio.setEnable(true);
      audio.setEncoder(MediaFormat.MIMETYPE_AUDIO_AAC);
      // AAC-LC profile, two channels, a 44 100 sample rate and 16-bit PCM samples.
      audio.setProfile((long) MediaCodecInfo.CodecProfileLevel.AACObjectLC);
      audio.setNumberOfChannels((long) 2);
      audio.setBitrate((long) 128_000);
      audio.setSampleRate((long) 44_100);
      audio.setByteFormat((long) AudioFormat.ENCODING_PCM_16BIT);
      audio.setEnableEchoCanceler(true);
      audio.setEnableNoiseSuppressor(true);

      // 投屏服務資訊
      ServiceInfo service = new ServiceInfo();
      service.setService("ObroRioSourceService");
      service.setProvider("Example Inc");

      // 投屏服務配置資訊
      CastConfig config = new CastConfig();
      config.setType((long) 0);
      config.setIp("");
      config.setPort(52018L);
      config.setStreamID("ObroRioSource");
      config.setPassPhrase("");
      config.setEnableBitrateRegulation(true);
      config.setMinVideoBitrate(2_000_000L);
      config.setMaxVideoBitrate(10_000_000L);
      config.setPeerDeviceName("未知");

      // 投屏配置
      defaultRequest = new PrepareRequest();
      defaultRequest.setVideo(video);
      defaultRequest.setAudio(audio);
      defaultRequest.setService(service);
      defaultRequest.setConfig(config);
    }
    return defaultRequest;
  }

  // When set, its non-null sections take precedence over the defaults, section by section.
  private static PrepareRequest requestOverride = null;

  // The choice is made per section: if the override's audio is null, this returns the default
  // audio even while getVideoConfig returns the override's video.
  public static AudioConfig getAudioConfig() {
    if (requestOverride != null && requestOverride.getAudio() != null) {
      return requestOverride.getAudio();
    }
    return createDefaults().getAudio();
  }

  // Same precedence as getAudioConfig, applied only to the channel config.
  public static CastConfig getCastConfig() {
    if (requestOverride != null && requestOverride.getConfig() != null) {
      return requestOverride.getConfig();
    }
    return createDefaults().getConfig();
  }

  public static ServiceInfo getServiceInfo() {
    if (requestOverride != null && requestOverride.getService() != null) {
      return requestOverride.getService();
    }
    return createDefaults().getService();
  }

  public static VideoConfig getVideoConfig() {
    if (requestOverride != null && requestOverride.getVideo() != null) {
      return requestOverride.getVideo();
    }
    return createDefaults().getVideo();
  }

  // Stores the given reference itself, so later changes to that request are seen by the getters;
  // passing null makes every getter fall back to createDefaults.
  public static void setOverride(PrepareRequest request) {
    requestOverride = request;
  }
}
