/*
 * Turns two parallel lists into rows of a notification list: one of message items and one of
 * playback states, both indexed by row position. getView reuses each row's views through a holder
 * kept in the row's tag, then fills them according to the item's type string from "1" to "5",
 * loading the avatar with Glide. Type "1" rows bind a PlayMediaView to the matching MediaPlayBean
 * and send seek and progress events to the media callback. Type "5" rows whose status is "1" send
 * yes/no clicks to the adapter callback. Calling notifyDataSetChanged recomputes which row is
 * marked as the first history item before the list redraws, so callers should use it after
 * changing the list.
 */
package com.ty.safepolice.adapter.main

import android.content.Context
import android.support.v7.widget.AppCompatTextView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.LinearLayout
import android.widget.SeekBar
import com.bumptech.glide.Glide
import com.ty.safepolice.R
import com.ty.safepolice.bean.MediaPlayBean
import com.ty.safepolice.bean.NotifyMessageJsonBean
import com.ty.safepolice.util.GuardRecordPopCallBack
import com.ty.safepolice.view.PlayMediaView
import com.ty.safepolice.view.RoundImageView
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Locale
import java.util.TimeZone

/**
 * getCount follows list alone, but getView reads mediaList[position] for every row of every type.
 * mediaList must therefore hold at least as many entries as list, in the same order.
 */
class NotifyMessageAdapter(
    val context: Context,
    val list: ArrayList<NotifyMessageJsonBean.NotifyItemBean>,
    val mediaList: ArrayList<MediaPlayBean>
) : BaseAdapter() {

    /**
     * 第一个历史项的位置
     */
    var firstHistoryPosition = 0

    /**
     * Receives seek and play-progress events from type "1" rows; while null, those events are
     * dropped.
     */
    var callback: GuardRecordPopCallBack? = null

    /**
     * Receives yes/no clicks from type "5" rows whose newsStatus is "1"; while null, the clicks do
     * nothing.
     */
    var adpterCallBack: NotifyAdapterCallBack? = null

    /**
     * Same effect as assigning the public property directly.
     */
    fun setMediaCallBack(callback: GuardRecordPopCallBack) {
        this.callback = callback
    }

    fun setAdapterCallBack(adpterCallBack: NotifyAdapterCallBack) {
        this.adpterCallBack = adpterCallBack
    }

    /**
     * Every field a branch may change must be set again on each bind, because a recycled row keeps
     * whatever the previous item left on it.
     */
    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        lateinit var currentView: View
        val holder: ViewHolder
        // attachToRoot is false because the ListView adds the returned row itself; the parent is
        // still passed so the layout params are resolved.
        if (convertView == null) {
            currentView =
                    LayoutInflater.from(context).inflate(R.layout.notify_message_item, parent, false)
            holder = ViewHolder(currentView)
            currentView.tag = holder
        } else {
            currentView = convertView
            // The cast holds because every row this adapter hands out was tagged with a ViewHolder
            // when it was inflated.
            holder = currentView.tag as ViewHolder
        }
        // Only one row shows the history label and hides its divider. getHistoryPosition returns 0
        // when no item is read, so row 0 carries the label then. For example, with
        // firstHistoryPosition = 3, row 3 shows the label and every other row shows the divider.
        if (position == firstHistoryPosition) {
            holder.historyFlag.visibility = View.VISIBLE
            holder.div.visibility = View.GONE
        } else {
            holder.historyFlag.visibility = View.GONE
            holder.div.visibility = View.VISIBLE
        }
        // The same position indexes both lists, so their entries must stay aligned when either
        // list is edited.
        val item = list[position]
        val playBean = mediaList[position]
        // A type outside "1" to "5" matches no branch, and only the title below is updated for it.
        when (item.type) {
            "1" -> {
                // The listening area appears only when the item has a recording URL; null and
                // empty both hide it.
                if (item.recordingUrl.isNullOrEmpty()) {
                    holder.listenLayout.visibility = View.GONE
                } else {
                    holder.listenLayout.visibility = View.VISIBLE
                }
                holder.helpFlag.visibility = View.VISIBLE
                holder.closeFlag.visibility = View.INVISIBLE
                holder.yesBtn.visibility = View.GONE
                holder.noBtn.visibility = View.GONE
                holder.label2.visibility = View.VISIBLE
                holder.label2.text =
                        context.resources.getString(R.string.nmi_address, item.address)
                holder.label3.text =
                        context.resources.getString(R.string.nmi_time, item.newsDate)
                // Type "1" shows its date in label3, so the separate time field is blanked.
                holder.time.text = ""
                // The total time is formatted as elapsed milliseconds in UTC so that the device's
                // zone offset does not shift it. For example, 95000 gives "01:35". The pattern has
                // no hour field, so 3,700,000 gives "01:40".
                holder.playViewTime.text = "求助录音  " + SimpleDateFormat("mm:ss", Locale.SIMPLIFIED_CHINESE).apply { timeZone = TimeZone.getTimeZone("UTC") }.format(playBean.totalTime)
                // An empty headUrl shows the default avatar, after cancelling a load still pending
                // for the row's earlier item. Otherwise that same image is passed to the loader
                // alongside the URL.
                if (item.headUrl.isEmpty()) {
                    Glide.clear(holder.headImg)
                    holder.headImg.setImageResource(R.mipmap.wdxx_touxiang)
                } else {
                    Glide.with(context)
                            .load("http://images.example/${item.headUrl}?imageView2/0/q/60|imageslim")
                            .centerCrop()
                            .placeholder(R.mipmap.wdxx_touxiang)
                            .crossFade()
                            .into(holder.headImg)
                }
                //播放控制
                holder.playView.setPlaying(playBean.playStatus)
                // The player view is restored from the bean on each bind because the bean, not the
                // recycled view, holds the playback state.
                holder.playView.setStartTime(playBean.playTime)
                holder.playView.setTotalTime(playBean.totalTime)
                holder.playView.setsecondaryProgress(playBean.bufferPro)
                // startPlay is called only when the bean records that playback has started.
                if (playBean.started) {
                    holder.playView.startPlay()
                }
                // A new listener replaces the previous one on every bind, so events report the
                // position this row now shows.
                holder.playView.setOnPlayMediaViewCallBack(object : PlayMediaView.OnPlayMediaViewCallBack {
                    override fun onStartTrackingTouch() {

                    }

                    override fun onStopTrackingTouch(seekBar: SeekBar?) {
                        if (seekBar != null) {
                            // Sends the raw progress together with the bar's max so the receiver
                            // can work out the fraction, e.g. 30 of 120 is a quarter.
                            callback?.onSeekProgress(seekBar.progress, position, seekBar.max)
                        }
                    }

                    override fun onProgressChanged(seekBar: SeekBar?, progress: Int) {

                    }

                    override fun onPlayProgress(status: Int) {
                        // Forwards the player's status code unchanged, tagged with this row's
                        // position.
                        callback?.onPlayProgress(position, status)
                    }
                })
            }
            "2" -> {
                // Type "2" shows the helper's name and phone in the two labels and the date in the
                // time field.
                holder.listenLayout.visibility = View.GONE
                holder.helpFlag.visibility = View.GONE
                holder.yesBtn.visibility = View.GONE
                holder.closeFlag.visibility = View.INVISIBLE
                holder.noBtn.visibility = View.GONE
                holder.label2.visibility = View.VISIBLE
                holder.label2.text =
                        context.resources.getString(R.string.nmi_help_name, item.helpName)
                holder.label3.text =
                        context.resources.getString(R.string.nmi_help_phone, item.helpMobile)
                holder.time.text = item.newsDate
                if (item.headUrl.isEmpty()) {
                    Glide.clear(holder.headImg)
                    holder.headImg.setImageResource(R.mipmap.wdxx_touxiang)
                } else {
                    Glide.with(context)
                            .load("http://images.example/${item.headUrl}?imageView2/0/q/60|imageslim")
                            .centerCrop()
                            .placeholder(R.mipmap.wdxx_touxiang)
                            .crossFade()
                            .into(holder.headImg)
                }
            }
            "3" -> {
                // Type "3" hides label2 and puts only the address in label3.
                holder.listenLayout.visibility = View.GONE
                holder.helpFlag.visibility = View.GONE
                holder.yesBtn.visibility = View.GONE
                holder.closeFlag.visibility = View.INVISIBLE
                holder.noBtn.visibility = View.GONE
                holder.label2.visibility = View.GONE
                holder.label3.text =
                        context.resources.getString(R.string.nmi_address, item.address)
                holder.time.text = item.newsDate
                if (item.headUrl.isEmpty()) {
                    Glide.clear(holder.headImg)
                    holder.headImg.setImageResource(R.mipmap.wdxx_touxiang)
                } else {
                    Glide.with(context)
                            .load("http://images.example/${item.headUrl}?imageView2/0/q/60|imageslim")
                            .centerCrop()
                            .placeholder(R.mipmap.wdxx_touxiang)
                            .crossFade()
                            .into(holder.headImg)
                }
            }
            "4" -> {
                // closeFlag is not reset here. Its visibility is set only by the newsStatus branch
                // below, where "2" shows the expired label.
                holder.listenLayout.visibility = View.GONE
                holder.helpFlag.visibility = View.GONE
                holder.yesBtn.visibility = View.GONE
                holder.noBtn.visibility = View.GONE
                holder.label2.visibility = View.GONE
                holder.label3.text = item.content
                holder.time.text = item.newsDate
                if (item.headUrl.isEmpty()) {
                    Glide.clear(holder.headImg)
                    holder.headImg.setImageResource(R.mipmap.wdxx_touxiang)
                } else {
                    Glide.with(context)
                            .load("http://images.example/${item.headUrl}?imageView2/0/q/60|imageslim")
                            .centerCrop()
                            .placeholder(R.mipmap.wdxx_touxiang)
                            .crossFade()
                            .into(holder.headImg)
                }
                when (item.newsStatus) {
                    "1" -> {
                        holder.closeFlag.visibility = View.INVISIBLE
                    }
                    "2" -> {
                        holder.closeFlag.visibility = View.VISIBLE
                        holder.closeFlag.text = "已失效"
                    }
                    "3" -> {
                        holder.closeFlag.visibility = View.INVISIBLE
                    }
                }
            }
            "5" -> {
                holder.listenLayout.visibility = View.GONE
                holder.helpFlag.visibility = View.GONE
                // Yes/no buttons appear only for status "1"; their click listeners are set again
                // on each bind so they carry the current position.
                when (item.newsStatus) {
                    "1" -> {
                        holder.closeFlag.visibility = View.INVISIBLE
                        holder.yesBtn.visibility = View.VISIBLE
                        holder.noBtn.visibility = View.VISIBLE
                        holder.yesBtn.setOnClickListener {
                            adpterCallBack?.onYesBtn(position)
                        }
                        holder.noBtn.setOnClickListener {
                            adpterCallBack?.onNoBtn(position)
                        }
                    }
                    "2" -> {
                        holder.closeFlag.visibility = View.VISIBLE
                        holder.closeFlag.text = "已失效"
                        holder.yesBtn.visibility = View.GONE
                        holder.noBtn.visibility = View.GONE
                    }
                    "3" -> {
                        holder.closeFlag.visibility = View.INVISIBLE
                        holder.yesBtn.visibility = View.GONE
                        holder.noBtn.visibility = View.GONE
                    }

                }
                // Type "5" shows its content text in label3, as type "4" does.
                holder.label2.visibility = View.GONE
                holder.label3.text = item.content
                holder.time.text = item.newsDate
                if (item.headUrl.isEmpty()) {
                    Glide.clear(holder.headImg)
                    holder.headImg.setImageResource(R.mipmap.wdxx_touxiang)
                } else {
                    Glide.with(context)
                            .load("http://images.example/${item.headUrl}?imageView2/0/q/60|imageslim")
                            .centerCrop()
                            .placeholder(R.mipmap.wdxx_touxiang)
                            .crossFade()
                            .into(holder.headImg)
                }
            }
        }
        // The title is set for every row, whatever its type.
        holder.title.text = item.title
        return currentView
    }

    override fun getItem(position: Int): Any {
        return list[position]
    }

    override fun getItemId(position: Int): Long {
        // Uses the row position as its id, so ids are not stable when items are inserted or
        // removed.
        return position.toLong()
    }

    override fun getCount(): Int {
        return list.size
    }

    override fun notifyDataSetChanged() {
        // The new value must be stored before super notifies observers, because the redraw that
        // follows reads it in getView.
        firstHistoryPosition = getHistoryPosition()
        super.notifyDataSetChanged()
    }

    /**
     * Returns the index of the first item whose readStatus is true, or 0 when none is read or the
     * list is empty. For example, readStatus values [false, false, true, true] give 2.
     */
    private fun getHistoryPosition(): Int {
        for (i in 0 until list.size) {
            if (list[i].readStatus) {
                return i
            }
        }
        return 0
    }

    /**
     * Looks up each child view once when a row is inflated; the casts require the row layout to
     * use these exact view classes.
     */
    private class ViewHolder(itemView: View) {
        val listenLayout: LinearLayout = itemView.findViewById(R.id.nmi_listen_layout) as LinearLayout
        val playView: PlayMediaView = itemView.findViewById(R.id.nmi_listen_play) as PlayMediaView
        val headImg: RoundImageView = itemView.findViewById(R.id.nmi_head_img) as RoundImageView
        val time: AppCompatTextView = itemView.findViewById(R.id.nmi_time) as AppCompatTextView
        val title: AppCompatTextView = itemView.findViewById(R.id.nmi_title) as AppCompatTextView
        val label2: AppCompatTextView = itemView.findViewById(R.id.nmi_label2) as AppCompatTextView
        val label3: AppCompatTextView = itemView.findViewById(R.id.nmi_label3) as AppCompatTextView
        val helpFlag: AppCompatTextView = itemView.findViewById(R.id.nmi_help) as AppCompatTextView
        val closeFlag: AppCompatTextView = itemView.findViewById(R.id.nmi_close_flag) as AppCompatTextView
        val div: View = itemView.findViewById(R.id.nmi_div)
        val historyFlag: AppCompatTextView = itemView.findViewById(R.id.nmi_history_flag) as AppCompatTextView
        val yesBtn: AppCompatTextView = itemView.findViewById(R.id.nmi_yes_btn) as AppCompatTextView
        val noBtn: AppCompatTextView = itemView.findViewById(R.id.nmi_no_btn) as AppCompatTextView
        val playViewTime:AppCompatTextView = itemView.findViewById(R.id.nmi_listen_play_time) as AppCompatTextView
    }

    /**
     * Implemented by the screen that handles the yes/no answer for a type "5" item; it receives
     * that item's position in list.
     */
    interface NotifyAdapterCallBack {
        fun onYesBtn(position: Int)
        fun onNoBtn(position: Int)
    }
}
