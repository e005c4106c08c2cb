/*
 * Wraps the SDK's OAuth, account and upload requests behind one process-wide instance that callers
 * get through getInstance and configure with initialize, whose stored application context each
 * request uses to build its service. Each request method checks its input, enqueues a Retrofit
 * call asynchronously, and routes the reply through handleSuccess or handleFailure, which report
 * it to the supplied listener as onAuthResponseSuccess or as onAuthResponseFail with an ErrorCode
 * code and message. The language, nation and client ID kept by initialize also feed getLoadUrl,
 * which builds login and transfer page addresses, and showDialog, which picks localized button
 * text. uninitialize clears language, nation and orientation and reopens initialize so new values
 * can be applied.
 */
package com.zenmetro.android.sdk.oauth.live;

import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.os.NetworkOnMainThreadException;
import android.text.ClipboardManager;
import android.text.TextUtils;
import android.view.View;

import com.zenmetro.android.sdk.oauth.R;
import com.zenmetro.android.sdk.oauth.common.Config;
import com.zenmetro.android.sdk.oauth.common.ErrorCode;
import com.zenmetro.android.sdk.oauth.common.LocaleHelper;
import com.zenmetro.android.sdk.oauth.common.ServerUrl;
import com.zenmetro.android.sdk.oauth.common.ServiceType;
import com.zenmetro.android.sdk.oauth.dialog.ScrollDialog;
import com.zenmetro.android.sdk.oauth.model.OAuthResponse;
import com.zenmetro.android.sdk.oauth.network.ApiServices;
import com.google.gson.stream.MalformedJsonException;

import java.io.Serializable;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.HttpException;
import retrofit2.Response;

public class ZenmetroOAuthLibrary
{
    /**
     * Language codes accepted by initialize; LANG_EN is also the fallback when no language is
     * given or after uninitialize blanks it.
     */
    public static final String LANG_KO = "ko";
    public static final String LANG_JA = "ja";
    public static final String LANG_EN = "en";


    /**
     * Orientation values a caller can pass to initialize; the string is stored as given and
     * returned by getScreenOrientation without being checked against these.
     */
    public static final String PORTRAIT = "PORTRAIT";
    public static final String LANDSCAPE = "LANDSCAPE";

    /**
     * Receives the outcome of each request method, either from the Retrofit callback or directly
     * on the calling thread when a token argument is blank.
     */
    public interface OAuthListener extends Serializable
    {
        void onAuthResponseSuccess(OAuthResponse response);
        void onAuthResponseFail(String errorCode, String errorMessage);
    }

    /**
     * Volatile so that the double-checked creation in getInstance publishes a fully constructed
     * object to other threads.
     */
    private static volatile ZenmetroOAuthLibrary instance = null;

    /**
     * Holds the application context taken from the caller's context, so the instance keeps no
     * reference to a screen; null until initialize runs.
     */
    private Context mContext;
    private String mClientID;
    /**
     * Raw values set by initialize and blanked by uninitialize; the getters substitute en and us
     * for blanks, but getLoadUrl appends these fields unchanged.
     */
    private String mLangType;
    private String mNationType;

    /**
     * Calls that uninitialize cancels; initialize replaces it with a new empty list on every call
     * and uninitialize sets it to null.
     */
    private List<Call> mCalls;

    /** initialize 호출여부를 판단하기 위한 플래그 */
    private AtomicBoolean mIsInit = new AtomicBoolean(false);

    /**
     * The dialog opened by the latest showDialog call; set back to null when its confirm button is
     * pressed.
     */
    private ScrollDialog mSDKCommonDialog;

    /**
     * Starts empty, set by the first initialize of a cycle and reset to empty by uninitialize.
     */
    private String screenOrientation = "";

    private ZenmetroOAuthLibrary()
    {
    }

    public static ZenmetroOAuthLibrary getInstance()
    {
        if (instance == null)
        {
            // The second null check inside the lock stops two threads that both saw null from each
            // creating an instance.
            synchronized (ZenmetroOAuthLibrary.class)
            {
                if (instance == null)
                {
                    instance = new ZenmetroOAuthLibrary();
                }
            }
        }
        return instance;
    }

    public void initialize(
            Context context, String clientID,
            String nationType, String langType, String screenOrientation
    )
    {
        // getAndSet returns the previous flag, so only the first call after construction or
        // uninitialize stores the arguments; initialize(ctx, "a", "kr", "ko", ...) followed by
        // initialize(ctx, "b", "us", "en", ...) keeps a, kr and ko.
        if ( ! mIsInit.getAndSet(true) )
        {
            mContext = context.getApplicationContext();
            mClientID = clientID;
            // Null or empty language becomes en, and null or empty nation becomes us, so the
            // stored fields are non-blank until uninitialize.
            if ( TextUtils.isEmpty(langType) )
            {
                mLangType = LANG_EN;
            }
            else
            {
                mLangType = langType;
            }

            if ( TextUtils.isEmpty(nationType) )
            {
                mNationType = "us";
            }
            else
            {
                mNationType = nationType;
            }

            this.screenOrientation = screenOrientation;
        }

        // Runs outside the guard, so every initialize call, repeated ones included, starts a fresh
        // empty call list.
        mCalls = new ArrayList<Call>();
    }

    public boolean hasClientID()
    {
        // uninitialize does not clear mClientID, so this stays true after uninitialize once an ID
        // was stored.
        return ! TextUtils.isEmpty(mClientID);
    }

    public String getLangType()
    {
        // The fallback covers the empty string uninitialize writes, so callers always get a
        // language code.
        return TextUtils.isEmpty(mLangType) ? LANG_EN : mLangType;
    }

    public String getNationType()
    {
        return TextUtils.isEmpty(mNationType) ? "us" : mNationType;
    }

    public String getScreenOrientation()
    {
        return screenOrientation;
    }

    /**
     * Completes a transfer with the given provider type, transfer token and user id and reports the
     * outcome to the listener.
     */
    public void transferComplete(String providerType, String transferToken, String userId, final OAuthListener oAuthListener)
    {
        // The outcome is reported asynchronously from the Retrofit callback; the method returns
        // right after enqueuing.
        ApiServices.getOAuthService(mContext).completeTransfer(providerType, transferToken, userId).enqueue(new Callback<OAuthResponse>()
        {
            @Override
            public void onResponse(Call<OAuthResponse> call, Response<OAuthResponse> response)
            {
                // isSuccessful accepts any 2xx, so the extra 200 check sends other codes such as
                // 204 to handleFailure, where the wrapped HttpException ends as unexpected_error.
                if ( response.isSuccessful() && 200 == response.code() )
                {
                    OAuthResponse oAuthResponse = response.body();
                    handleSuccess(oAuthListener, oAuthResponse);
                }
                else
                {
                    handleFailure(call, new HttpException(response), oAuthListener);
                }
            }

            @Override
            public void onFailure(Call<OAuthResponse> call, Throwable t)
            {
                // The stack trace is printed before the throwable is mapped to an error code, so
                // the original cause stays visible in the log.
                t.printStackTrace();
                handleFailure(call, t, oAuthListener);
            }
        });
    }

    /**
     * Sends multipart parts through the story service; unlike the other requests, a non-200 reply
     * becomes file_uploading_failed directly, while transport failures still go through
     * handleFailure.
     */
    public void upload(String nation, String lang, String cafeAliasID, String userAgent, String csrfToken, String fpau, Map<String, RequestBody> map, final OAuthListener oAuthListener)
    {
        ApiServices.getStoryService(mContext).uploadFile(nation, lang, cafeAliasID, userAgent, csrfToken, fpau, map).enqueue(new Callback<OAuthResponse>()
        {
            @Override
            public void onResponse(Call<OAuthResponse> call, Response<OAuthResponse> response)
            {
                if ( response.isSuccessful() && 200 == response.code() )
                {
                    OAuthResponse oAuthResponse = response.body();
                    // An upload only counts as successful when the result carries a non-blank
                    // cafeUploadPathFileName; a missing result or file name is reported as
                    // file_uploading_failed.
                    if (oAuthResponse.result == null || oAuthResponse.result.cafeUploadPathFileName == null || oAuthResponse.result.cafeUploadPathFileName.trim().length() <= 0)
                    {
                        oAuthListener.onAuthResponseFail(ErrorCode.file_uploading_failed.getCode(), ErrorCode.file_uploading_failed.getMessage());
                    }
                    else
                    {
                        if (oAuthListener != null)
                        {
                            oAuthListener.onAuthResponseSuccess(oAuthResponse);
                        }
                    }
                }
                else
                {
                    // Any HTTP status other than 200 gives file_uploading_failed, whatever the
                    // body holds.
                    oAuthListener.onAuthResponseFail(ErrorCode.file_uploading_failed.getCode(), ErrorCode.file_uploading_failed.getMessage());
                }
            }

            @Override
            public void onFailure(Call<OAuthResponse> call, Throwable t)
            {
                t.printStackTrace();
                handleFailure(call, t, oAuthListener);
            }
        });
    }

    /**
     * Checks a player token with the OAuth service; a 200 reply whose error field is set is still
     * reported as a failure by handleSuccess.
     */
    public void tokenCheck(String providerType, String playerToken, final OAuthListener oAuthListener)
    {
        // A null, empty or whitespace-only token such as "  " fails at once with invalid_token on
        // the calling thread, and no request is sent.
        if ( playerToken == null || playerToken.trim().length() <= 0 )
        {
            oAuthListener.onAuthResponseFail(ErrorCode.invalid_token.getCode(), ErrorCode.invalid_token.getMessage());
            return;
        }

        Call<OAuthResponse> tokenCheckCall = ApiServices.getOAuthService(mContext).checkToken(providerType, playerToken);
        tokenCheckCall.enqueue(new Callback<OAuthResponse>()
        {
            @Override
            public void onResponse(Call<OAuthResponse> call, Response<OAuthResponse> response)
            {
                if ( response.isSuccessful() && 200 == response.code() )
                {
                    OAuthResponse oAuthResponse = response.body();
                    handleSuccess(oAuthListener, oAuthResponse);
                }
                else
                {
                    handleFailure(call, new HttpException(response), oAuthListener);
                }
            }

            @Override
            public void onFailure(Call<OAuthResponse> call, Throwable t)
            {
                handleFailure(call, t, oAuthListener);
            }
        });
    }

    /**
     * Fetches SDK account info for a token from the account service, with the same blank-token
     * check and reply handling as tokenCheck.
     */
    public void userInfo(String providerType, String playerToken, final OAuthListener oAuthListener)
    {
        if ( playerToken == null || playerToken.trim().length() <= 0 )
        {
            oAuthListener.onAuthResponseFail(ErrorCode.invalid_token.getCode(), ErrorCode.invalid_token.getMessage());
            return;
        }

        Call<OAuthResponse> userInfoCall = ApiServices.getAccountService(mContext).getSdkInfo(providerType, playerToken);
        userInfoCall.enqueue(new Callback<OAuthResponse>()
        {
            @Override
            public void onResponse(Call<OAuthResponse> call, Response<OAuthResponse> response) {
                if ( response.isSuccessful() && 200 == response.code() )
                {
                    OAuthResponse oAuthResponse = response.body();
                    handleSuccess(oAuthListener, oAuthResponse);
                }
                else
                {
                    handleFailure(call, new HttpException(response), oAuthListener);
                }
            }

            @Override
            public void onFailure(Call<OAuthResponse> call, Throwable t) {
                handleFailure(call, t, oAuthListener);
            }
        });
    }

    public void showDialog(Context context, String message)
    {
        // Nothing is shown for an empty message or a missing context.
        if (TextUtils.isEmpty(message) || context == null)
        {
            return;
        }

        // The button text uses the configured language, or en when none is set, regardless of the
        // device locale.
        Resources resources = LocaleHelper.getLocalizedResources(context, ZenmetroOAuthLibrary.getInstance().getLangType());
        // Only one dialog is kept: a dialog still on screen is closed before its replacement is
        // built.
        if (mSDKCommonDialog != null && mSDKCommonDialog.isShowing())
        {
            mSDKCommonDialog.dismiss();
        }
        mSDKCommonDialog = new ScrollDialog(context, "", message, resources.getString(R.string.btn_txt_confirm), new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Clearing the field after dismissal lets the next showDialog skip the dismiss
                // step.
                mSDKCommonDialog.dismiss();
                mSDKCommonDialog = null;
            }
        });
        mSDKCommonDialog.show();
        // With cancelable off, back presses and outside touches do not close the dialog, so the
        // confirm button is the only way to close it.
        mSDKCommonDialog.setCancelable(false);
    }

    /**
     * Signs the token out through the OAuth service; a blank token fails with invalid_token before
     * any request.
     */
    public void logout(String playerToken, final OAuthListener oAuthListener)
    {
        if ( playerToken == null || playerToken.trim().length() <= 0 )
        {
            oAuthListener.onAuthResponseFail(ErrorCode.invalid_token.getCode(), ErrorCode.invalid_token.getMessage());
            return;
        }

        Call<OAuthResponse> logoutCall = ApiServices.getOAuthService(mContext).signOut(playerToken);
        logoutCall.enqueue(new Callback<OAuthResponse>()
        {
            @Override
            public void onResponse(Call<OAuthResponse> call, Response<OAuthResponse> response)
            {
                if ( response.isSuccessful() && 200 == response.code() )
                {
                    OAuthResponse oAuthResponse = response.body();
                    handleSuccess(oAuthListener, oAuthResponse);
                }
                else
                {
                    handleFailure(call, new HttpException(response), oAuthListener);
                }
            }

            @Override
            public void onFailure(Call<OAuthResponse> call, Throwable t)
            {
                handleFailure(call, t, oAuthListener);
            }
        });
    }

    /**
     * 초기화
     */
    public void uninitialize()
    {
        // Reopening the flag lets the next initialize store new values; the client ID and context
        // are left as they are.
        mIsInit.set(false);
        screenOrientation = "";
        mLangType = "";
        mNationType = "";

        if ( mCalls != null && mCalls.size() > 0 )
        {
            // Null entries are skipped, and a NetworkOnMainThreadException from cancel is logged
            // so the remaining calls are still cancelled.
            for ( Call call : mCalls )
            {
                if ( call == null )
                {
                    continue;
                }

                try
                {
                    call.cancel();
                }
                catch ( NetworkOnMainThreadException e )
                {
                    e.printStackTrace();
                }
            }

            mCalls.clear();
        }
        // The list stays null until initialize creates a new one.
        mCalls = null;
    }

    /**
     * 클립보드 텍스트 읽기
     */
    public String getClipboardString()
    {
        // Returned unchanged when the clipboard is empty or holds no text.
        String text = "";
        // Devices below Honeycomb only have the text-only clipboard service; later ones use the
        // clip-based service.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
        {
            ClipboardManager clipboardManager = (ClipboardManager) mContext.getSystemService(Context.CLIPBOARD_SERVICE);
            // getText can return null on an empty clipboard; the resulting exception is caught and
            // text stays empty.
            try
            {
                text = clipboardManager.getText().toString();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        else
        {
            android.content.ClipboardManager clipboardManager = (android.content.ClipboardManager) mContext.getSystemService(Context.CLIPBOARD_SERVICE);
            // getPrimaryClip is null when nothing has been copied; otherwise only its first item
            // is read.
            if (clipboardManager.getPrimaryClip() != null)
            {
                // A clip item may hold only a URI or an intent, without text
                CharSequence clipText = clipboardManager.getPrimaryClip().getItemAt(0).getText();
                if (clipText != null)
                {
                    text = clipText.toString();
                }
            }
        }

        return text;
    }

    /**
     * Maps a transport or HTTP failure to one of three error codes and reports it to the listener
     * if one is given.
     */
    private void handleFailure(Call<OAuthResponse> call, Throwable t, OAuthListener oAuthListener)
    {
        String errorCode;
        String errorMessage;

        // Timeouts and failed host lookups become network_unavailable, a MalformedJsonException
        // from parsing becomes invalid_request, and anything else, including the HttpException
        // built for non-200 replies, becomes unexpected_error.
        if (t instanceof SocketTimeoutException || t instanceof UnknownHostException)
        {
            errorCode = ErrorCode.network_unavailable.getCode();
            errorMessage = ErrorCode.network_unavailable.getMessage();
        }
        else if (t instanceof MalformedJsonException)
        {
            errorCode = ErrorCode.invalid_request.getCode();
            errorMessage = ErrorCode.invalid_request.getMessage();
        }
        else
        {
            errorCode = ErrorCode.unexpected_error.getCode();
            errorMessage = ErrorCode.unexpected_error.getMessage();
        }

        if (null != oAuthListener)
        {
            oAuthListener.onAuthResponseFail(errorCode, errorMessage);
        }
    }

    /**
     * Turns a 200 body into a success or failure: a missing body becomes unexpected_error, a set
     * error field becomes a failure, and otherwise the body is passed on as a success.
     */
    private void handleSuccess(OAuthListener oAuthListener, OAuthResponse oAuthResponse)
    {
        if (oAuthResponse == null)
        {
            if (oAuthListener != null)
            {
                oAuthListener.onAuthResponseFail(ErrorCode.unexpected_error.getCode(), ErrorCode.unexpected_error.getMessage());
            }
        }
        else    // oAuthResponse != null
        {
            // An error made only of whitespace, such as " ", counts as no error, so that response
            // goes to onAuthResponseSuccess.
            if ( ! TextUtils.isEmpty(oAuthResponse.error) && oAuthResponse.error.trim().length() > 0 )
            {
                String errCode = oAuthResponse.error;
                String errMsg = "";

                // The server's error_description is preferred; when it is blank the message is
                // looked up from the error code, so error "invalid_token" with no description gets
                // ErrorCode's message for that name.
                if ( ! TextUtils.isEmpty(oAuthResponse.error_description) && oAuthResponse.error_description.trim().length() > 0 )
                {
                    errMsg = oAuthResponse.error_description;
                }
                else
                {
                    errMsg = ErrorCode.getMessageByName(errCode);
                }

                oAuthListener.onAuthResponseFail(errCode, errMsg);
            }
            else
            {
                if (oAuthListener != null)
                {
                    oAuthListener.onAuthResponseSuccess(oAuthResponse);
                }
            }
        }
    }

    /**
     * Builds a page address for the given service; for every login and transfer type the pattern
     * is base URL, then client ID, then the lang and nation parameters.
     */
    String getLoadUrl(ServiceType serviceType)
    {
        StringBuilder sb = new StringBuilder();

        switch (serviceType)
        {
            case LOGIN_ZENMETRO:
                // Config.enabled chooses the staging base URL; otherwise the live one is used.
                if (Config.enabled)
                {
                    sb.append(ServerUrl.LOGIN_ZENMETRO_STAGING.getUrl());
                    // The client ID follows the base URL directly, so with ID abc, lang ko and
                    // nation kr the address ends in abc&lang=ko&nation=kr.
                    sb.append(mClientID);
                    // The raw fields are appended, so after uninitialize the address ends in
                    // &lang=&nation= rather than the en and us defaults.
                    sb.append("&lang=").append(mLangType);
                    sb.append("&nation=").append(mNationType);
                }
                else
                {
                    sb.append(ServerUrl.LOGIN_ZENMETRO_LIVE.getUrl());
                    sb.append(mClientID);
                    sb.append("&lang=").append(mLangType);
                    sb.append("&nation=").append(mNationType);
                }
                break;

            case LOGIN_FACEBOOK:
                if (Config.enabled)
                {
                    sb.append(ServerUrl.LOGIN_FACEBOOK_STAGING.getUrl());
                    sb.append(mClientID);
                    sb.append("&lang=").append(mLangType);
                    sb.append("&nation=").append(mNationType);
                }
                else
                {
                    sb.append(ServerUrl.LOGIN_FACEBOOK_LIVE.getUrl());
                    sb.append(mClientID);
                    sb.append("&lang=").append(mLangType);
                    sb.append("&nation=").append(mNationType);
                }
                break;

            case LOGIN_GOOGLE:
                if (Config.enabled)
                {
                    sb.append(ServerUrl.LOGIN_GOOGLE_STAGING.getUrl());
                    sb.append(mClientID);
                    sb.append("&lang=").append(mLangType);
                    sb.append("&nation=").append(mNationType);
                }
                else
                {
                    sb.append(ServerUrl.LOGIN_GOOGLE_LIVE.getUrl());
                    sb.append(mClientID);
                    sb.append("&lang=").append(mLangType);
                    sb.append("&nation=").append(mNationType);
                }
                break;

            case TRANSFER_ZENMETRO:
                if (Config.enabled)
                {
                    sb.append(ServerUrl.TRANSFER_ZENMETRO_STAGING.getUrl());
                    sb.append(mClientID);
                    sb.append("&lang=").append(mLangType);
                    sb.append("&nation=").append(mNationType);
                }
                else
                {
                    sb.append(ServerUrl.TRANSFER_ZENMETRO_LIVE.getUrl());
                    sb.append(mClientID);
                    sb.append("&lang=").append(mLangType);
                    sb.append("&nation=").append(mNationType);
                }
                break;

            case TRANSFER_FACEBOOK:
                if (Config.enabled)
                {
                    sb.append(ServerUrl.TRANSFER_FACEBOOK_STAGING.getUrl());
                    sb.append(mClientID);
                    sb.append("&lang=").append(mLangType);
                    sb.append("&nation=").append(mNationType);
                }
                else
                {
                    sb.append(ServerUrl.TRANSFER_FACEBOOK_LIVE.getUrl());
                    sb.append(mClientID);
                    sb.append("&lang=").append(mLangType);
                    sb.append("&nation=").append(mNationType);
                }
                break;

            case TRANSFER_GOOGLE:
                if (Config.enabled)
                {
                    sb.append(ServerUrl.TRANSFER_GOOGLE_STAGING.getUrl());
                    sb.append(mClientID);
                    sb.append("&lang=").append(mLangType);
                    sb.append("&nation=").append(mNationType);
                }
                else
                {
                    sb.append(ServerUrl.TRANSFER_GOOGLE_LIVE.getUrl());
                    sb.append(mClientID);
                    sb.append("&lang=").append(mLangType);
                    sb.append("&nation=").append(mNationType);
                }
                break;

            case STORY:
                // The story address is only the base URL, with no client ID, language or nation
                // appended.
                if (Config.enabled)
                {
                    sb.append(ServerUrl.STORY_STAGING.getUrl());
                }
                else
                {
                    sb.append(ServerUrl.STORY_LIVE.getUrl());
                }
                break;

            // Types not listed here leave the builder empty, so the method returns an empty
            // string.
            default:
                break;
        }

        return sb.toString();
    }
}
