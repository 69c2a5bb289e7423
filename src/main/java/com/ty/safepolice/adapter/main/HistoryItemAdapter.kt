/*
 * Binds the user's help history rows in a BaseAdapter with view holders. Each getView fills the
 * texts, sets up a horizontal strip of image and video thumbnails through a new MediaFileAdapter,
 * and restores a PlayMediaView from that row's MediaPlayBean. Seek and play events from the player
 * go, tagged with the row position, to the GuardRecordPopCallBack set by setCallBack. The status
 * text, colors and button action switch on acceptStatus.
 */
package com.ty.safepolice.adapter.main

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.support.v7.widget.AppCompatTextView
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.LinearLayout
import android.widget.SeekBar

import com.ty.safepolice.R
import com.ty.safepolice.bean.HistoryJsonBean
import com.ty.safepolice.bean.MediaFileBean
import com.ty.safepolice.bean.MediaPlayBean
import com.ty.safepolice.module.main.SendHelpActivity
import com.ty.safepolice.util.GuardRecordPopCallBack
import com.ty.safepolice.view.PlayMediaView

/**
 * Rows of my help history. list and mediaBeans are parallel: mediaBeans[i] is the playback state of
 * row i's voice clip. An answered row can call the responder; an open one can be sent again
 * (SendHelpActivity with its id and the row as "bean").
 */
class HistoryItemAdapter(val context: Context, val list: ArrayList<HistoryJsonBean.HistoryItemBean>, val mediaBeans: ArrayList<MediaPlayBean>) : BaseAdapter() {

    /**
     * Stays null until setCallBack is called; until then seek and play events from the rows are
     * dropped.
     */
    private var mCallBack: GuardRecordPopCallBack? = null

    override fun getCount(): Int {
        return list.size
    }

    override fun getItem(position: Int): Any {
        return list[position]
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val bean = list[position]
        // mediaBeans must hold at least as many entries as list, or this lookup throws
        // IndexOutOfBoundsException for the later rows.
        val mediaBean = mediaBeans[position]
        val view: View
        val holder: ViewHolder

        // A new row is inflated and its holder kept in the view tag, and a recycled row reuses
        // that holder. Every field below must therefore be set on each call, or a row would keep
        // values from the row it showed before. For that reason both acceptStatus branches set the
        // same visibilities, texts, colors and listeners.
        if (convertView == null) {
            view = LayoutInflater.from(context).inflate(R.layout.history_item, parent, false)
            holder = ViewHolder(view)
            view.tag = holder
        } else {
            holder = convertView.tag as ViewHolder
            view = convertView
        }

        // A new layout manager and a new thumbnail adapter are made on each bind, replacing
        // whatever the recycled row's RecyclerView held.
        val mLayoutManager = LinearLayoutManager(context)
        mLayoutManager.orientation = LinearLayoutManager.HORIZONTAL

        holder.title.text = bean.title
        holder.time.text = bean.seekHelpDate
        holder.content.text = bean.content
        holder.recycler.layoutManager = mLayoutManager

        // Only fileType "1" and "3" go to the thumbnail strip, where MediaFileAdapter shows "3" as
        // video and the rest as images. For example, files of types 1, 2 and 3 give a strip of two
        // thumbnails and leave the type "2" file to the player.
        val tList = ArrayList<MediaFileBean>()
        for (item in bean.files) {
            if (item.fileType == "1" || item.fileType == "3") {
                tList.add(item)
            }
        }
        val fileAdapter = MediaFileAdapter(context, tList)
        holder.recycler.adapter = fileAdapter
        holder.recycler.visibility = if (tList.isEmpty()) View.GONE else View.VISIBLE

        // The player is hidden first and shown if any file has type "2". Scanning on after a match
        // does not change the result.
        holder.playView.visibility = View.GONE
        for (item in bean.files) {
            if (item.fileType == "2") {
                holder.playView.visibility = View.VISIBLE
            }
        }
        // The player is restored from the row's saved state, so a row that scrolls back into view
        // shows its current time, buffer and play state, not a fresh player.
        holder.playView.setTotalTime(mediaBean.totalTime)
        holder.playView.setStartTime(mediaBean.playTime)
        holder.playView.setsecondaryProgress(mediaBean.bufferPro)
        holder.playView.setPlaying(mediaBean.playStatus)
        // startPlay is called only when the saved state marks this clip as started.
        if (mediaBean.started) {
            holder.playView.startPlay()
        }
        // Only stop-tracking and play-progress are forwarded, so dragging and touch-down cause no
        // callback. The listener is replaced on every bind, so position is always the row now
        // shown.
        holder.playView.setOnPlayMediaViewCallBack(object : PlayMediaView.OnPlayMediaViewCallBack {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int) {

            }

            override fun onStartTrackingTouch() {

            }

            override fun onStopTrackingTouch(seekBar: SeekBar?) {
                // The receiver gets the progress together with the bar's max, so it can work out a
                // fraction; for example, 30 of 100 is 30% of the clip.
                mCallBack?.onSeekProgress(seekBar!!.progress, position, seekBar.max)
            }

            override fun onPlayProgress(status: Int) {
                mCallBack?.onPlayProgress(position, status)
            }
        })

        // Answered rows hide the scope and show the responder's details. The button uses
        // ACTION_CALL, which places the call directly instead of opening the dialer.
        if (bean.acceptStatus) {
            holder.scope.visibility = View.GONE
            holder.helperLayout.visibility = View.VISIBLE
            holder.helperName.text = "应答人：${bean.user.name}"
            holder.helperPhone.text = "联系电话：${bean.user.mobile}"
            holder.helperAddress.text = "求助地址：${bean.address}"
            holder.status.text = "已应答（${bean.acceptDate}）"
            holder.status.setTextColor(context.resources.getColor(R.color.blue_bg))
            holder.btn.text = "联系TA"
            holder.btn.setTextColor(context.resources.getColor(R.color.board_red))
            holder.btn.setBackgroundResource(R.drawable.red_hight_stroke)
            holder.btn.setOnClickListener {
                context.startActivity(Intent(Intent.ACTION_CALL, Uri.parse("tel:" + bean.user.mobile)))
            }
        } else {
            // Open rows show the search radius in place of the responder details.
            holder.scope.visibility = View.VISIBLE
            holder.helperLayout.visibility = View.GONE
            holder.scope.text = "求助范围：" + parseScope(bean.seekHelpScope)
            holder.status.text = "等待应答"
            holder.status.setTextColor(context.resources.getColor(R.color.board_red))
            holder.btn.text = "再次求助"
            holder.btn.setTextColor(context.resources.getColor(R.color.blue_bg))
            holder.btn.setBackgroundResource(R.drawable.blue_hight_stroke)
            // The id is sent as its own extra next to the whole Parcelable row.
            holder.btn.setOnClickListener {
                val intent = Intent(context, SendHelpActivity::class.java)
                intent.putExtra("id", bean.id)
                intent.putExtra("bean", bean)
                context.startActivity(intent)
            }
        }

        fileAdapter.refresh()

        return view
    }

    /**
     * Maps a radius in meters to its label. Any value other than 2000, 3000 or 5000, including
     * 1000 and 0, reads as within one kilometer; for example, 3000 gives 三公里以内.
     */
    private fun parseScope(scope: Int): String {
        return when (scope) {
            2000 -> "二公里以内"
            3000 -> "三公里以内"
            5000 -> "五公里以内"
            else -> "一公里以内"
        }
    }

    fun setCallBack(callBack: GuardRecordPopCallBack) {
        this.mCallBack = callBack
    }

    /**
     * Looks up all the row's views once per inflated row, so rebinding a recycled row skips
     * findViewById.
     */
    inner class ViewHolder(itemView: View) {
        val title: AppCompatTextView = itemView.findViewById(R.id.history_item_title) as AppCompatTextView
        val time: AppCompatTextView = itemView.findViewById(R.id.history_item_time) as AppCompatTextView
        val content: AppCompatTextView = itemView.findViewById(R.id.history_item_content) as AppCompatTextView
        val recycler: RecyclerView = itemView.findViewById(R.id.history_item_recycler) as RecyclerView
        val playView: PlayMediaView = itemView.findViewById(R.id.history_item_play_view) as PlayMediaView
        val scope: AppCompatTextView = itemView.findViewById(R.id.history_item_scope) as AppCompatTextView
        val helperLayout: LinearLayout = itemView.findViewById(R.id.history_item_helper) as LinearLayout
        val helperName: AppCompatTextView = itemView.findViewById(R.id.history_item_helper_name) as AppCompatTextView
        val helperPhone: AppCompatTextView = itemView.findViewById(R.id.history_item_helper_phone) as AppCompatTextView
        val helperAddress: AppCompatTextView = itemView.findViewById(R.id.history_item_helper_address) as AppCompatTextView
        val status: AppCompatTextView = itemView.findViewById(R.id.history_item_status) as AppCompatTextView
        val btn: AppCompatTextView = itemView.findViewById(R.id.history_item_btn) as AppCompatTextView
    }
}
