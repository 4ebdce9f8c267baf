/*
 * Gives the WebView a WebChromeClient that grants protected-media ID requests and passes every
 * other permission request to the default handling.
 */
package at.orf.android.video

import android.webkit.PermissionRequest
import android.webkit.WebChromeClient
import android.webkit.WebView

fun WebView.grantDrmPermission() {
    webChromeClient = object : WebChromeClient() {
        override fun onPermissionRequest(request: PermissionRequest) {
            val requestedResources = request.resources
            for (resource in requestedResources) {
                if (PermissionRequest.RESOURCE_PROTECTED_MEDIA_ID == resource) {
                    // Grants only this resource, even when the request also asked for others.
                    request.grant(arrayOf(PermissionRequest.RESOURCE_PROTECTED_MEDIA_ID))
                    return
                }
            }
            super.onPermissionRequest(request)
        }
    }
}
