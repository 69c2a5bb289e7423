/*
 * Binds recording entries to list rows and pairs each RecordPopBean with the MediaPlayBean at the
 * same index, which holds that row's playback state. getView inflates a row or reuses one, keeps
 * the row's views in a holder stored as the view tag, and fills the text fields and the
 * PlayMediaView. It then sends seek and play-progress events from that row to the registered
 * callback, tagged with the row position. The row count comes from list alone, so mediaList must
 * be at least as long.
 */
package com.ty.safepolice.adapter.main

import android.content.Context
import android.support.v7.widget.AppCompatTextView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.SeekBar
import com.ty.safepolice.R
import com.ty.safepolice.bean.MediaPlayBean
import com.ty.safepolice.bean.RecordPopBean
import com.ty.safepolice.util.GuardRecordPopCallBack
import com.ty.safepolice.view.PlayMediaView

class GuardRecordPopAdapter(
    val context: Context,
    val list: ArrayList<RecordPopBean>,
    val mediaList: ArrayList<MediaPlayBean>
) : BaseAdapter() {
    var callBack: GuardRecordPopCallBack? = null

    fun setOnCallBack(callBack: GuardRecordPopCallBack) {
        this.callBack = callBack
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val rp = list[position]
        // mediaList is read at the same position as list, so a shorter mediaList throws here.
        val mp = mediaList[position]

        val view: View?
        val hold: RecordViewHolder
        // A new row stores its holder in the tag, and a recycled row reads the holder back, which
        // skips repeated findViewById lookups.
        if (convertView == null) {
            view = LayoutInflater.from(context).inflate(R.layout.recordlist_item, parent, false)
            hold = RecordViewHolder(view!!)
            view.tag = hold
        } else {
            view = convertView
            hold = view.tag as RecordViewHolder
        }

        hold.name.text = rp.recordingName
        hold.address.text = rp.address
        hold.time.text = rp.firstDate
        hold.playView.startTime = mp.playTime
        hold.playView.totalTime = mp.totalTime
        hold.playView.playing = mp.playStatus
        hold.playView.setsecondaryProgress(mp.bufferPro)
        // Only rows marked started call startPlay, while other rows take their state from the
        // fields set above.
        if (mp.started)
            hold.playView.startPlay()
        // The listener is replaced on every bind, so events report this binding's position and not
        // that of an earlier item shown in a recycled row.
        hold.playView.onPlayMediaViewCallBack = object : PlayMediaView.OnPlayMediaViewCallBack {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int) {

            }

            override fun onStartTrackingTouch() {

            }

            override fun onStopTrackingTouch(seekBar: SeekBar?) {
                // Only the end of a drag is reported, with both progress and max, for example 30
                // of 100.
                callBack?.onSeekProgress(seekBar!!.progress, position, seekBar.max)
            }

            override fun onPlayProgress(status: Int) {
                callBack?.onPlayProgress(position, status)
            }
        }
        return view
    }

    override fun getItem(position: Int): Any = list[position]

    /**
     * Ids are plain positions, so they change whenever the list changes.
     */
    override fun getItemId(position: Int): Long = position.toLong()

    override fun getCount(): Int {
        return list.size
    }

    inner class RecordViewHolder(itemView: View) {
        val name = itemView.findViewById<AppCompatTextView>(R.id.rd_name)
        val address = itemView.findViewById<AppCompatTextView>(R.id.rd_address)
        val time = itemView.findViewById<AppCompatTextView>(R.id.rd_time)
        val playView = itemView.findViewById<PlayMediaView>(R.id.rd_play_view)
    }
}
