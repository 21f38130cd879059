/*
 * Builds one text block for a navigation destination. It reads the label of the NavController's
 * current destination, then appends each argument as a line in key order, and shows the joined
 * lines in a single TextView.
 */
package com.meldalin.ui.common

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController
import com.meldalin.R

/**
 * The plainest destination: shows its label and the arguments it received as key=value lines.
 */
class DestinationFragment : Fragment() {

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? = inflater.inflate(R.layout.screens_destination, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val lines = ArrayList<String>()
        // When there is no destination or no label, the first line is empty.
        lines.add(findNavController().currentDestination?.label?.toString() ?: "")
        val args = arguments
        // Sorting keeps the order stable. For example, keys uuid and email show as email=… and
        // then uuid=…. A null value prints as "null" through the string template.
        args?.keySet()?.sorted()?.forEach { key ->
            @Suppress("DEPRECATION")
            lines.add("$key=${args.get(key)}")
        }
        val text: TextView = view.findViewById(R.id.destinationText)
        text.text = lines.joinToString("\n")
    }
}
