/*
 * Parses packets of a 12-byte big-endian header (id, command, payload size) plus payload, and for
 * touch commands rewrites the payload's x and y from source-frame pixels to screen pixels in
 * place. processData validates and copies the payload, handleTouchEvent reads the touch fields,
 * and convertCoordinate scales them using the display size from screenSize. All state lives in the
 * companion object, so orientation is shared by every caller.
 */
package app.talrobex

import android.graphics.Point
import android.util.Log
import app.util.tagOf
import app.display.DisplayInfo

class TouchProtocol {

    companion object {

        /**
         * Command codes compared against the header's cmd field: touch is 0x0301, button 0x0302.
         */
        private val CMD_BASE = 0x0300
        private val CMD_TOUCH = CMD_BASE + 1
        private val CMD_BUTTON = CMD_BASE + 2

        /**
         * Read on each conversion; 2 means horizontal, any other value portrait.
         */
        var orientation = 1

        val cmdTouch: Int
            get() = CMD_TOUCH

        val cmdButton: Int
            get() = CMD_BUTTON

        class ScreenSize {
            var width: Int = 0
            var height: Int = 0
        }

        class Coordinate {
            var x: Int = 0
            var y: Int = 0
        }

        private val isHorizontal: Boolean
            get() = orientation == 2

        /**
         * Queried from DisplayInfo on each read; !! throws on null. Horizontal swaps axes, so a
         * 1080x1920 display gives width 1920, height 1080.
         */
        private val screenSize: ScreenSize
            get() {
                val screen = ScreenSize()
                val point = Point()
                val dispInfo = DisplayInfo
                point.x = dispInfo.displaySize()!!.x
                point.y = dispInfo.displaySize()!!.y
                Log.d(tagOf(this), "point:[" + point.x + "," + point.y + "]")
                if (isHorizontal) {
                    screen.width = point.y
                    screen.height = point.x
                } else {
                    screen.width = point.x
                    screen.height = point.y
                }
                return screen
            }

        /**
         * Finds the region of the srcWidth x srcHeight frame holding the picture, clamps the point
         * into it, then scales by integer division to screen size; zero sizes make that division
         * throw.
         */
        private fun convertCoordinate(x: Int, y: Int, srcWidth: Int, srcHeight: Int): Coordinate {
            var px = x
            var py = y
            var newX = 0
            var newY = 0
            val coordinate = Coordinate()
            val isHor = isHorizontal
            val screenSize = screenSize

            Log.d(
                tagOf(this), "convertCoordinate[$px" + "," +
                        py + "," + srcWidth + "," +
                        srcHeight + "], isHorizontal:" +
                        isHor + ", screenSize:[" + screenSize.width +
                        "," + screenSize.height + "]"
            )
            // Example: screen 1920x1080, source 1280x720. The ratio test fails (0.5625 vs 1.78),
            // so startX = (1280 - 405)/2 = 437, endX = 843, startY = 0, endY = 719.
            if (isHor) {
                var startX = 0
                var endX: Int
                var startY: Int
                var endY: Int
                //判断比例  按照比例除
                if (screenSize.height.toDouble() / screenSize.width > srcWidth.toDouble() / srcHeight) {
                    //上下有黑边
                    endX = srcWidth - 1
                    //取消上下黑边
                    startY = (srcHeight - srcWidth * screenSize.width / screenSize.height) / 2
                    // Screen 1000x2000 with source 1280x720 passes the test: startY = (720 -
                    // 640)/2 = 40, endY = 680.
                    endY = srcHeight - startY
                } else {
                    //左右有黑边
                    startX = (srcWidth - srcHeight * screenSize.height / screenSize.width) / 2
                    endX = srcWidth - startX
                    endY = srcHeight - 1
                    startY = 0
                }
                //黑边矩形大小

                var picX = endX - startX + 1
                var picY = endY - startY + 1

                Log.d(tagOf(this), "picX[" + startX + ", " + endX + "], picY[" + startY + "," + endY + "]")
                Log.d(
                    tagOf(this), "picScreen[" + picX + ", " + picY + "], picPos[" + (px - startX) +
                            "," + (py - startY) + "]"
                )

                //移除黑边坐标
                if (px < startX) {
                    // Touches on the bars snap to the picture's nearest edge.
                    px = startX
                } else if (px > endX) {
                    px = endX
                }

                if (py < startY) {
                    py = startY
                } else if (py > endY) {
                    py = endY
                }
                //坐标变换
                newX = (px - startX) * screenSize.height / picX
                // With picX 407 and picY 720, point (640, 360) becomes (203*1080/407,
                // 360*1920/720) = (538, 960).
                newY = (py - startY) * screenSize.width / picY
            } else {
                //竖屏状态下 先扩大再移动
                val endY = srcHeight - 1
                // Portrait keeps the full source height and trims equal side margins: screen
                // 1080x1920, source 720x1280 gives startX 0, endX 720, picX 721, picY 1280.
                val startX = (srcWidth - screenSize.width * srcHeight / screenSize.height) / 2
                val endX = srcWidth - startX
                val startY = 0
                val picX = endX - startX + 1
                val picY = endY - startY + 1

                if (px < startX) {
                    px = startX
                } else if (px > endX) {
                    px = endX
                }

                if (py < startY) {
                    py = startY
                } else if (py > endY) {
                    py = endY
                }
                Log.d(tagOf(this), "picX[" + startX + ", " + endX + "], picY[" + startY + "," + endY + "]")
                Log.d(tagOf(this), "picScreen[" + picX + ", " + picY + "], picPos[" + (px - startX) + "," + (py - startY) + "]")
                // So (360, 640) becomes (360*1080/721, 640*1920/1280) = (539, 960).
                newX = (px - startX) * screenSize.width / picX
                newY = (py - startY) * screenSize.height / picY
            }
            coordinate.x = newX
            coordinate.y = newY
            Log.d(tagOf(this), "get newCoordinate [" + coordinate.x + ", " + coordinate.y + "]")
            return coordinate
        }


        /**
         * Payload, big-endian: action byte at 0, ints pointerId, x, y at 1, 5, 9, shorts width,
         * reserved, height, buttonState at 13, 15, 17, 19. Under 21 bytes returns -1.
         */
        private fun handleTouchEvent(data: ByteArray, length: Int): Int {
            if (length < 21 || data.size < 21) {
                Log.e(tagOf(this), "touch data too short: $length")
                return -1
            }
            val action = data[0]
            val pointerId = EndianCodec.readInt(data, 1, false)
            val x = EndianCodec.readInt(data, 5, false)
            val y = EndianCodec.readInt(data, 9, false)
            val width = EndianCodec.readShort(data, 13, false)
            val reserved = EndianCodec.readShort(data, 15, false)
            val height = EndianCodec.readShort(data, 17, false)
            val buttonState = EndianCodec.readShort(data, 19, false)

            // The shorts at 13 and 15 serve as the source frame's width and height.
            val cordinate = convertCoordinate(x, y, width.toInt(), reserved.toInt())
            Log.d(
                tagOf(this), "getTouchEvent action:" + action +
                        ", pointerId:" + pointerId + ", x:" + x +
                        ", y:" + y + ", width:" + width +
                        ", height:" + height + ", buttonState:" + buttonState
            )

            // On success the converted x and y overwrite offsets 5 and 9 of data.
            return if (cordinate == null) {
                -1
            } else {
                //写回转换后的坐标
                EndianCodec.writeInt(data, 5, cordinate!!.x, false)
                EndianCodec.writeInt(data, 9, cordinate!!.y, false)
                0
            }

        }


        /**
         * Returns 0 for a well-formed packet, even with an empty payload or a non-touch command,
         * and -1 on short input or failed touch handling; null data throws once length reaches 12.
         */
        fun processData(data: ByteArray?, length: Int): Int {
            Log.d(tagOf(this), "recv data : $data , length :$length")
            if (length < 12) {
                Log.e(tagOf(this), "length < 12")
                return -1
            }
            //12字节包头: id、cmd、size
            val id = EndianCodec.readInt(data!!, 0, false)
            // Header 00 00 00 05 | 00 00 03 01 | 00 00 00 15 reads as id 5, cmd 0x0301 (touch),
            // size 21.
            val cmd = EndianCodec.readInt(data, 4, false)
            val sizeData = EndianCodec.readInt(data, 8, false)
            Log.d(tagOf(this), "id = $id, cmd = $cmd, size = $sizeData")

            if (sizeData > 0) {
                if (sizeData > length - 12 || sizeData > data.size - 12) {
                    Log.e(tagOf(this), "size exceeds data length")
                    return -1
                }
                var binData = ByteArray(sizeData)
                try {
                    System.arraycopy(data, 12, binData, 0, sizeData)
                } catch (e: Exception) {
                    Log.e(tagOf(this), "data copy error:" + e.message)
                    return -1
                }

                // Touch edits happen on the copy, which is then copied back at offset 12, so the
                // caller's array carries the new coordinates.
                if (cmd == cmdTouch) {
                    if (handleTouchEvent(binData, sizeData) == 0) {
                        binData.copyInto(data, 12)
                    } else {
                        return -1
                    }
                } else if (cmd == cmdButton) {

                }
                return 0
            } else {
                return 0
            }
        }
    }
}
