package com.prirerex.loc

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView
import com.prirerex.loc.data.Place

/** The search results: a row per place, its name over its address. */
class ResultAdapter(private val ctx: Context) : BaseAdapter() {
    val items: MutableList<Place> = ArrayList()

    override fun getCount(): Int = items.size

    override fun getItem(position: Int): Place = items[position]

    override fun getItemId(position: Int): Long = position.toLong()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val row = convertView ?: LayoutInflater.from(ctx).inflate(android.R.layout.simple_list_item_2, parent, false)
        row.findViewById<TextView>(android.R.id.text1)!!.text = items[position].name
        row.findViewById<TextView>(android.R.id.text2)!!.text = items[position].address
        return row
    }
}
