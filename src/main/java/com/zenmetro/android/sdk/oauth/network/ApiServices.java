/*
 * Hands out Retrofit proxies for three backends, an account API, an OAuth session API and a
 * file-upload API, each built by RetrofitFactory.createService. Config.enabled picks the staging
 * base URL when true and the live one otherwise. Every getter call builds a new HTTP client and
 * proxy, so repeated calls share no client.
 */
package com.zenmetro.android.sdk.oauth.network;

import android.content.Context;

import com.zenmetro.android.sdk.oauth.common.Config;
import com.zenmetro.android.sdk.oauth.common.ServerUrl;
import com.zenmetro.android.sdk.oauth.model.OAuthResponse;

import java.util.Map;

import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.PartMap;
import retrofit2.http.Path;
import retrofit2.http.Query;

public class ApiServices extends RetrofitFactory {

    public static AccountService getAccountService(Context context){

        if (Config.enabled) {
            // createService returns Object, so this cast ties the proxy to the interface passed as
            // the class argument.
            return (AccountService) RetrofitFactory.createService(context, AccountService.class, ServerUrl.ACCOUNT_STAGING);
        } else {
            return (AccountService) RetrofitFactory.createService(context, AccountService.class, ServerUrl.ACCOUNT_LIVE);
        }
    }


    public static OAuthService getOAuthService(Context context){

        if (Config.enabled){//testing일 경우
            return (OAuthService)RetrofitFactory.createService(context, OAuthService.class, ServerUrl.OAUTH_STAGING);
        } else {
            return (OAuthService)RetrofitFactory.createService(context, OAuthService.class, ServerUrl.OAUTH_LIVE);
        }
    }

    public static FileUploadService getStoryService(Context context){

        if (Config.enabled){
            return (FileUploadService)RetrofitFactory.createService(context, FileUploadService.class, ServerUrl.STORY_STAGING);
        } else {
            return (FileUploadService)RetrofitFactory.createService(context, FileUploadService.class, ServerUrl.STORY_LIVE);
        }
    }

    public interface AccountService {
        /**
         * Query values are appended to the relative path: type "a" and token "t" give
         * v1/oauth2/sdk/info?provider_type=a&access_token=t against the base URL. Retrofit omits a
         * null query value.
         */
        @GET("v1/oauth2/sdk/info")      //SDK 의 데이터 요청
        Call<OAuthResponse> getSdkInfo(@Query("provider_type") String type, @Query("access_token") String access_token); //특정 accesstoken 의 정보를 가져옴

    }

    public interface OAuthService {
        @GET("v1/sdk/check")      //SDK 의 유효 검사(특정토큰이 현재 세션이 있는지 확인)
        Call<OAuthResponse> checkToken(@Query("provider_type") String type, @Query("access_token") String access_token);

        /**
         * Only the access token is sent, and Gson parses the response body into OAuthResponse.
         */
        @GET("v1/sdk/signout")
        Call<OAuthResponse> signOut(@Query("access_token") String access_token); //해당 데이터 값의 세션을 제거함.

        @GET("v1/sdk/transfer/complete")   //트랜스퍼의 완료를 선언함
        Call<OAuthResponse> completeTransfer(@Query("provider_type") String type, @Query("transfer_token") String transfer_token, @Query("user_id") String user_id);

    }
    public interface FileUploadService {

        /**
         * Path values are substituted into the URL, so "x", "y", "z" give
         * x/y/z/api/v1/board/app/fileupload. Each PartMap entry becomes a multipart part named by
         * its key, and the three headers are sent as given.
         */
        @Multipart
        @POST("{nation}/{lang}/{cafeAliasID}/api/v1/board/app/fileupload")
        Call<OAuthResponse> uploadFile(@Path("nation") String nation,
                                       @Path("lang") String lang,
                                       @Path("cafeAliasID") String cafeAliasID,
                                       @Header("User-Agent") String userAgent,
                                       @Header("X-CSRF-TOKEN") String csrfToken,
                                       @Header("FPAU") String fpau,
                                       @PartMap Map<String, RequestBody> values);

    }


}
