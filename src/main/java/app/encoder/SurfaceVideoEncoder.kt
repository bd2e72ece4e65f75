/*
 * Sets up a Surface-fed MediaCodec video encoder: it picks a MIME type, size and frame rate from
 * the device codec's reported capabilities, then builds the MediaFormat and input surface. When
 * the constructor flag and the config's controlFrameRate are both set, a nested
 * FrameRateController sits between producers and the codec. Producers draw into its
 * SurfaceTexture, each frame callback decides whether to drop the frame, and a single render
 * thread draws kept frames with GL into the codec's input surface. The calls must come in order:
 * createFormat makes the controller, configureInputSurface hands it the codec surface, and only
 * after that does inputSurface return the controller's Surface. startStream and stopStream switch
 * rendering on and off, release disposes the controller, and onStatsUpdate lowers the target rate
 * when round-trip time is high.
 */
package app.encoder

import app.config.EncoderConfig
import app.config.VideoEncoderConfig
import android.annotation.SuppressLint
import android.graphics.SurfaceTexture
import android.media.MediaCodecInfo
import android.media.MediaFormat
import android.util.Size
import android.view.Surface
import app.listener.SourceCallback
import app.log.Log2
import app.util.tag
import com.syvovio.mmp.srtdroid.models.Stats
import app.gl.EglSurface
import app.gl.GlHelper
import app.gl.GlRenderer
import app.orientation.OrientationProvider
import java.util.concurrent.Executors
import kotlin.math.max
import kotlin.math.min

class SurfaceVideoEncoder(
    encoderListener: EncoderListener,
    private val onInternalErrorListener: SourceCallback,
    private val useControlFrameRate: Boolean,
    private val orientationProvider: OrientationProvider
) : BaseEncoder<VideoEncoderConfig>(encoderListener) {

    /**
     * Set by both selectSupportedConfig and createFormat; selectSupportedConfig changes this
     * object in place. Other members dereference it with !!, so one of those calls must come
     * first.
     */
    var encoderConfig: VideoEncoderConfig? = null
        private set

    /**
     * Null unless both the constructor flag and config.controlFrameRate are true; each
     * createFormat call replaces it.
     */
    var frameController: FrameRateController? = null
        private set

    var inputSurface: Surface? = null
        get() {
            // While a controller exists, the first read after setSurface makes a Surface over the
            // controller's SurfaceTexture, and later reads return that one. Before setSurface it
            // is null.
            if (field == null) {
                field = frameController?.createSurface()
            }
            return field
        }

    /**
     * Tries AVC then HEVC, 1920x1080 then 1280x720, and 50 then 30 fps. The first candidate that
     * passes always wins. A later one replaces it only if it is strictly wider, or the same size
     * with a higher rate, so AVC wins ties. Example: with a 1920x1080 at 30 fps request and AVC
     * able to reach 1080p at 50 fps, the result is AVC 1920x1080 at 50 fps.
     */
    override fun selectSupportedConfig(config: EncoderConfig) {
        encoderConfig = config as VideoEncoderConfig
        // 定义候选分辨率优先级列表（可根据需求调整）
        val preferredResolutions = listOf(
            Size(1920, 1080), // 1080p
            Size(1280, 720)   // 720p
        )
        val preferredFrameRates = listOf(50, 30)//按优先级排序
        val preferredMimeTypes = listOf<String>(
            MediaFormat.MIMETYPE_VIDEO_AVC,
            MediaFormat.MIMETYPE_VIDEO_HEVC
        ) // 按优先级排序

        var bestFrameRate = 0
        // Starts at the requested size, but the bestMimeType == null test lets the first candidate
        // replace it regardless.
        var bestResolution: Size = encoderConfig!!.size
        var bestMimeType: String? = null

        for (mime in preferredMimeTypes) {
            for (resolution in preferredResolutions) {
                for (frameRate_ in preferredFrameRates) {
                    var frameRate = frameRate_
                    // 检查当前编码格式下分辨率和帧率是否支持
                    val codecInfo = CodecNames.capabilitiesFor(mime)
                    val isSupported = codecInfo.areSizeAndRateSupported(
                        resolution.width, resolution.height,
                        frameRate.toDouble()
                    )
                    if (!isSupported) continue

                    if (resolution == Size(3840, 2160)) {
                        if (frameRate == 60) {
                            continue
                        }
                    }

                    // getAchievableFrameRatesFor throws IllegalArgumentException for an
                    // unsupported size and may return null when the codec has no measured data.
                    // Either way the range is null, and the 25 fps floor below is not applied.
                    val supportedFrameRates = try {
                        CodecNames.capabilitiesFor(mime).getAchievableFrameRatesFor(
                            resolution.width,
                            resolution.height
                        )
                    }catch (e: IllegalArgumentException) {
                        Log2.error(tag,"exception:${e.message}")
                        null
                    }

                    var skipFrameRateCheck:Boolean = false
                    // If the achievable upper rate is below the requested fps but above 25, the
                    // candidate rate becomes that upper rate, and anything between 30 and 50 is
                    // cut to 30. Example: request 50, upper 45, candidate becomes 30; upper 28
                    // gives 28.
                    supportedFrameRates?.let {
                        if(it.upper < encoderConfig!!.fps) {
                            if(it.upper > 25) {
                                Log2.warn(tag,"mimeType:${encoderConfig!!.mimeType},${encoderConfig!!.size.width}*${encoderConfig!!.size.height} ${encoderConfig!!.fps} fps not support by your device,reset to ${encoderConfig!!.size.width}*${encoderConfig!!.size.height} ${it.upper} retry...")

                                frameRate = it.upper.toInt()
                                if(frameRate > 30 && frameRate < 50) {
                                    frameRate = 30
                                }

                                skipFrameRateCheck = true
                            }
                        }
                    }


                    // Rejects candidates whose achievable upper rate is under 25, unless the rate
                    // was just reduced above.
                    if(!skipFrameRateCheck && supportedFrameRates != null && supportedFrameRates.upper < 25.0){
                        continue
                    }

                    // 筛选最优配置：优先分辨率大，再优先帧率高
                    if (resolution.width <= encoderConfig!!.size.width && resolution.height <= encoderConfig!!.size.height) {
                        if(bestMimeType == null||resolution.width > bestResolution.width || (
                                    resolution == bestResolution && frameRate > bestFrameRate
                                    )
                        ) {
                            bestResolution = resolution
                            bestFrameRate = frameRate
                            bestMimeType = mime
                        }
                    }
                }
            }
        }

        // 应用最优配置
        if (bestMimeType != null) {
            // Written into the caller's config object, so the later createFormat sees the chosen
            // values.
            encoderConfig!!.mimeType = bestMimeType
            encoderConfig!!.size = bestResolution
            encoderConfig!!.fps = bestFrameRate
            Log2.warn(tag,"Selected config: $bestMimeType, ${bestResolution.width}x${bestResolution.height}, ${bestFrameRate}fps")
        } else {
            // 无支持配置，使用默认安全值
            Log2.error(tag,"No supported configuration found. Using defaults.")
            // Used when nothing qualifies, for example a 640x480 request, in which case the result
            // is 1280x720 even though it is larger than the request.
            encoderConfig!!.mimeType = MediaFormat.MIMETYPE_VIDEO_AVC
            encoderConfig!!.size = Size(1280, 720)
            encoderConfig!!.fps = 30
        }
    }

    override fun createFormat(config: EncoderConfig, useControlFrameRate: Boolean): MediaFormat {
        encoderConfig = config as VideoEncoderConfig
        // A controller made by an earlier configure is disposed, and its Surface is not handed
        // out again.
        frameController?.dispose()
        // Clearing the backing field makes the next read of inputSurface rebuild it from the new
        // controller.
        inputSurface = null
        // Both the controller choice and the colour format follow the constructor flag, not the
        // parameter. With the flag set and controlFrameRate off, the format still uses the surface
        // colour format, and the codec surface is handed out directly.
        frameController = if (this.useControlFrameRate) {
            if (config.controlFrameRate) {
                Log2.debug(tag, "use controlFrameRate mode")
                FrameRateController(orientationProvider)
            } else {
                null
            }
        } else {
            null
        }
        val format = super.createFormat(config, useControlFrameRate)
        if (this.useControlFrameRate) {
            format.setInteger(
                MediaFormat.KEY_COLOR_FORMAT,
                MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface
            )
        } else {
            format.setInteger(
                MediaFormat.KEY_COLOR_FORMAT,
                MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible
            )
        }
        return format
    }

    override fun applyFormatSize(config: EncoderConfig, format: MediaFormat) {
        // Width and height are written as orientationProvider.adjust returns them, not straight
        // from the config.
        val size = orientationProvider.adjust((config as VideoEncoderConfig).size)
        format.setInteger(MediaFormat.KEY_WIDTH, size.width)
        format.setInteger(MediaFormat.KEY_HEIGHT, size.height)
    }

    /**
     * Returns silently when there is no codec. The require throws IllegalArgumentException if no
     * config has been set. MediaCodec only permits createInputSurface after configure and before
     * start.
     */
    override fun configureInputSurface() {
        val codec = codec ?: return

        require(encoderConfig != null) {
            "video has not been configured!"
        }
        encoderConfig?.let {
            if (frameController != null) {
                // With a controller the codec surface becomes its render target, and producers
                // draw into the controller's own SurfaceTexture.
                frameController?.setSurface(codec.createInputSurface())
            } else {
                inputSurface = codec.createInputSurface()
            }
        }
    }

    /**
     * An RTT above 1000 ms forces 15 fps; otherwise the config fps is restored if it differs.
     * Example: RTT 1200 sets 15, and a later RTT of 300 sets it back to 50 for a 50 fps config.
     * Without a controller nothing changes, but encoderConfig must still be set.
     */
    fun onStatsUpdate(stats: Stats) {
        // 根据网络拥塞情况调整帧率
        if (stats.msRTT > 1000) {
            frameController?.targetFps = 15
            Log2.warn(tag,"stats rtt: ${stats.msRTT} > 1000ms")
        } else if (frameController?.let { it.targetFps == encoderConfig!!.fps } != true) {
            frameController?.targetFps = encoderConfig!!.fps
        }
    }

    override fun getErrorListener(): SourceCallback {
        return onInternalErrorListener
    }

    override fun release() {
        // The controller's render thread and SurfaceTexture go with the codec.
        frameController?.dispose()
        super.release()
    }

    override fun stopStream() {
        Log2.verbose(tag,"enter stopStream")
        // Blocks until the render thread has stopped and torn down EGL before the base class stops
        // the codec.
        frameController?.stopRendering()
        super.stopStream()
        Log2.verbose(tag,"leave stopStream")
    }

    override fun startStream() {
        Log2.verbose(tag,"enter startStream")
        // Rendering is enabled before the base class starts the codec.
        frameController?.startRendering()
        super.startStream()
        Log2.verbose(tag,"leave startStream")
    }


    // 经 SurfaceTexture 中转编码器输入，超过目标帧率时丢帧
    class FrameRateController(private val orientationProvider: OrientationProvider
    ) : SurfaceTexture.OnFrameAvailableListener {
        /**
         * One thread owns the EGL context: set-up, rendering and teardown all run here. setSurface
         * and stopRendering wait on it with get(), so they must not be called from this thread, or
         * they would wait on themselves.
         */
        private val executor = Executors.newSingleThreadExecutor()

        /**
         * Values are clamped to 1..60, so 100 becomes 60. Clearing startTimeNs makes the next
         * frame callback restart the report clocks.
         */
        var targetFps = 50 // 默认 50 FPS
            set(fps) {
                synchronized(this@FrameRateController) {
                    // 限制合理范围
                    field = fps.coerceIn(1, 60)

                    // 重置时间戳
                    startTimeNs = 0

                    Log2.info(TAG,"Target FPS set to: $field")
                }
            }

        // 帧率控制变量
        private var accumulatedFrameTime = 0L
        /**
         * Set at construction, so the first measured callback interval runs from construction
         * time.
         */
        private var lastCallbackNs: Long = System.nanoTime()
        private var frameCounter: Long = 0
        private var startTimeNs: Long = 0
        private var lastReportNs: Long = 0
        private var lastFpsReportNs: Long = 0 // FPS统计周期

        // 性能统计
        private var outputFrameCount: Long = 0
        /**
         * droppedFrames and outputFrameCount are never reset, so the logged drop rate covers the
         * controller's whole life; framesSinceReport resets each report.
         */
        private var droppedFrames: Long = 0
        private var framesSinceReport: Int = 0

        // GL 相关
        private var eglSurface: EglSurface? = null
        private var renderer: GlRenderer? = null
        /**
         * -1 until initEglSurface creates the GL texture.
         */
        private var textureId: Int = -1
        private var running = false

        private var surfaceTexture: SurfaceTexture? = null
        private var surface: Surface? = null


        /**
         * Runs on the executor. It tears down any previous EGL surface, then builds one for the
         * new surface; a null surface leaves it torn down.
         */
        private fun initSurfaceAsync(surface: Surface?) {
            if (eglSurface != null) {
                releaseEglSurface()
            }
            synchronized(this) {
                if (surface != null) initEglSurface(surface)
            }
        }

        /**
         * The first call creates the SurfaceTexture on the texture. Later calls reattach the same
         * one to the new context's texture, so any Surface already made over it stays the same
         * object.
         */
        @SuppressLint("Recycle")
        private fun attachTexture(surfaceTexture: SurfaceTexture?): SurfaceTexture {
            return if (surfaceTexture == null) {
                SurfaceTexture(textureId)
            } else {
                surfaceTexture.attachToGLContext(textureId)
                surfaceTexture
            }
        }

        /**
         * Uses the six-slot ring of callback times, skipping unfilled zero slots, and returns
         * (n-1)*1000 divided by the span in ms. Example: six stamps 20 ms apart give a 100 ms
         * span, and 5*1000/100 = 50 fps.
         */
        private fun computeFps(): Float {
            val possibleValues = frameTimestamps
                .filter{ it > 0}

            // 没有有效数据或数据不足
            if (possibleValues.size < 2) return 0f

            val firstTimestamp = possibleValues.minOrNull() ?: return 0f
            val lastTimestamp = possibleValues.maxOrNull() ?: return 0f

            // 防止除零错误
            if (firstTimestamp == lastTimestamp) return 0f

            // 计算时间跨度(毫秒)
            val avgIntervalMs = (lastTimestamp - firstTimestamp) / 1_000_000f

            // 计算每秒帧率
            return ((possibleValues.size - 1) * 1000) / avgIntervalMs
        }

        /**
         * Detaching the texture and releasing the renderer need the context current, so they run
         * inside useIt before the surface is destroyed. The SurfaceTexture itself is kept.
         */
        private fun releaseEglSurface() {
            eglSurface.useIt {
                surfaceTexture?.detachFromGLContext()
                renderer?.release(true)
            }
            eglSurface?.destroy()
            eglSurface = null
            renderer = null
        }


        /**
         * Makes the surface current, runs the block and unmakes it; for null it runs nothing and
         * returns null.
         */
        private fun EglSurface?.useIt(block: (EglSurface) -> Unit): EglSurface? {
            return let {
                if (it != null) {
                    it.makeCurrent()
                    block(it)
                    it.unmakeCurrent()
                    it
                }else{
                    return@let null
                }
            }
        }

        /**
         * stopRendering blocks on the executor first. The SurfaceTexture is then released and the
         * executor shut down, under the same lock that onFrameAvailable checks.
         */
        fun dispose() {
            Log2.verbose(tag,"enter dispose")
            stopRendering()
            surfaceTexture?.release()
            surfaceTexture = null
            synchronized(this) { executor.shutdown() }
            Log2.verbose(tag,"leave dispose")
        }

        /**
         * The drop decision is made under the lock, and drawing is queued to the render thread.
         */
        override fun onFrameAvailable(surfaceTexture: SurfaceTexture) {
            synchronized(this) {
                // A controller disposed while its start was under way takes no more frames.
                if (!running || executor.isShutdown) return

                val callbackNs = System.nanoTime()
                frameCounter++

                // 记录时间戳环形缓冲区
                frameTimestamps[frameTimeIndex] = callbackNs
                // The index wraps at the array size, so the oldest stamp is overwritten.
                frameTimeIndex = (frameTimeIndex + 1) % frameTimestamps.size

                // 初始化时间戳
                if (startTimeNs == 0L) {
                    startTimeNs = callbackNs
                    lastReportNs = callbackNs
                    lastFpsReportNs = callbackNs
                }

                // 每秒计算FPS
                val nowNs = callbackNs
                // Logs input rate, output rate and drops once at least a second has passed since
                // the last report.
                if (nowNs - lastFpsReportNs >= 1_000_000_000L) {
                    val elapsedSec = (nowNs - lastFpsReportNs) / 1_000_000_000.0
                    val inputFps = frameCounter / elapsedSec
                    val outputFps = framesSinceReport / elapsedSec
                    // With no frames output or dropped yet this is 0/0, which is NaN in Double and
                    // is logged as such.
                    val dropRate = droppedFrames * 100.0 / (outputFrameCount + droppedFrames)

                    Log2.verbose(
                        TAG,
                        "IN: ${"%.1f".format(inputFps)}fps | " +
                                "OUT: ${"%.1f".format(outputFps)}fps/$targetFps | " +
                                "Dropped: $droppedFrames (${"%.1f".format(dropRate)}%)"
                    )

                    // 重置计数器
                    lastFpsReportNs = nowNs
                    framesSinceReport = 0
                    frameCounter = 0
                }

                // 帧率控制算法
                val currentFps = computeFps()
                var shouldDrop = false

                // Frames are dropped only while the measured input rate exceeds the target.
                // Milliseconds between callbacks accumulate, and a frame is dropped until one
                // target interval has built up. Example: target 30 gives 33 ms; at 16 ms callbacks
                // the totals are 16 (drop), 32 (drop), then 48 (keep), and rendering leaves 15.
                if (currentFps > targetFps) {
                    val elapsedMs = (callbackNs - lastCallbackNs) / 1_000_000 // 计算回调间隔（毫秒）
                    accumulatedFrameTime += elapsedMs // 累积时间

                    // 目标帧间隔（毫秒）
                    val targetFrameInterval = 1000 / targetFps // 50fps → 20ms
                    shouldDrop = accumulatedFrameTime < targetFrameInterval
                }

                // 更新最后一次时间
                lastCallbackNs = callbackNs

                // Dropped frames are queued too, so the render thread still latches and releases
                // their buffers.
                executor.execute { renderFrame(surfaceTexture, shouldDrop)}
            }
        }

        /**
         * Blocks until the EGL surface, renderer and SurfaceTexture exist; createSurface returns a
         * Surface only after this.
         */
        fun setSurface(surface: Surface?) {
            executor.submit {
                initSurfaceAsync(surface)
            }.get()
            this.surface = surface
        }

        /**
         * Callbacks are ignored while running is false. This first latches any pending buffer,
         * with the EGL surface made current on the calling thread, and then lets frames through.
         */
        fun startRendering() {
            eglSurface.useIt {
                surfaceTexture?.updateTexImage()
            }
            running = true
        }

        fun stopRendering() {
            Log2.verbose(tag,"enter stopStream")
            executor.submit {
                stopRenderingLocked()
            }.get()
            Log2.verbose(tag,"leave stopStream")
        }

        /**
         * Clearing running and tearing down EGL under the lock means no new render is queued in
         * between. Renders already queued return early once eglSurface is null.
         */
        private fun stopRenderingLocked() {
            synchronized(this) {
                running = false
                releaseEglSurface()
            }
        }

        /**
         * Null until setSurface has created the SurfaceTexture.
         */
        fun createSurface(): Surface? {
            return surfaceTexture?.let {
                Surface(it)
            }
        }


        // 私有属性
        private val frameTimestamps = LongArray(6)
        private var frameTimeIndex = 0

        companion object {
            private const val TAG = "FrameController"
        }

        /**
         * Inside the current context it creates the renderer and texture, configures them for the
         * orientation and surface size, and attaches the SurfaceTexture. The larger side is passed
         * as width, so a 720x1280 surface gets a 1280x720 buffer.
         */
        private fun initEglSurface(surface: Surface) {
            eglSurface = (EglSurface(surface)).useIt{
                val width = it.width
                val height = it.height

                val renderer = GlRenderer(GlHelper())
                textureId = renderer.createTexture()

                renderer.configure(
                    orientationProvider.orientation,
                    Size(width, height)
                )
                this@FrameRateController.renderer = renderer



                val texture = this.attachTexture(surfaceTexture)
                texture.setDefaultBufferSize(max(height,width), min(height,width))
                texture.setOnFrameAvailableListener(this@FrameRateController)
                this.surfaceTexture = texture
            }
        }

        /**
         * Runs on the executor and returns once EGL has been torn down. A dropped frame is still
         * latched with updateTexImage and then released, so the producer's queue keeps moving.
         */
        private fun renderFrame(surfaceTexture: SurfaceTexture, shouldDrop: Boolean) {
            val surfaceOut = eglSurface?: return

            surfaceOut.makeCurrent()

            // 更新纹理
            surfaceTexture.updateTexImage()

            if (shouldDrop) {
                synchronized(this) {
                    droppedFrames++
                }
                surfaceTexture.releaseTexImage()
                return
            }

            // The SurfaceTexture's transform matrix is passed to the renderer, and the frame's own
            // timestamp becomes the presentation time the encoder sees.
            val matrix = FloatArray(16)
            surfaceTexture.getTransformMatrix(matrix)
            renderer?.draw(textureId, matrix)
            surfaceOut.setPresentationTime(surfaceTexture.timestamp)
            surfaceOut.swapBuffers()

            // Only rendered frames reach this point. Subtracting one target interval from
            // accumulatedFrameTime below keeps the leftover time, floored at 0, for the next
            // decision. The counters change under the lock that onFrameAvailable holds.
            synchronized(this) {
                outputFrameCount++
                framesSinceReport++
                lastReportNs = System.nanoTime()

                // 重置累积时间
                accumulatedFrameTime = max(
                    0,
                    accumulatedFrameTime - (1000 / targetFps)
                )
            }
        }
    }
}
