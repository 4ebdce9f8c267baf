package at.orf.orfads

import android.util.Log
import android.webkit.ValueCallback
import android.webkit.WebView

// Receives the ad height from the loaded page, then reads the ad title and reports the result.
internal class PageFinishedValueCallback<T>(
    private val adManager: AdManager,
    private val onAddCallCallback: AdManager.OnAddCallCallback,
    private val sid: Int,
    private val callerId: String?,
    private val timeStamp: Long,
    private val view: WebView,
    private var height: Int?,
    private var title: String?
) : ValueCallback<String?> {

    /**
     * heightResult is parsed only when height was non-null at construction; a null height fails straight
     * away.
     */
    override fun onReceiveValue(heightResult: String?) {
        if (height != null) {
            height = adManager.parseIntJavascriptVariable(heightResult)
            Log.d("AdManager", "$height adheight")
        }
        if (height != null) {
            // The title is read only for a positive height, and success is reported from the
            // second JavaScript evaluation, so the result arrives asynchronously.
            if (height!! > 0) {
                view.evaluateJavascript("adTitle", object : ValueCallback<String?> {
                    override fun onReceiveValue(value: String?) {
                        title = adManager.parseStringJavascriptVariable(value)
                        onAddCallCallback.onAddCallSuccessful(AdResponse(sid, callerId, timeStamp, title, height!!, view))
                    }
                })
            } else {
                onAddCallCallback.onAddCallFailed(AdException(Exception("Ad height is 0")))
            }
        } else {
            onAddCallCallback.onAddCallFailed(AdException(Exception("Ad height is null")))
        }
    }
}
