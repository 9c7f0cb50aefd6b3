package flipboard.service;

import flipboard.model.CommentaryResult;
import flipboard.model.ConfigSection;
import flipboard.model.FlapObjectResult;
import flipboard.model.flapresponse.ContentGuideGroup;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;
import retrofit2.http.Streaming;

import rx.Observable;

import java.util.List;
import java.util.Map;

/**
 * The server's endpoints as a Retrofit interface, made by {@link ApiManager#getApi()}. The paths
 * are relative to FlapClient's baseUrl; ApiManager completes each request as FlapClient's
 * buildAuthUrl does: the user id as the last path segment, then the common parameters (userid,
 * udid, tuuid, ver, device, lang, locale, screensize, locale_cg, jobid). Null parameters are left
 * out. The feed answers are streamed: the body is read while the items arrive, and whoever reads
 * it closes it. Ending the subscription cancels the call, so the body is read inside the chain
 * (flatMap), not after first() or take(1).
 */
public interface Api {

    /**
     * The first page of one or more sections, as FlapClient's SectionFetch asks for it:
     * POST /v1/users/updateFeed/{userid}. The body lists the items the client has
     * ("item=..&item=.."), so the server may answer with abbreviated items.
     *
     * @param sections comma-separated remote ids of the sections
     * @param refresh  sent as "wasAutoRefresh", with the value FlapClient sends
     * @param limit    the most items per section
     * @param exclude  comma-separated remote ids of sections to leave out
     */
    @POST("v1/users/updateFeed")
    @Streaming
    Observable<ResponseBody> refreshFeeds(@Query("sections") String sections,
                                          @Query("wasAutoRefresh") boolean refresh,
                                          @Query("limit") int limit,
                                          @Query("exclude") String exclude,
                                          @Query("apic") String apic,
                                          @Query("apiv") String apiv,
                                          @Query("apit") String apit,
                                          @Body RequestBody body);

    /**
     * A later page of one section: the same request with the page key of the page to continue
     * from, and no items in the body.
     */
    @POST("v1/users/updateFeed")
    @Streaming
    Observable<ResponseBody> loadMoreFeeds(@Query("sections") String sections,
                                           @Query("limit") int limit,
                                           @Query("pageKey") String pageKey,
                                           @Query("apic") String apic,
                                           @Query("apiv") String apiv,
                                           @Query("apit") String apit);

    /**
     * Uploads an image as the user's avatar, as FlapClient's UploadImageRequest does: the raw
     * image as the body (here JPEG). The answer gives the uploaded image's url.
     */
    @POST("v1/flipboard/uploadImage?type=Avatar")
    Observable<ServiceAvatarUrlResult> uploadAvatarImage(@Body RequestBody image);

    class ServiceAvatarUrlResult extends FlapObjectResult<String> {
        /** The url of the uploaded image. */
        public String image;
    }

    /** The follow recommendations: section title to the sections recommended with that section. */
    @GET("v1/social/followRecommendations")
    Observable<Map<String, List<ConfigSection>>> followRecommendations();

    /** Follows the section (its remote id) for the user; from tells where the user did it. */
    @POST("v1/social/follow")
    Observable<FlapObjectResult<Object>> follow(@Query("sectionid") String remoteId, @Query("from") String from);

    /** The item's comment threads with all their comments (as /v1/social/commentary gives them, uncut). */
    @GET("v1/social/comments")
    Observable<CommentaryResult> getComments(@Query("oid") String oid);

    /** Removes the comment (its id) from the item (its social id). */
    @POST("v1/social/removeComment")
    Observable<FlapObjectResult<Map<String, Object>>> removeComment(@Query("oid") String socialId, @Query("commentid") String commentId);

    /** Blocks the users (their ids at the service) for the user: their comments are left out. */
    @POST("v1/social/block")
    Observable<FlapObjectResult<Object>> block(@Query("serviceUserid") List<String> userIds, @Query("service") String service);

    /** Votes on the comment: "up", "down", or "none" to take the vote back. */
    @POST("v1/social/voteComment")
    Observable<FlapObjectResult<Object>> voteComment(@Query("oid") String socialId, @Query("commentid") String commentId, @Query("vote") String vote);

    /** Reports the comment as inappropriate, seen in the section (its remote id). */
    @POST("v1/social/flagComment")
    Observable<FlapObjectResult<Object>> flagComment(@Query("oid") String socialId, @Query("commentid") String commentId, @Query("section") String sectionId);

    @POST("v1/social/unfollow")
    Observable<FlapObjectResult<Object>> unfollow(@Query("sectionid") String remoteId, @Query("from") String from);

    /** The content guide, one of the server's static files (FlapClient.bundledJsonFiles). */
    @GET("v1/static/contentGuide.json")
    Observable<List<ContentGuideGroup>> contentGuide();
}
