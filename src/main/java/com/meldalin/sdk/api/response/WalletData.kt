/*
 * Gson models shared by the plain and multi-currency wallet answers.
 */
package com.meldalin.sdk.api.response

import com.google.gson.annotations.SerializedName

data class WalletData(
    @SerializedName("wallet_details")
    var walletDetails: WalletDetails = WalletDetails()
)

/**
 * rawBalance and rawDeposit stay null when absent, while the organisation deposit and the deposit
 * flag default to 0.0 and false.
 */
data class WalletDetails(
    @SerializedName("raw_balance")
    var rawBalance: Double? = null,
    @SerializedName("raw_deposit")
    var rawDeposit: Double? = null,
    @SerializedName("raw_organization_deposit")
    var rawOrganizationDeposit: Double = 0.0,
    @SerializedName("is_deposit_paid")
    var isDepositPaid: Boolean = false
)
