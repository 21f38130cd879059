package com.meldalin.ui.main

import android.app.Activity
import android.os.Bundle
import androidx.activity.result.contract.ActivityResultContracts
import androidx.lifecycle.Observer
import androidx.navigation.fragment.findNavController
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.model.LatLng
import com.google.android.material.navigation.NavigationView
import com.google.gson.JsonObject
import com.meldalin.App
import com.meldalin.R
import com.meldalin.base.BaseFragment
import com.meldalin.databinding.FragmentMainBinding
import com.meldalin.sdk.api.response.BaseResponse
import com.meldalin.sdk.api.response.Config
import com.meldalin.sdk.api.response.PaymentMethod
import com.meldalin.sdk.api.response.Vehicle
import com.meldalin.sdk.extensions.Result
import com.meldalin.sdk.extensions.navigateSafe
import com.meldalin.ui.dialog.ConfigErrorDialog
import com.meldalin.utils.Constant
import java.math.BigDecimal
import java.util.Currency
import ru.yoomoney.sdk.kassa.payments.Checkout
import ru.yoomoney.sdk.kassa.payments.checkoutParameters.Amount
import ru.yoomoney.sdk.kassa.payments.checkoutParameters.PaymentMethodType
import ru.yoomoney.sdk.kassa.payments.checkoutParameters.PaymentParameters
import ru.yoomoney.sdk.kassa.payments.checkoutParameters.SavePaymentMethod

class MainFragment : BaseFragment<FragmentMainBinding, MainViewModel>(),
  MainNavigator,
  OnMapReadyCallback,
  NavigationView.OnNavigationItemSelectedListener {

  private var configAlert: ConfigErrorDialog? = null
  private var isRideCheckout: Boolean = false
  private var isRideYendex: Boolean = false
  private var vehicleCheckout: Vehicle? = null
  private var vehicleYendex: Vehicle? = null
  private var paymentMethodsList: ArrayList<PaymentMethod>? = null
  private var type: String? = null

  private val appConfigurationObserver: Observer<Result<BaseResponse<Config?>?>?> =
    Observer { result ->
      when (result) {
        is Result.Loading -> {
          showLoading()
        }

        is Result.Success -> {
          hideLoading()
          onUserConfigSuccess()
        }

        is Result.Error -> {
          //error
          hideLoading()
          onUserConfigFail()
        }
      }
    }

  private val checkoutPaymentActivityResultLauncher1 = registerForActivityResult(
    ActivityResultContracts.StartActivityForResult()
  )
  { result ->
    if (result.resultCode == Activity.RESULT_OK) {
      // In the ride flow the user is asked whether to start a ride; otherwise the paid deposit
      // leads straight to reserving the vehicle.
      if (isRideCheckout) {
        onShowDialog(
          title = getString(R.string.app_name),
          message = getString(R.string.yandex_success_msg),
          okBtnTitle = getString(R.string.dialog_ok),
          okListener = {
            viewModel.session.setIsDepositPaid(true)
            onShowDialog(
              title = getString(R.string.app_name),
              message = getString(R.string.ride_req_message),
              okBtnTitle = getString(R.string.dialog_cancel),
              cancelBtnTitle = getString(R.string.home_ride),
              cancelListener = {
                if (vehicleCheckout != null && vehicleCheckout?.qrCode != null) {
                  val bundle = Bundle()
                  bundle.putString("qrCode", vehicleCheckout?.qrCode)
                  bundle.putParcelableArrayList("paymentMethodsList", paymentMethodsList)
                  // Dialog callbacks can run after the fragment is detached, when
                  // findNavController would fail.
                  if (isAdded) {
                    findNavController().navigateSafe(
                      R.id.action_mainFragment_to_qrCodeFragment,
                      bundle
                    )
                  }
                } else {
                  findNavController().navigateSafe(R.id.action_mainFragment_to_qrCodeFragment)
                }
              })
          })
      } else {
        viewModel.session.setIsDepositPaid(true)
        onShowDialog(
          title = "Meldalin",
          message = getString(R.string.yandex_success_msg),
          okBtnTitle = getString(R.string.dialog_ok),
          okListener = {
            viewModel.session.setIsDepositPaid(true)
            vehicleCheckout?.let {
              onReserve(it)
            }
          })
      }
    } else {
      // Any result other than RESULT_OK is reported as a payment issue.
      onShowDialog(
        title = getString(R.string.app_name),
        message = getString(R.string.there_is_some_issue_with_payment),
        okBtnTitle = getString(R.string.dialog_ok),
        okListener = {
        })
    }
  }

  override fun onUserConfigSuccess() {
    if (isAdded) {
      // Clearing configAlert after a dismiss lets a later failure show a fresh dialog, since
      // onUserConfigFail only builds one while the field is null.
      if (configAlert != null && configAlert?.getDialog() != null && configAlert?.getDialog()
          ?.isShowing == true
      ) {
        configAlert?.dismiss()
        configAlert = null
      }
      val config = viewModel.session.config
      if (config != null) {
        // Payment methods are loaded only for a signed-in user with a non-empty token; the list is
        // passed on to the QR code screen.
        if (viewModel.session.auth != null &&(viewModel.session.auth?.token?.length ?: 0) > 0) {
          meldalinApp.paymentMethod.observe(viewLifecycleOwner) { result ->
              paymentMethodsList = result as ArrayList<PaymentMethod>
          }
        }

        setConfigData()
        // Any paymentType other than 2, 3 or 4 falls back to Stripe.
        when (config.paymentType) {
          2 -> {
            type = "Yandex"
          }

          3 -> {
            type = "ThirdParty"
          }

          4 -> {
            type = "Checkout"
          }

          else -> {
            type = "Stripe"
          }
        }
      }
    }

  }

  override fun onUserConfigFail() {
    // The null check keeps repeated failures from stacking several retry dialogs.
    if (isAdded && configAlert == null) {
      configAlert = ConfigErrorDialog.newInstance().apply {
        setSession(this@MainFragment.viewModel.session)
        setMessage(
          this@MainFragment.getString(
            R.string.unable_to_connect_to,
            this@MainFragment.getString(R.string.app_name)
          )
        )
        setOkButton(this@MainFragment.getString(R.string.retry))
        setCancelable(false)
        setOnListener(object : ConfigErrorDialog.OnListener {
          override fun onSubmit() {
            val latLng: LatLng? = App.instance.latLng
            // Without a known location, tapping retry sends no request.
            if (latLng != null) {
              val `object` = JsonObject()
              `object`.addProperty("latitude", latLng.latitude)
              `object`.addProperty("longitude", latLng.longitude)
              // The same observer is reused, so a retry drives the loading state and the success
              // or failure handlers exactly like the first request.
              this@MainFragment.viewModel.getAppConfiguration(meldalinApi.userConfigurationAsync(`object`))
                .observe(this@MainFragment.viewLifecycleOwner, appConfigurationObserver)
            }
          }
        })
      }

      // The dialog is hosted by childFragmentManager, so it is tied to this fragment's lifecycle.
      configAlert?.show(childFragmentManager, "AlertDialog")
    }
  }

  fun onPayDepositViaYandex(vehicle: Vehicle?, isRide: Boolean) {
    // Kept in fields because the tokenize and 3-D Secure results arrive later in separate
    // callbacks, which read them to choose between starting a ride and reserving the vehicle.
    isRideYendex = isRide
    vehicleYendex = vehicle
    val walletData = viewModel.session.walletData
    if (walletData != null) {
      val config = viewModel.session.config
      if (config != null) {
        val value = walletData.walletDetails.rawOrganizationDeposit
        // The deposit is charged in roubles; BigDecimal.valueOf keeps the double's decimal form,
        // so 300.5 becomes 300.5 rather than a long binary expansion.
        val amount = Amount(
          BigDecimal.valueOf(value),
          Currency.getInstance("RUB")
        )
        val paymentParameters = PaymentParameters(
          amount = amount,
          title = getString(R.string.deposit),
          subtitle = getString(R.string.please_proceed_with_deposit),
          clientApplicationKey = config.yandexSecretKey ?: "",
          shopId = config.yandexShopId ?: "",
          savePaymentMethod = SavePaymentMethod.OFF,
          paymentMethodTypes = Constant.PAYMENTMETHODTYPES as Set<PaymentMethodType>,
        )
        // With no host activity there is no intent to launch, and the payment sheet is silently
        // skipped.
        val checkoutByYandex = getLifecycleActivity()?.let {
          Checkout.createTokenizeIntent(
            it,
            paymentParameters
          )
        }
        if (checkoutByYandex != null) {
          yandexTokenizeCallback.launch(checkoutByYandex)
        }
      }
    }
  }

  /**
   * Activity result launchers are registered as property initializers so registration happens
   * before the fragment is created, as the Activity Result API requires.
   */
  private var yandex3dSecureCallback = registerForActivityResult(
    ActivityResultContracts.StartActivityForResult()
  )
  { result ->
    when (result.resultCode) {
      Activity.RESULT_OK -> {
        if (isRideYendex) {
          onShowDialog(
            title = getString(R.string.app_name),
            message = getString(R.string.yandex_success_msg),
            okBtnTitle = getString(R.string.dialog_ok),
            okListener = {
              viewModel.session.setIsDepositPaid(true)
              onShowDialog(
                title = getString(R.string.app_name),
                message = getString(R.string.ride_req_message),
                okBtnTitle = getString(R.string.dialog_cancel),
                cancelBtnTitle = getString(R.string.home_ride),
                cancelListener = {
                  if (vehicleYendex != null && vehicleYendex?.qrCode != null) {
                    val bundle = Bundle()
                    bundle.putString("qrCode", vehicleYendex?.qrCode)
                    bundle.putParcelableArrayList("paymentMethodsList", paymentMethodsList)
                    if (isAdded) {
                      findNavController().navigateSafe(
                        R.id.action_mainFragment_to_qrCodeFragment,
                        bundle
                      )
                    }
                  } else {
                    findNavController().navigateSafe(MainFragmentDirections.actionMainFragmentToQrCodeFragment())
                  }
                })
            })

        } else {
          viewModel.session.setIsDepositPaid(true)
          onShowDialog(
            title = "Meldalin",
            message = getString(R.string.yandex_success_msg),
            okBtnTitle = getString(R.string.dialog_ok),
            okListener = {
              viewModel.session.setIsDepositPaid(true)
              vehicleYendex?.let {
                onReserve(it)
              }
            })
        }
      }
      Activity.RESULT_CANCELED -> {
        //user canceled
        onShowDialog(
          title = getString(R.string.app_name),
          message = getString(R.string.there_is_some_issue_with_payment),
          okBtnTitle = getString(R.string.dialog_ok),
          okListener = {
          })
      }
      // Code 1 is Activity.RESULT_FIRST_USER; it is handled like a cancel. Any other unlisted code
      // shows nothing.
      1 -> {
        // issue with payment
        onShowDialog(
          title = getString(R.string.app_name),
          message = getString(R.string.there_is_some_issue_with_payment),
          okBtnTitle = getString(R.string.dialog_ok),
          okListener = {
          })
      }
    }
  }

  private val yandexTokenizeCallback = registerForActivityResult(
    ActivityResultContracts.StartActivityForResult()
  )
  { result ->
    when (result.resultCode) {
      Activity.RESULT_OK -> {
        // The returned intent carries the tokenization result; its first component is the payment
        // token forwarded to the server below, with isYandex set so the deposit is routed to this
        // provider.
        val tokenization = Checkout.createTokenizationResult(result.data!!)
        val component1 = tokenization.component1()
        val walletData = viewModel.session.walletData
        if (walletData != null) {
          val `object` = JsonObject()
          `object`.addProperty("paymentToken", component1)
          `object`.addProperty("isIdealPayment", false)
          `object`.addProperty("isYandex", true)
          `object`.addProperty("amount", walletData.walletDetails.rawDeposit)
          viewModel.userAddDepositMoney(
            `object`, isRideYendex,
            vehicleYendex, vehicleYendex?.qrCode, null, null
          )
        }
      }
      Activity.RESULT_CANCELED -> {
        //user canceled
        onShowDialog(
          title = getString(R.string.app_name),
          message = getString(R.string.there_is_some_issue_with_payment),
          okBtnTitle = getString(R.string.dialog_ok),
          okListener = {
          })
      }
    }
  }
}
