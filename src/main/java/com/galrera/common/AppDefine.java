/*
 * Holds integer codes. The NativeType values tag messages sent to Unity through NativePlugin.
 * NativeTypeInAppPurchase also serves as the request code that InAppBillingManager passes to
 * launchPurchaseFlow, so it must differ from any other activity request code in use.
 */
package com.galrera.common;

public class AppDefine {

	public static final int RequestPlayServicesResolution = 11000;
	public static final int RequestPermissionApiGoogleGames = 12000;

	public static final int NativeTypePushToken = 100;

	public static final int NativeTypeGoogleAcountSign = 110;
	public static final int NativeTypeGoogleAchievements = 111;

	public static final int NativeTypeZenmetroLogin = 200;
	public static final int NativeTypeZenmetroTransferAcount = 201;
	public static final int NativeTypeZenmetroTokenCheck = 202;
	public static final int NativeTypeZenmetroTransferComplete = 203;

	public static final int NativeTypeInAppPurchase = 1000;
	public static final int NativeTypeInAppPurchaseQuery = 1001;
	public static final int NativeTypeInviteEmail = 1100;
	public static final int NativeTypeInvitePhoneNumber = 1200;
	public static final int NativeTypeLayerBackAction = 2000;
}
