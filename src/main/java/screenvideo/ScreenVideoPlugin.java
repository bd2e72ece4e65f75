/*
 * Keeps one ScreenVideoPlayer per Flutter texture id and serves the API calls on them. create
 * makes a surface texture, an event channel whose name ends in the texture id, and a player for
 * the given host and port. play, stop and dispose find the player by that id. Attaching to the
 * engine stores the context, messenger and texture registry and registers the channel handlers.
 * Detaching unregisters the handlers and releases every player.
 */
package screenvideo;

import android.content.Context;
import android.util.Log;
import android.util.LongSparseArray;

import androidx.annotation.NonNull;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;

import io.flutter.view.TextureRegistry;

import screenvideo.ScreenVideoMessages.ConnectParams;
import screenvideo.ScreenVideoMessages.ScreenVideoApi;
import screenvideo.ScreenVideoMessages.TextureMessage;

import io.flutter.embedding.engine.plugins.FlutterPlugin;

/**
 * 屏幕视频插件：为每个纹理创建并管理一个播放器
 */
public class ScreenVideoPlugin implements FlutterPlugin, ScreenVideoApi {

    /**
     * Events the connection thread reports to its player, which turns each one into an
     * event-channel message.
     */
    public interface PlayerCallback {

        void onScreenSuccess();

        void onConnectError();

        void onConnectFailed(int type);

        void onPrepareFailed();

        void onConnectSuccess();
    }

    private PluginContext pluginContext;
    /**
     * Keyed by texture id. Entries are added by create and removed by dispose or releaseAll.
     */
    private final LongSparseArray<ScreenVideoPlayer> players = new LongSparseArray<>();

    private void releaseAll() {
        for (int i = 0; i < players.size(); i++) {
            ScreenVideoPlayer player = players.valueAt(i);
            player.release();
        }
        players.clear();
    }

    @Override
    public void play(TextureMessage msg) {
        // 播放时建立连接并启动解码线程
        ScreenVideoPlayer player = players.get(msg.getTextureId());
        // For a texture id with no player, get returns null and this call throws; the channel
        // handler sends that back as an error reply.
        player.start2();
    }

    @Override
    public TextureMessage create(ConnectParams arg) {
        TextureRegistry.SurfaceTextureEntry handle = pluginContext.textureRegistry.createSurfaceTexture();
        EventChannel eventChannel =
                new EventChannel(
                        pluginContext.messenger, "flutter_chiq_assistant_plugin/screen_player/videoEvents" + handle.id());
        ScreenVideoPlayer player =
                new ScreenVideoPlayer(
                        pluginContext.context, eventChannel, handle, arg.getHost(), arg.getPort().intValue());
        players.put(handle.id(), player);

        Log.d("FCAPlugin", "create texture id: " + handle.id());

        return new TextureMessage.Builder().setTextureId(handle.id()).build();
    }

    @Override
    public void stop(TextureMessage msg) {
        // 停止时断开连接
        ScreenVideoPlayer player = players.get(msg.getTextureId());
        // Only the connection is stopped. The player and its texture stay, so a later play can
        // reconnect.
        player.stopThread();
    }

    @Override
    public void dispose(TextureMessage msg) {
        ScreenVideoPlayer player = players.get(msg.getTextureId());
        player.release();
        players.remove(msg.getTextureId());
    }

    /**
     * 初始化取决于插件的生命周期
     */
    @Override
    public void onAttachedToEngine(FlutterPlugin.FlutterPluginBinding binding) {
        pluginContext =
                new PluginContext(
                        binding.getApplicationContext(), binding.getBinaryMessenger(), binding.getTextureRegistry());
        pluginContext.setUp(this, binding.getBinaryMessenger());
    }

    @Override
    public void onDetachedFromEngine(FlutterPlugin.FlutterPluginBinding binding) {
        if (pluginContext == null) {
            Log.d("FCAPlugin", "Detached from the engine before registering to it.");
        }
        pluginContext.tearDown(binding.getBinaryMessenger());
        pluginContext = null;
        // Releases every remaining player once the handlers are unregistered.
        initialize();
    }

    @Override
    public void initialize() {
        // Also reached from Flutter's initialize call, so that call drops all existing players and
        // their textures.
        releaseAll();
    }

    /**
     * 插件上下文
     */
    private static final class PluginContext {
        private final Context context;
        private final BinaryMessenger messenger;
        private final TextureRegistry textureRegistry;

        PluginContext(
                @NonNull Context context,
                @NonNull BinaryMessenger messenger,
                @NonNull TextureRegistry textureRegistry) {
            this.context = context;
            this.messenger = messenger;
            this.textureRegistry = textureRegistry;
        }

        void setUp(ScreenVideoPlugin plugin, BinaryMessenger messenger) {
            ScreenVideoApiSetup.setUp(messenger, plugin);
        }

        void tearDown(BinaryMessenger messenger) {
            ScreenVideoApiSetup.setUp(messenger, null);
        }
    }


}
