package com.meldalin.ui.bank

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ListView
import androidx.fragment.app.DialogFragment
import androidx.navigation.fragment.findNavController
import com.meldalin.App
import com.meldalin.R
import com.meldalin.sdk.api.response.BankName

/**
 * The bank screen for iDEAL: lists the banks; tapping one posts it to App.selectedBankName and goes
 * back. A DialogFragment, so as a dialog destination the screen below keeps its view (and the
 * observer it put on App.selectedBankName); in a container it shows as a plain fragment.
 */
class BankFragment : DialogFragment() {

    private val banks = arrayListOf(
        BankName("abn_amro", "ABN AMRO"),
        BankName("asn_bank", "ASN Bank"),
        BankName("bunq", "bunq"),
        BankName("handelsbanken", "Handelsbanken"),
        BankName("ing", "ING"),
        BankName("knab", "Knab"),
        BankName("rabobank", "Rabobank"),
        BankName("regiobank", "RegioBank"),
        BankName("revolut", "Revolut"),
        BankName("sns_bank", "SNS Bank"),
        BankName("triodos_bank", "Triodos Bank"),
        BankName("van_lanschot", "Van Lanschot")
    )

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? = inflater.inflate(R.layout.screens_bank, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val list: ListView = view.findViewById(R.id.bankList)
        list.adapter = ArrayAdapter(
            requireContext(),
            android.R.layout.simple_list_item_1,
            banks.map { it.displayName }
        )
        list.setOnItemClickListener { _, _, position, _ ->
            App.instance.selectedBankName?.postValue(banks[position])
            findNavController().popBackStack()
        }
    }
}
