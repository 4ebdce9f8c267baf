/*
 * Builds screen-tracking path strings. Categories and Actions supply fixed segments, some with a
 * day or key inserted. Builder joins an optional category and an optional action, adding a slash
 * after each one.
 */
package at.orf.android.oe3.oewa

class OewaPath(val path: String) {

	object Categories {
		fun appDidBecomeActive() = "appDidBecomeActive"
		fun player() = "player"
		fun studio() = "studio"
		fun liveCam() = "live-cam"
		fun onDemand() = "ondemand"
		fun news() = "news"
		fun newsDetail() = "news-detail"
		fun more() = "more"
		fun messageToOE3() = "message-to-OE3"
		fun favorites() = "favorites"
		fun pushService() = "push-service"

		fun pushServiceDetails() = "push-service-details"

		fun pushMessages() = "push-messages"
		fun traffic() = "traffic"
		fun songDetails() = "song-details"

		fun podcasts() = "podcasts"
		fun podcastEpisodes() = "podcast-episodes"
		fun alarm() = "alarm"
		fun sleepTimer() = "sleep-timer"
		fun playerBar() = "player-bar"
		fun about() = "about"
		fun forceUpdate() = "force-update"
		fun search() = "search"
		fun moderatorInfo() = "moderator-info"
		fun promo() = "promo"
		fun today() = "today"
		fun todayVideo() = "today-video"
		fun settings() = "settings"
	}

	object Actions {

		/**
		 * The day is inserted unchecked, so sevenDays(6) gives "sevendays/day/6".
		 */
		fun sevenDays(day: Int) = "sevendays/day/$day"
		fun sevenDaysFeatured() = "sevendays/featured"
		fun sevenDaysSelectBroadcast(broadcastProgramKey: String) = "sevendays/broadcast/$broadcastProgramKey"
		/**
		 * This uses the same "sevendays/broadcast/" form as sevenDaysSelectBroadcast, so equal
		 * keys give equal paths.
		 */
		fun sevenDaysSelectFeatured(highlightProgramKey: String) = "sevendays/broadcast/$highlightProgramKey"

		fun timelineSelectItem(broadcastItem: String) = "timeline/broadcastItem/$broadcastItem"

		fun live() = "live"
		fun toggleView() = "toggle-view"
		fun togglePushService() = "toggle-push-service"
		fun playPause() = "button-play-pause"
	}

	/**
	 * Each setter returns the builder itself, so calls can be chained before build().
	 */
	data class Builder(var category: String? = null, var action: String? = null) {
		fun category(category: String?) = apply { this.category = category }
		fun action(action: String?) = apply { this.action = action }
		/**
		 * Null or empty parts are skipped. Category "news" with action "live" gives "news/live/",
		 * action alone gives "live/", and neither gives "".
		 */
		fun build(): String {
			var path = ""
			if (!category.isNullOrEmpty()) {
				path += "$category/"
			}
			if (!action.isNullOrEmpty()) {
				path += "$action/"
			}
			return path
		}
	}
}
