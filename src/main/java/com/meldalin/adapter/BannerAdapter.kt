/*
 * Feeds a RecyclerView of banners from a list that the adapter copies in and owns.
 * setBannerDetailsList replaces the whole list and refreshes every row. onBindViewHolder fills a
 * row from the banner at that position and wires its two click targets to the single listener.
 * While no listener is set, clicks do nothing.
 */
package com.meldalin.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.meldalin.R
import com.meldalin.sdk.api.response.BannerDetail
import com.meldalin.sdk.extensions.toColorOrNull
import com.meldalin.sdk.utils.Session

/**
 * The home screen's banners: each row shows the banner's title and a close "X". The close button
 * reports `onItemClick(true, banner)`, a tap on the row `onItemClick(false, banner)`.
 */
class BannerAdapter(private val context: Context, private val session: Session) :
    RecyclerView.Adapter<BannerAdapter.BannerViewHolder>() {

    private val bannerDetailsList = ArrayList<BannerDetail>()
    private var onItemClickListener: OnItemClickListener? = null

    /**
     * The argument is copied into the adapter's own list, so later changes to the caller's list
     * are not shown until this is called again. An empty list clears the view.
     */
    fun setBannerDetailsList(bannerDetails: ArrayList<BannerDetail>) {
        bannerDetailsList.clear()
        bannerDetailsList.addAll(bannerDetails)
        notifyDataSetChanged()
    }

    fun setOnItemClickListener(listener: OnItemClickListener) {
        onItemClickListener = listener
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BannerViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.item_banner, parent, false)
        return BannerViewHolder(view)
    }

    override fun onBindViewHolder(holder: BannerViewHolder, position: Int) {
        val bannerDetail = bannerDetailsList[position]
        holder.title.text = bannerDetail.title ?: ""
        // Recycled holders keep a previous banner's visibility, so both branches set it
        // explicitly.
        if (bannerDetail.description.isNullOrEmpty()) {
            holder.description.visibility = View.GONE
        } else {
            holder.description.text = bannerDetail.description
            holder.description.visibility = View.VISIBLE
        }
        // A banner with a link is tappable; its title takes the link colour of the session's UI
        // data when one is set.
        if (!bannerDetail.infoLink.isNullOrEmpty()) {
            // toColorOrNull is called on a possibly-null string at the end of the safe chain. When
            // the UI data is missing or the call yields null, the title colour is left as it is.
            session.uiData?.home?.linkLabelColor.toColorOrNull()?.let { holder.title.setTextColor(it) }
        }
        // Listeners are set again on every bind and capture this position's banner, so a recycled
        // holder reports the banner it currently shows.
        holder.close.setOnClickListener { onItemClickListener?.onItemClick(true, bannerDetail) }
        holder.itemView.setOnClickListener { onItemClickListener?.onItemClick(false, bannerDetail) }
    }

    override fun getItemCount(): Int = bannerDetailsList.size


    class BannerViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val title: TextView = itemView.findViewById(R.id.bannerTitle)
        val description: TextView = itemView.findViewById(R.id.bannerDescription)
        val close: TextView = itemView.findViewById(R.id.bannerClose)
    }

    interface OnItemClickListener {
        fun onItemClick(isClose: Boolean, bannerDetail: BannerDetail)
    }
}
