// Stand-in for the Didomi consent SDK (io.didomi.sdk), which no registry here serves. Only what
// the app passes is kept.
package io.didomi.sdk

/**
 * The nine positional parameters BaseApplication passes, in that order. The stand-in reads only
 * languageCode (carried into the web view script); the rest are kept as given.
 */
class DidomiInitializeParameters(
    val apiKey: String,
    val localConfigurationPath: String? = null,
    val remoteConfigurationUrl: String? = null,
    val providerId: String? = null,
    val disableDidomiRemoteConfig: Boolean = false,
    val languageCode: String? = null,
    val noticeId: String? = null,
    val tvNoticeId: String? = null,
    val androidTvEnabled: Boolean = false,
)
