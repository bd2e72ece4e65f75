/*
 * Holds one string of NFC boot data for Flutter on the "nfc/boot" method channel. Native code
 * stores it with setBootData, and Dart reads it with getNfcBootData and clears it with
 * cleanNfcBootData.
 */
package app.obrorio

import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

class NfcBootChannel : MethodChannel.MethodCallHandler {
    private var bootData: String? = null
    private var channel: MethodChannel? = null

    fun register(binaryMessenger: BinaryMessenger) {
        channel = MethodChannel(binaryMessenger, "nfc/boot")
        channel?.setMethodCallHandler(this)
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "getNfcBootData" -> getBootData(call, result)
            "cleanNfcBootData" -> clearBootData(call, result)
            else -> result.notImplemented()
        }
    }

    fun setBootData(data: String?) {
        bootData = data;
    }
    private fun clearBootData(call: MethodCall, result: MethodChannel.Result) {
        bootData = null;
        result.success(true);
    }

    private fun getBootData(call: MethodCall, result: MethodChannel.Result) {
        // Returns null until data is set, and again after a clear.
        result.success(bootData);
    }
}
