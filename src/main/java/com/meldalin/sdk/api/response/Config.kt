/*
 * Holds one configuration response decoded by Gson, mapping each snake_case JSON key named in
 * @SerializedName to a camelCase Kotlin property. The class only carries data: it has no methods
 * of its own, and callers read or reassign its public var properties after decoding. Values fall
 * into flags stored as Int, text and URL strings, nested lists of FeedbackOption and BannerDetail,
 * and a few numeric settings.
 */
package com.meldalin.sdk.api.response

import com.google.gson.annotations.SerializedName

/**
 * Every constructor parameter has a default, so Kotlin also generates a no-argument constructor;
 * Gson can build the object through it, which means a key missing from the JSON keeps the default
 * shown here rather than being left unset. Most flags default to 0, but paymentType (read from
 * "new_payment_type") defaults to 1, and androidVersion defaults to null. So a payload lacking
 * both keys yields paymentType 1 and androidVersion null, while every other flag reads 0. The two
 * current-version fields are strings that default to "0", so any version comparison must parse
 * them first. Lists default to empty, so iterating them needs no null check when the key is
 * absent. Being a data class, equals, hashCode and copy cover all properties, so two configs are
 * equal only when every field matches.
 */
data class Config(
    @SerializedName("is_email")
    var isEmail: Int = 0,
    @SerializedName("is_gender")
    var isGender: Int = 0,
    @SerializedName("is_identity_verification")
    var isIdentityVerification: Int = 0,
    @SerializedName("faq_url")
    var faqUrl: String = "",
    @SerializedName("terms_url")
    var termsUrl: String? = "",
    @SerializedName("privacy_policy_url")
    var privacyPolicyUrl: String? = "",
    @SerializedName("play_store_url")
    var playStoreUrl: String? = "",
    @SerializedName("how_to_ride_url")
    var howToRideUrl: String? = "",
    @SerializedName("is_how_to_ride")
    var isHowToRide: Int = 0,
    @SerializedName("feedback_options")
    var feedbackOptions: List<FeedbackOption> = listOf(),
    @SerializedName("is_push_notification")
    var isPushNotification: Int = 0,
    @SerializedName("ios_force_update")
    var iosForceUpdate: Int = 0,
    @SerializedName("android_force_update")
    var androidForceUpdate: Int = 0,
    @SerializedName("current_version_ios")
    var currentVersionIos: String = "0",
    @SerializedName("current_version_android")
    var currentVersionAndroid: String = "0",
    @SerializedName("release_note_ios")
    var releaseNoteIos: String = "",
    @SerializedName("release_note_android")
    var releaseNoteAndroid: String = "",
    @SerializedName("support_bucket_name")
    var supportBucketName: String = "",
    @SerializedName("bucket_name")
    var bucketName: String = "",
    @SerializedName("bucket_region")
    var bucketRegion: String = "",
    @SerializedName("bucket_key")
    var bucketKey: String = "",
    @SerializedName("bucket_folder")
    var bucketFolder: String = "",
    @SerializedName("bucket_access")
    var bucketAccess: String = "",
    @SerializedName("bucket_secret")
    var bucketSecret: String = "",
    @SerializedName("user_pool_id")
    var userPoolId: String = "",
    @SerializedName("proximity_radius")
    var proximityRadius: Int? = 0,
    @SerializedName("min_ride_location_track_meters")
    var minRideLocationTrackMeters: Int = 0,
    @SerializedName("is_pause_ride")
    var isPauseRide: Int = 0,
    @SerializedName("multi_ride")
    var multiRide: Int = 0,
    @SerializedName("is_ideal_payment")
    var isIdealPayment: Int? = 0,
    @SerializedName("image_verification_parking")
    var imageVerificationParking: Int = 0,
    @SerializedName("support_image_verification")
    var supportImageVerification: Int = 0,
    @SerializedName("stripe_publishable_key")
    var stripePublishableKey: String? = "",
    @SerializedName("checkout_publishable_key")
    var checkoutPublishableKey: String? = "",
    @SerializedName("vehicle_reservation_price")
    var vehicleReservationPrice: String = "",
    @SerializedName("show_private_fleet")
    var showPrivateFleet: Int? = 0,
    @SerializedName("is_multi_currency")
    var isMultiCurrency: Int? = 0,
    @SerializedName("is_refer_friend_enable")
    var isReferFriendEnable: Int? = 0,
    @SerializedName("theme_url")
    var themeUrl: String = "",
    @SerializedName("service_agreement_url")
    var serviceAgreementUrl: String? = "",
    @SerializedName("default_fleet")
    var defaultFleet: Int = 0,
    @SerializedName("banner_details")
    var bannerDetails: List<BannerDetail> = listOf(),
    @SerializedName("new_payment_type")
    var paymentType: Int? = 1,
    @SerializedName("magic_link")
    var magicLink: Int = 0,
    @SerializedName("is_keep_available")
    var isKeepAvailable: Int?=0,
    @SerializedName("is_dft_enabled")
    var isDFTEnabled:Int?=0,
    @SerializedName("is_bancontact_payment")
    var isBancontactPayment:Int?=0,
    @SerializedName("yandex_secret_key")
    var yandexSecretKey:String?="",
    @SerializedName("yandex_shop_id")
    var yandexShopId:String?="",
    @SerializedName("support_email")
    var supportEmail: String? = "",
    @SerializedName("veriff_base_url")
    var veriffBaseUrl: String = "",
    @SerializedName("veriff_x_auth_token")
    var veriffXAuthToken: String = "",
    @SerializedName("third_party_payment_redirect_url")
    var thirdPartyPaymentRedirectUrl: String? = "",
    @SerializedName("support_url")
    var supportUrl: String? = "",
    @SerializedName("quick_topup_amounts")
    var quickTopupAmounts: List<String> = listOf(),
    @SerializedName("is_google_payment")
    var isGooglePay: Int? = 0,
    @SerializedName("is_checkout_cvv_required")
    var isCheckoutCvvRequired: Int? = 0,
    @SerializedName("android_url_staging")
    var androidUrlStaging: String = "",
    @SerializedName("android_url_live")
    var androidUrlLive: String = "",
    @SerializedName("android_version")
    var androidVersion: Int? = null,
)
