package com.meldalin.ui.main

import android.os.Bundle
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.widget.LinearLayout
import androidx.core.content.ContextCompat
import androidx.core.os.bundleOf
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.LinearLayoutManager
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.material.navigation.NavigationView
import com.meldalin.App
import com.meldalin.R
import com.meldalin.adapter.BannerAdapter
import com.meldalin.base.BaseFragment
import com.meldalin.databinding.FragmentMainBinding
import com.meldalin.sdk.api.response.BannerDetail
import com.meldalin.sdk.api.response.PaymentMethod
import com.meldalin.sdk.api.response.Vehicle
import com.meldalin.sdk.extensions.enable
import com.meldalin.sdk.extensions.gone
import com.meldalin.sdk.extensions.navigateSafe
import com.meldalin.sdk.extensions.visible
import com.stripe.android.googlepaylauncher.GooglePayLauncher

class MainFragment :
    BaseFragment<FragmentMainBinding, MainViewModel>(), MainNavigator,
    OnMapReadyCallback, NavigationView.OnNavigationItemSelectedListener {

    private lateinit var binding: FragmentMainBinding
    private var vehicleGPay: Vehicle? = null
    private var isRideGPay = false
    private var googlePayPaymentMethod: Boolean? = null
    private var bannerAdapter: BannerAdapter? = null
    var paymentMethodsList: ArrayList<PaymentMethod>? = null

    /**
     * Handles the Google Pay result for two flows: starting a ride (isRideGPay true) or reserving
     * vehicleGPay. Every outcome clears isRideGPay so the next payment starts from a clean state.
     */
    private fun onGooglePayResult(result: GooglePayLauncher.Result) {
        Log.d("my_tag", "onGooglePayResult : $result")

        when (result) {
            is GooglePayLauncher.Result.Completed -> {
                googlePayPaymentMethod = false
                if (isRideGPay) {
                    onShowDialog(
                        getString(R.string.app_name),
                        getString(R.string.yandex_success_msg),
                        getString(R.string.dialog_ok)
                    ) {
                        // The deposit flag is set only after the user acknowledges the success
                        // dialog in the ride flow. The reserve flow sets it before its dialog.
                        viewModel.session.setIsDepositPaid(true)
                        // With a known QR code the ride is confirmed and the code is passed on.
                        // Without one, the QR screen opens with no arguments so the user can scan.
                        if (vehicleGPay?.qrCode != null) {
                            onShowDialog(
                                getString(R.string.app_name),
                                getString(R.string.ride_req_message),
                                getString(R.string.dialog_cancel),
                                getString(R.string.home_ride)
                            ) {
                                val bundle = Bundle().apply {
                                    putString("qrCode", vehicleGPay?.qrCode)
                                    putString("action", null)
                                    putString("token", null)
                                    putParcelableArrayList("paymentMethodsList", paymentMethodsList)
                                }
                                // This callback can fire after the fragment is detached, and
                                // findNavController would then fail, so navigation is skipped.
                                if (isAdded) {
                                    isRideGPay = false
                                    navigateSafe(
                                        findNavController(),
                                        R.id.action_mainFragment_to_qrCodeFragment,
                                        bundle
                                    )
                                }
                            }
                        } else {
                            isRideGPay = false
                            navigateSafe(
                                findNavController(),
                                MainFragmentDirections.actionMainFragmentToQrCodeFragment()
                            )
                        }
                    }

                } else {
                    viewModel.session.setIsDepositPaid(true)
                    onShowDialog(
                        getString(R.string.app_name),
                        getString(R.string.yandex_success_msg),
                        getString(R.string.dialog_ok)
                    ) {
                        // Nothing happens when no vehicle was stored for the payment.
                        vehicleGPay?.let {
                            onReserve(it)
                            isRideGPay = false
                        }
                    }
                }
            }

            // Cancel and failure both re-enable the scan button, which would otherwise stay
            // disabled after the attempt.
            GooglePayLauncher.Result.Canceled -> {
                isRideGPay = false
                googlePayPaymentMethod = false
                enable(binding.btnScan)
                onShowDialog(
                    getString(R.string.app_name),
                    getString(R.string.there_is_some_issue_with_payment),
                    getString(R.string.dialog_ok)
                ) {}
            }

            is GooglePayLauncher.Result.Failed -> {
                googlePayPaymentMethod = false
                isRideGPay = false
                enable(binding.btnScan)
                onShowDialog(
                    getString(R.string.app_name),
                    getString(R.string.there_is_some_issue_with_payment),
                    getString(R.string.dialog_ok)
                ) {}
            }
        }
    }

    private fun setConfigData() {
        viewModel.session.config?.apply {
            // Each config flag is applied only when present, and a value of 1 means visible. Item
            // 5 is looked up by position, so reordering the menu changes which item this hides.
            showPrivateFleet?.let {
                binding.navigationView.menu.getItem(5).isVisible = (it == 1)
            }

            isKeepAvailable?.let {
                binding.navigationView.menu.findItem(R.id.navKeep).isVisible = (it == 1)
            }

            isReferFriendEnable?.let {
                val menuItem: MenuItem =
                    binding.navigationView.menu.findItem(R.id.navReferAndEarn)
                val mNewTitle = SpannableString(menuItem.title.toString())
                val yellow: Int =
                    ContextCompat.getColor(requireContext(), R.color.dialog_accent)
                // The colour spans the whole title, from 0 to its length.
                mNewTitle.setSpan(ForegroundColorSpan(yellow), 0, mNewTitle.length, 0)
                menuItem.title = mNewTitle
                menuItem.isVisible = (it == 1)
            }

            binding.btnRegister.visibility = if (magicLink == 1) View.GONE else View.VISIBLE
            // With magicLink on, register is hidden. Login then wraps its content with zero weight
            // instead of stretching into the freed space.
            if (magicLink == 1) {
                val params = binding.btnLogin.layoutParams as LinearLayout.LayoutParams
                params.width = LinearLayout.LayoutParams.WRAP_CONTENT
                params.weight = 0.0f
                binding.btnLogin.layoutParams = params
            }
            //banner
            setBanner(this.bannerDetails)
        }
    }

    /**
     * session.banner stores banners the user closed. An incoming banner is hidden only when both
     * its id and timestamp match a closed one, so a banner with a new timestamp shows again. For
     * example, with incoming A(t1), B(t2) and closed A(t1), only B is shown.
     */
    private fun setBanner(bannerList: List<BannerDetail>) {
        //remove closed  banner
        var banners: ArrayList<BannerDetail> = ArrayList()
        val existingBanners = viewModel.session.banner
        // When nothing has been closed, every incoming banner is shown.
        if (existingBanners.isNullOrEmpty()) {
            banners = bannerList as ArrayList<BannerDetail>
        } else {
            for (newBanner in bannerList) {
                val filteredBanners = existingBanners.filter { existingBanner ->
                    existingBanner.bannerId == newBanner.bannerId && existingBanner.timestamp == newBanner.timestamp
                }

                if (filteredBanners.isEmpty()) {
                    banners.add(newBanner)
                }
            }

        }
        if (banners.isNotEmpty()) {
            binding.bannerViewPager.visible()
            val context = App.instance.applicationContext
            bannerAdapter = BannerAdapter(context, viewModel.session)
            bannerAdapter?.setBannerDetailsList(banners)
            bannerAdapter?.setOnItemClickListener(object : BannerAdapter.OnItemClickListener {
                override fun onItemClick(isClose: Boolean, bannerDetail: BannerDetail) {
                    if (isClose) {
                        // The closed banner is added to the stored list. The original bannerList
                        // is then filtered again, so the pager reappears only if some banners are
                        // still open.
                        val closedBanners: ArrayList<BannerDetail> =
                            viewModel.session.banner.takeUnless { it.isNullOrEmpty() } ?: ArrayList()
                        binding.bannerViewPager.gone()
                        closedBanners.add(bannerDetail)
                        viewModel.session.banner = closedBanners
                        setBanner(bannerList = bannerList)
                    } else {
                        if (bannerDetail.infoLink != null) {
                            // Taps navigate only when the link is non-empty.
                            if (bannerDetail.infoLink?.isNotEmpty() == true) {
                                val bundle = bundleOf(
                                    "title" to bannerDetail.title,
                                    "url" to bannerDetail.infoLink
                                )
                                navigateSafe(
                                    findNavController(),
                                    R.id.action_mainFragment_to_webFragment,
                                    bundle
                                )
                            }
                        }
                    }

                }

            })

            binding.bannerViewPager.layoutManager = LinearLayoutManager(getLifecycleActivity())
            binding.bannerViewPager.adapter = bannerAdapter
        } else {
            binding.bannerViewPager.gone()
        }
    }
}
