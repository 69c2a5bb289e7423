/*
 * Shows a vertical list of news items followed by one footer row, and asks the host for more data
 * when scrolling stops on that footer. Callers push pages in through updataData (append) or
 * updataDataByAll (replace). Both set the has-more flag and refresh the inner adapter, which binds
 * rows from the same shared list and flag. onScrolled records the last visible position and
 * reports whether the back-to-top button should show, and onScrollStateChanged then uses that
 * position to fire the load-more callback. Listeners for loading, item clicks and the top button
 * are registered separately and may stay null.
 */
package com.ty.safepolice.view

import android.content.Context
import android.support.v7.widget.AppCompatTextView
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import com.ty.safepolice.R
import com.ty.safepolice.bean.MainNewsBean

class UpLoadRecyclerView : RecyclerView {
    /**
     * View type ids returned by getItemViewType and checked in onCreateViewHolder; only the footer
     * row uses 1.
     */
    private val footType = 1
    private val normalType = 0
    /**
     * Written in onScrolled and read in onScrollStateChanged, so it holds the position from the
     * most recent scroll event.
     */
    private var lastVisibleItem = 0

    private var updata: ((Int) -> Unit)? = null
    private var onClick: ((Int) -> Unit)? = null
    private var showTop: ((Boolean) -> Unit)? = null

    private val list = arrayListOf<MainNewsBean>()
    /**
     * Chooses the footer text; it starts true, so an empty list first shows the loading tip.
     */
    private var isHasMore = true
    private val mAdapter = MyAdapter()

    constructor(context: Context) : super(context) {
        layoutManager = LinearLayoutManager(context)
        adapter = mAdapter
    }


    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        layoutManager = LinearLayoutManager(context)
        adapter = mAdapter
    }

    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle) {
        layoutManager = LinearLayoutManager(context)
        adapter = mAdapter
    }


    fun resetData() {
        list.clear()
        adapter.notifyDataSetChanged()
    }

    fun getMyAdapter(): MyAdapter? {
        return mAdapter
    }

    /**
     * Appends a page. The footer stays last because it is counted outside the list.
     */
    fun updataData(add: ArrayList<MainNewsBean>, hasMore: Boolean) {
        list.addAll(add)
        isHasMore = hasMore
        adapter.notifyDataSetChanged()
    }

    /**
     * Replaces all items instead of appending, so earlier pages are dropped.
     */
    fun updataDataByAll(add: ArrayList<MainNewsBean>, hasMore: Boolean) {
        list.clear()
        list.addAll(add)
        isHasMore = hasMore
        adapter.notifyDataSetChanged()
    }

    override fun onScrollStateChanged(state: Int) {
        super.onScrollStateChanged(state)
        //静止的时候
        if (state == RecyclerView.SCROLL_STATE_IDLE && lastVisibleItem + 1 == adapter.itemCount) {
            // Reached only when scrolling has stopped with the footer as the last visible row.
            // With 10 items, itemCount is 11, so lastVisibleItem must be 10, and that footer
            // position is what the callback receives.
            updata?.invoke(lastVisibleItem)
        }
    }

    fun setOnUpdataView(listener: (Int) -> Unit) {
        updata = listener
    }

    fun setOnItemClick(listener: (Int) -> Unit) {
        onClick = listener
    }

    fun setOnShowTopBtn(listener: (Boolean) -> Unit) {
        showTop = listener
    }

    override fun onScrollChanged(l: Int, t: Int, oldl: Int, oldt: Int) {
        super.onScrollChanged(l, t, oldl, oldt)
    }

    override fun onScrolled(dx: Int, dy: Int) {
        super.onScrolled(dx, dy)
        //显示在页面上的最后一个条目的位置
        val lm = layoutManager as LinearLayoutManager
        lastVisibleItem = lm.findLastVisibleItemPosition()
        // When a row past index 2 is the last visible one, the top button is requested, otherwise
        // hidden. This runs on every scroll step, so the listener can get the same value
        // repeatedly.
        if (lastVisibleItem > 2) {
            showTop?.invoke(true)
        } else {
            showTop?.invoke(false)
        }
    }

    /**
     * Holds the views of one news row. The layout carries both a head-image variant and a banner
     * variant, and binding toggles between them.
     */
    inner class NormalHolder(item: View) : ViewHolder(item) {
        val type: AppCompatTextView = item.findViewById(R.id.main_item_type) as AppCompatTextView
        val title: AppCompatTextView = item.findViewById(R.id.main_item_title) as AppCompatTextView
        val content: AppCompatTextView = item.findViewById(R.id.main_item_content) as AppCompatTextView
        val bannerContent: AppCompatTextView = item.findViewById(R.id.main_item_contents) as AppCompatTextView
        val headImg: ImageView = item.findViewById(R.id.main_item_head) as ImageView
        val topFlag: AppCompatTextView = item.findViewById(R.id.main_item_top) as AppCompatTextView
        val bannerImg: ImageView = item.findViewById(R.id.main_item_banner) as ImageView
        val layout: RelativeLayout = item.findViewById(R.id.main_item_layout) as RelativeLayout
    }

    inner class FootHolder(item: View) : ViewHolder(item) {
        val tips: AppCompatTextView = item.findViewById(R.id.foot_tips_txt) as AppCompatTextView
    }

    inner class MyAdapter : RecyclerView.Adapter<ViewHolder>() {
        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            // The footer has no list entry, so it is handled before any indexing into list.
            if (holder is FootHolder) {
                if (isHasMore) {
                    holder.tips.text = resources.getString(R.string.tips_loading)
                } else {
                    // With no items and nothing more to load, the footer is left blank rather than
                    // showing the no-more tip.
                    if (list.size==0) holder.tips.text = "" else holder.tips.text = resources.getString(R.string.tips_no_more)
                }
            } else if (holder is NormalHolder) {
                val bean = list[position]
                holder.title.text = bean.title
                holder.type.visibility = View.GONE
                if (bean.stickType) {
                    holder.topFlag.visibility = View.VISIBLE
                } else {
                    holder.topFlag.visibility = View.INVISIBLE
                }
                // Items whose type contains this text use the description plus head-image variant,
                // and all others use the banner variant. Each branch sets all four views, so a
                // recycled holder shows no leftover variant.
                if (bean.type.contains("通缉令")) {
                    holder.content.visibility = View.VISIBLE
                    holder.headImg.visibility = View.VISIBLE
                    holder.bannerContent.visibility = View.GONE
                    holder.bannerImg.visibility = View.GONE
                    holder.content.text = bean.description
                    // Glide loads the image with a placeholder. The URL is a fixed prefix, the
                    // item's imgUrl and a query suffix.
                    com.bumptech.glide.Glide.with(context).load("http://images.example/" + bean.imgUrl + "?imageView2/0/q/60|imageslim").centerCrop().placeholder(R.drawable.error_img).into(holder.headImg)
                } else {
                    holder.bannerContent.visibility = View.VISIBLE
                    holder.bannerImg.visibility = View.VISIBLE
                    holder.content.visibility = View.GONE
                    holder.headImg.visibility = View.GONE
                    holder.bannerContent.text = bean.description
                    com.bumptech.glide.Glide.with(context).load("http://images.example/" + bean.imgUrl + "?imageView2/0/q/60|imageslim").centerCrop().placeholder(R.drawable.error_img).into(holder.bannerImg)

                }
                // The listener captures the position bound here and passes it to onClick.
                holder.layout.setOnClickListener {
                    onClick?.invoke(position)
                }
            }
        }

        override fun getItemViewType(position: Int): Int {
            // The extra last position is always the footer, so an empty list still yields a single
            // footer row.
            if (position == itemCount - 1) {
                return footType
            }
            return normalType
        }

        override fun getItemCount(): Int {
            // One more than the list, for the footer row.
            return list.size + 1
        }

        override fun onCreateViewHolder(parent: ViewGroup?, viewType: Int): ViewHolder {
            val v: ViewHolder
            if (viewType == normalType) {
                val view = LayoutInflater.from(context).inflate(R.layout.normal_layout, parent, false)
                v = NormalHolder(view)
            } else {
                val view = LayoutInflater.from(context).inflate(R.layout.foot_tips, parent, false)
                v = FootHolder(view)
            }
            return v
        }

    }
}
