/*
 * Binds a list of help-request entries to list rows, pairing each entry in list with the playback
 * state at the same index in mediaList, so mediaList must be at least as long as list. Each row
 * gets a horizontal RecyclerView of files whose fileType is "1" or "3", and a PlayMediaView that
 * is shown only when some file has fileType "2". Player events and help-button taps go out with
 * the row position through callBack and lisenter. Both are read at the moment of the event, so
 * they may be set after the adapter is attached.
 */
package com.ty.safepolice.adapter.main

import android.content.Context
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
import com.ty.safepolice.base.CommonUtils
import com.ty.safepolice.bean.BoardListBean
import com.ty.safepolice.bean.MediaFileBean
import com.ty.safepolice.bean.MediaPlayBean
import com.ty.safepolice.util.GuardRecordPopCallBack
import com.ty.safepolice.view.PlayMediaView

class BoardListAdapter(val context: Context, val list: ArrayList<BoardListBean>, val mediaList: ArrayList<MediaPlayBean>) : BaseAdapter(){

    /**
     * The 24 set here is overwritten in init by 12dp converted to pixels, so it only holds during
     * construction.
     */
    var dividerHeight = 24
    var callBack: GuardRecordPopCallBack? = null

    init {
        this.dividerHeight = CommonUtils.dp2px(context, 12f)
    }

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
        // Indexed by the same position as list, so a shorter mediaList throws for the trailing
        // rows.
        val mediaBean = mediaList[position]
        val view: View
        val holder: ViewHolder

        // Inflates only when the list gives no recycled row; otherwise the ViewHolder kept in the
        // view tag is reused, so every field below must be reset on each bind.
        if (convertView == null) {
            view = LayoutInflater.from(context).inflate(R.layout.board_list_item, parent, false)
            holder = ViewHolder(view)
            view.tag = holder
        } else {
            holder = convertView.tag as ViewHolder
            view = convertView
        }

        // A fresh horizontal layout manager is made per bind because one layout manager cannot
        // serve two RecyclerViews, and a recycled row gets this one.
        val mLayoutManager = LinearLayoutManager(context)
        mLayoutManager.orientation = LinearLayoutManager.HORIZONTAL

        holder.title.text = bean.title
        holder.time.text = bean.seekHelpDate
        holder.content.text = bean.content
        holder.recycler.layoutManager = mLayoutManager

        val tList = ArrayList<MediaFileBean>()
        tList.clear()
        for(item in bean.files){
            //过滤掉视屏文件，不显示在图片中
            if (item.fileType == "1" || item.fileType == "3"){
                tList.add(item)
            }
        }

        val fileAdapter = MediaFileAdapter(context, tList)

        holder.recycler.adapter = fileAdapter
        // Hidden first so that a recycled row which showed the player for an earlier entry does
        // not keep it visible.
        holder.playView.visibility = View.GONE

        for (item in 0 until bean.files.size){
            if (bean.files[item].fileType == "2"){
                holder.playView.visibility = View.VISIBLE
            }
        }
        // Playback time, buffer and playing state come from mediaBean, so a row scrolled back into
        // view shows the stored state rather than the previous entry's.
        holder.playView.setTotalTime(mediaBean.totalTime)
        holder.playView.setStartTime(mediaBean.playTime)
        holder.playView.setsecondaryProgress(mediaBean.bufferPro)
        holder.playView.setPlaying(mediaBean.playStatus)//是否处于播放状态
        if(mediaBean.started){
            holder.playView.startPlay()
        }

        // Replaced on every bind so the captured position matches the entry now in this row.
        holder.playView.setOnPlayMediaViewCallBack(object : PlayMediaView.OnPlayMediaViewCallBack{
            override fun onProgressChanged(bar: SeekBar?, progress: Int) {

            }

            override fun onStartTrackingTouch() {

            }

            override fun onPlayProgress(status: Int) {
                callBack?.onPlayProgress(position, status)
            }

            override fun onStopTrackingTouch(bar: SeekBar?) {
                // Sends the released seek position with the row position and the bar's maximum, so
                // the receiver can work out the fraction.
                callBack?.onSeekProgress(bar!!.progress, position, bar.max)
            }
        })

        // Accepted entries show the responder's name, status with acceptDate, phone and address
        // and a red contact button; the other entries show the search range and a blue accept
        // button.
        if (bean.acceptStatus){
            holder.address.visibility = View.GONE
            holder.helpStatusLayout.visibility = View.VISIBLE

            holder.helpName.text = context.getString(R.string.board_help_name, bean.user.name)
            holder.helpStatus.text = context.getString(R.string.board_help_status, "已应答（${bean.acceptDate})")
            holder.helpPhone.text = context.getString(R.string.board_help_phone, bean.user.mobile)
            holder.helpAddress.text = bean.address

            holder.helpBtn.text = "联系TA"
            holder.helpBtn.setTextColor(context.resources.getColor(R.color.board_red))
            holder.helpBtn.setBackgroundResource(R.drawable.red_hight_stroke)
        }else{
            holder.address.visibility = View.VISIBLE
            holder.helpStatusLayout.visibility = View.GONE

            holder.address.text = context.getString(R.string.board_address, parseAddress(bean.seekHelpScope))

            holder.helpBtn.text = "接受求助"
            holder.helpBtn.setTextColor(context.resources.getColor(R.color.blue_bg))
            holder.helpBtn.setBackgroundResource(R.drawable.blue_hight_stroke)
        }

        // Only the row position is passed, so the listener has to look the entry up in list
        // itself.
        holder.helpBtn.setOnClickListener {
            lisenter?.invoke(position)
        }

        // Called after the adapter is attached to the recycler, so the filtered files are drawn
        // for this bind.
        fileAdapter.refresh()

        return view
    }

    /**
     * Maps a range in metres to a label: "2000" gives the two-kilometre label, while any value not
     * listed, such as "4000", falls back to the same label as "1000".
     */
    private fun parseAddress(str:String): String{
        var result = "一公里以内"
        when(str){
            "1000" ->  result = "一公里以内"
            "2000" ->  result = "二公里以内"
            "3000" ->  result = "三公里以内"
            "5000" ->  result = "五公里以内"
        }
        return result
    }

    /**
     * Holds the row's views so findViewById runs once per inflated row, not on every bind.
     */
    inner class ViewHolder{
        /**标题*/
        val title : AppCompatTextView
        /**日期*/
        val time : AppCompatTextView
        /**内容*/
        val content : AppCompatTextView
        /**地址*/
        val address : AppCompatTextView
        /**接受求助-联系TA*/
        val helpBtn : AppCompatTextView
        /**应答状态*/
        val helpStatus : AppCompatTextView
        /**应答人姓名*/
        val helpName : AppCompatTextView
        /**应答人电话*/
        val helpPhone : AppCompatTextView
        /**应答人地址*/
        val helpAddress : AppCompatTextView
        /**视频图片*/
        val recycler : RecyclerView
        /**应答中状态*/
        val helpStatusLayout : LinearLayout
        /**音视频播放*/
        val playView : PlayMediaView
        constructor(itemView: View) {
            title = itemView.findViewById(R.id.board_item_title) as AppCompatTextView
            time = itemView.findViewById(R.id.board_item_time) as AppCompatTextView

            content = itemView.findViewById(R.id.board_item_content) as AppCompatTextView
            address = itemView.findViewById(R.id.board_item_address) as AppCompatTextView
            helpBtn = itemView.findViewById(R.id.board_item_help_btn) as AppCompatTextView
            helpStatus = itemView.findViewById(R.id.board_item_status) as AppCompatTextView
            helpName = itemView.findViewById(R.id.board_item_helper_name) as AppCompatTextView
            helpPhone = itemView.findViewById(R.id.board_item_helper_phone) as AppCompatTextView
            helpAddress = itemView.findViewById(R.id.board_item_helper_address) as AppCompatTextView
            recycler = itemView.findViewById(R.id.board_item_recycler) as RecyclerView
            helpStatusLayout = itemView.findViewById(R.id.board_item_status_yd) as LinearLayout
            playView = itemView.findViewById(R.id.board_item_play_view) as PlayMediaView
        }
    }

    /**
     * Receives the row position from the help button; nothing is called while it is null.
     */
    var lisenter: ((Int) -> Unit)? = null

    fun setOnItemClick(lisenter: (Int) -> Unit) {
        this.lisenter = lisenter
    }

    /**
     *
     * 应答中页面回调接口
     */
    fun setOnCallBack(callBack: GuardRecordPopCallBack) {
        // Receives the row's playback progress and seek events, each with the row position.
        this.callBack = callBack
    }
}
