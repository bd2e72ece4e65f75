/*
 * Holds an Android context and a messenger; setUpApi registers the given CastServiceApi on the
 * messenger passed to it, through CastServiceApiSetup.
 */
package app.obrorio;

import android.content.Context;

import io.flutter.plugin.common.BinaryMessenger;

public class CastApiBinder {
    private final Context context;
    private final BinaryMessenger messenger;

    CastApiBinder(Context context, BinaryMessenger messenger) {
        this.context = context;
        this.messenger = messenger;
    }

    void setUpApi(CastMessages.CastServiceApi api, BinaryMessenger messenger) {
        CastServiceApiSetup.setUp(messenger, api);
    }

}
