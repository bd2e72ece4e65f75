/*
 * Builds a digital TV ServiceInfo with short 18072 and its name and provider from string
 * resources.
 */
package app.talrobex

import android.content.Context
import app.service.ServiceInfo

fun Context.createDefaultService(): ServiceInfo {
    return ServiceInfo(
        ServiceInfo.ServiceType.DIGITAL_TV,
        18072.toShort(),
        getString(R.string.ts_service_default_name),
        getString(R.string.ts_service_default_provider_name)
    )
}
