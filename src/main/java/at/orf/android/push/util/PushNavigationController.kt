/*
 * Routes a push notification to an in-app screen by matching substrings of its key; a null key
 * does nothing.
 */
package at.orf.android.push.util

import android.content.Context
import androidx.core.os.bundleOf
import androidx.navigation.NavController
import at.orf.android.R

class PushNavigationController(val context: Context?, val navController: NavController) {

    fun navigate(key: String?, url: String?) {
        if (key == null) return
        when {
            // This check runs first, so a key containing both "kompakt" and "breakingNews" opens
            // video news.
            key.contains("kompakt") -> {
                if (key.contains("suedtirol")) {
                    // The area argument is null when no context was given.
                    navController.navigate(R.id.video_news_dest, bundleOf("area" to context?.getString(R.string.area_suedtirol)))
                } else {
                    navController.navigate(R.id.video_news_dest)
                }
            }
            key.contains("breakingNews") -> {
                navController.navigate(R.id.stories_dest, bundleOf("url" to url))
            }
            else -> navController.navigate(R.id.last_push_message_desc)
        }
    }
}
