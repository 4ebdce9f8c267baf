/*
 * Binds one push message to a row: title, content, formatted creation date, an optional image, and
 * an arrow shown only when the message has a URL. The click listener is set once in init and reads
 * the message field set by bind(), so a tap reports whichever message the holder currently shows.
 * Glide loads the image asynchronously into the row's image view.
 */
package at.orf.android.push.ui

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import at.orf.android.databinding.ItemPushMessageBinding
import at.orf.android.push.models.PushMessage

import com.bumptech.glide.Glide

class PushMessageHolder(val binding: ItemPushMessageBinding, private val clickCallback: (PushMessage) -> Unit) :
    RecyclerView.ViewHolder(binding.root) {

    /**
     * Read by the click listener. A tap before the first bind() throws because the lateinit field
     * is not yet set.
     */
    private lateinit var pushMessage: PushMessage

    init {
        binding.root.setOnClickListener { clickCallback(pushMessage) }
    }

    fun bind(pushMessage: PushMessage) {
        this.pushMessage = pushMessage

        setTitle()
        setMessage()
        setDate()
        setImage()
        toggleArrow()
    }

    private fun setTitle() {
        binding.title.text = pushMessage.title
    }


    private fun setMessage() {
        binding.message.text = pushMessage.content
    }

    private fun setDate() {
        // A null creationDate gives null text, which clears the view. The pattern gives a
        // zero-padded day and month with a four-digit year.
        binding.date.text = pushMessage.creationDate?.toString("dd.MM.yyyy")
    }

    private fun toggleArrow() {
        // Null and empty URLs both hide the arrow.
        if (pushMessage.url.isNullOrEmpty()) {
            binding.arrow.visibility = View.GONE

        } else {
            binding.arrow.visibility = View.VISIBLE
        }
    }

    private fun setImage() {
        // Null and empty image URLs both hide the view. Otherwise the new Glide load replaces any
        // earlier request on the same view.
        if (pushMessage.imageUrl.isNullOrEmpty()) {
            binding.image.visibility = View.GONE

        } else {
            binding.image.visibility = View.VISIBLE

            Glide
                .with(itemView.context)
                .load(pushMessage.imageUrl)
                .into(binding.image)
        }
    }

    companion object {
        fun create(parent: ViewGroup, clickCallback: (PushMessage) -> Unit): PushMessageHolder {
            val binding = ItemPushMessageBinding.inflate(
                LayoutInflater.from(parent.context),
                parent,
                false
            )

            return PushMessageHolder(binding, clickCallback)
        }
    }

}
