/*
 * Binds each MediaFileBean to a cell that holds both an ImageView and a VedioImageView, and shows
 * only one of them. Type "3" goes to the video view, and every other type is loaded into the image
 * view by Glide. HistoryItemAdapter builds it from a list already filtered to those types and
 * calls refresh once the adapter is attached.
 */
package com.ty.safepolice.adapter.main

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import com.bumptech.glide.Glide
import com.ty.safepolice.R
import com.ty.safepolice.bean.MediaFileBean
import com.ty.safepolice.view.VedioImageView

/**
 * Thumbnails of a help request's files: fileType "1" image (Glide), "3" video (first frame).
 */
class MediaFileAdapter(val context: Context, val list: ArrayList<MediaFileBean>) : RecyclerView.Adapter<MediaFileAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.media_file_item, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val bean = list[position]
        // Both visibilities are set in each branch because a holder can be reused between a video
        // cell and an image cell.
        if (bean.fileType == "3") {
            holder.img.visibility = View.GONE
            holder.video.visibility = View.VISIBLE
            holder.video.setVideoImage(bean.fileUrl, R.drawable.error_img)
        } else {
            holder.video.visibility = View.GONE
            holder.img.visibility = View.VISIBLE
            // The placeholder shows until the image has loaded. Glide.with(context) ties the
            // request to that context's lifecycle.
            Glide.with(context).load(bean.fileUrl).placeholder(R.drawable.error_img).into(holder.img)
        }
    }

    override fun getItemCount(): Int = list.size

    /**
     * Redraws every cell; there is no diffing of old and new items.
     */
    fun refresh() {
        notifyDataSetChanged()
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val img: ImageView = itemView.findViewById(R.id.media_file_img) as ImageView
        val video: VedioImageView = itemView.findViewById(R.id.media_file_video) as VedioImageView
    }
}
