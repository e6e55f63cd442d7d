/*
 * Retrofit interface for creating, listing and editing book lists under rest/v1/booklist. Every
 * call sets X-Auth-Requirement to user and passes the library id as cid and the language as lang.
 * List and entry ids travel as path segments. Calls that change entries return Call<Void>, so the
 * caller sees only the response status and no body.
 */
package de.lorbevex.ekz.onleihe.backend.api;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.Query;

import de.lorbevex.ekz.onleihe.backend.request.BookListCreateEntryRequest;
import de.lorbevex.ekz.onleihe.backend.request.BookListCreateRequest;
import de.lorbevex.ekz.onleihe.backend.request.BookListUpdateEntryRequest;
import de.lorbevex.ekz.onleihe.backend.response.BookListHeaderResponse;
import de.lorbevex.ekz.onleihe.backend.response.BookListsResponse;

public interface BookListService {

    /**
     * The create path ends with a slash while the path in getBookLists does not; Retrofit sends
     * each relative path exactly as written.
     */
    @Headers({"X-Auth-Requirement: user"})
    @POST("rest/v1/booklist/")
    Call<BookListHeaderResponse> createBookList(
            @Query("cid") String libraryId,
            @Query("lang") String lang,
            @Body BookListCreateRequest body
    );

    /**
     * Adds an entry with PUT to the list's item sub-path, with the entry data in the body.
     */
    @Headers({"X-Auth-Requirement: user"})
    @PUT("rest/v1/booklist/{bid}/item")
    Call<Void> addBookListEntry(
            @Path("bid") String bookListId,
            @Query("cid") String libraryId,
            @Query("lang") String lang,
            @Body BookListCreateEntryRequest body
    );

    @Headers({"X-Auth-Requirement: user"})
    @PUT("rest/v1/booklist/{bid}/{did}")
    Call<Void> updateBookListEntry(
            @Path("bid") String bookListId,
            @Path("did") String bookListEntryId,
            @Query("cid") String libraryId,
            @Query("lang") String lang,
            @Body BookListUpdateEntryRequest body
    );

    /**
     * The dids string is placed between literal square brackets in the path, so the caller
     * supplies the whole text inside them; deleteBookListEntry instead puts a single id directly
     * after the list id.
     */
    @Headers({"X-Auth-Requirement: user"})
    @DELETE("rest/v1/booklist/{bid}/[{dids}]")
    Call<Void> deleteBookListEntries(
            @Path("bid") String bookListId,
            @Path("dids") String bookListDids,
            @Query("cid") String libraryId,
            @Query("lang") String lang
    );

    @Headers({"X-Auth-Requirement: user"})
    @DELETE("rest/v1/booklist/{bid}/{did}")
    Call<Void> deleteBookListEntry(
            @Path("bid") String bookListId,
            @Path("did") String bookListEntryDid,
            @Query("cid") String libraryId,
            @Query("lang") String lang
    );

    @Headers({"X-Auth-Requirement: user"})
    @GET("rest/v1/booklist")
    Call<BookListsResponse> getBookLists(
            @Query("cid") String libraryId,
            @Query("lang") String lang,
            @Query("s") String searchString
    );

}
