/*
 * Retrofit interface for title downloads under rest/v1/titles. Two POST calls, with
 * X-Auth-Requirement set to user, turn a DownloadLinkRequest into a download link or a media link.
 * A GET lists the download formats for a lending, and a GET with X-Auth-Requirement set to client
 * fetches DRM credentials for a DRM URL.
 */
package de.lorbevex.ekz.onleihe.backend.api;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import retrofit2.http.Query;

import de.lorbevex.ekz.onleihe.backend.request.DownloadLinkRequest;
import de.lorbevex.ekz.onleihe.backend.response.DownloadFormatResponse;
import de.lorbevex.ekz.onleihe.backend.response.DownloadLinkResponse;
import de.lorbevex.ekz.onleihe.backend.response.MediaInformationResponse;
import de.lorbevex.ekz.onleihe.backend.response.MediaLinkResponse;

import java.util.List;

public interface DownloadService2 {

    @POST("rest/v1/titles/download")
    @Headers("X-Auth-Requirement: user")
    Call<DownloadLinkResponse> download(@Body DownloadLinkRequest request);

    @POST("rest/v1/titles/mediadownload")
    @Headers("X-Auth-Requirement: user")
    Call<MediaLinkResponse> mediaDownload(@Body DownloadLinkRequest request);

    /**
     * The DRM URL travels as the drmURL query value, which Retrofit URL-encodes.
     */
    @GET("rest/v1/titles/drmcredentials")
    @Headers({"X-Auth-Requirement: client"})
    Call<MediaInformationResponse> getDrmCredentials(@Query("drmURL") String drmUrl);

    /**
     * Shares the rest/v1/titles/download path with download and differs from it only by using GET
     * instead of POST; the response is parsed as a list of formats.
     */
    @GET("rest/v1/titles/download")
    @Headers({"X-Auth-Requirement: user"})
    Call<List<DownloadFormatResponse>> getDownloadFormats(
            @Query("cid") String libraryId,
            @Query("lid") String lid,
            @Query("lang") String lang,
            @Query("lendingId") String lendingId);

}
