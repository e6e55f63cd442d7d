/*
 * Gson data object for a media search, with paging, sorting, filters and a topic that selects a
 * fixed list such as lent or reserved items. The SkipEnrichment marks control how
 * EnrichedForwardLinkSerializer merges a forward link body: from and size are never taken from the
 * body, while filter, returnTabs, sort and sortOptions are taken only when this request left them
 * out. TopicEnum carries the short wire codes and reports which topics need a user, a library or a
 * full fetch.
 */
package de.lorbevex.ekz.onleihe.backend.request;

import com.google.gson.annotations.SerializedName;

import de.lorbevex.ekz.onleihe.util.AppUtils;

import java.util.List;

public class SearchRequest {

    @SerializedName("bid")
    public String bid;

    @SerializedName("cid")
    public String cid;

    @SerializedName("dids")
    public List<String> dids;

    @SerializedName("fac")
    public Boolean fac;

    /**
     * Filled from a forward link body only when the serialized request has no filter key.
     */
    @SerializedName("filter")
    @SkipEnrichment(onlyIfPresent = true)
    public List<SearchFilterRequest> filter;

    /**
     * Paging start always comes from this request and never from a forward link body; size follows
     * the same rule.
     */
    @SerializedName("from")
    @SkipEnrichment
    public Integer from;

    @SerializedName("lang")
    public String lang;

    @SerializedName("lid")
    public String lid;

    @SerializedName("query")
    public String query;

    /**
     * Like filter, this is taken from a forward link body only when missing here; sort and
     * sortOptions below behave the same way.
     */
    @SerializedName("returnTabs")
    @SkipEnrichment(onlyIfPresent = true)
    public Boolean returnTabs;

    @SerializedName("rid")
    public String rid;

    @SerializedName("size")
    @SkipEnrichment
    public Integer size;

    @SerializedName("sort")
    @SkipEnrichment(onlyIfPresent = true)
    public String sort;

    @SerializedName("sortOptions")
    @SkipEnrichment(onlyIfPresent = true)
    public Boolean sortOptions;

    /**
     * Written using TopicEnum's SerializedName codes.
     */
    @SerializedName("topic")
    public TopicEnum topic;

    /**
     * Each constant's SerializedName and its value hold the same code, so Gson output and toString
     * agree; for example, Lent is written as "a".
     */
    public enum TopicEnum {

        @SerializedName("n")
        New("n"),

        @SerializedName("b")
        Bestleiher("b"),

        @SerializedName("l")
        LastReturned("l"),

        @SerializedName("a")
        Lent("a"),

        @SerializedName("v")
        Reserved("v"),

        @SerializedName("m")
        Wishlist("m"),

        @SerializedName("ondevice")
        OnDevice("ondevice");

        private String value;

        TopicEnum(String value) {
            this.value = value;
        }

        @Override
        public String toString() {
            return value;
        }

        /**
         * True for the four user-list topics Lent, Reserved, Wishlist and OnDevice, and false for
         * the three catalogue lists.
         */
        public boolean isMyMedia() {
            switch (this) {
                case New:
                case Bestleiher:
                case LastReturned:
                    return false;
                case Lent:
                case Reserved:
                case Wishlist:
                case OnDevice:
                    return true;
            }
            // The compiler requires a return after the switch even though every constant has its
            // own case.
            return false;
        }

        /**
         * OnDevice counts as my media but needs no user context, unlike the other three my-media
         * topics.
         */
        public boolean isRequiringUserContext() {
            switch (this) {
                case Lent:
                case Reserved:
                case Wishlist:
                    return true;
                case New:
                case Bestleiher:
                case LastReturned:
                case OnDevice:
                    return false;
            }
            return false;
        }

        /**
         * Covers the same set as isMyMedia, so every my-media topic is fetched in full.
         */
        public boolean isRequiringFetchAll() {
            return isMyMedia();
        }

        /**
         * Whether or not this search type requires a library context
         */
        public boolean isRequiringLibrary() {
            // OnDevice is the only topic that needs no library.
            return this != OnDevice;
        }

    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Exact class match is required, then all fifteen fields are compared, including the
        // filter list.
        if (o == null || getClass() != o.getClass()) return false;
        SearchRequest that = (SearchRequest) o;
        return AppUtils.equalsNullSafe(bid, that.bid) &&
                AppUtils.equalsNullSafe(cid, that.cid) &&
                AppUtils.equalsNullSafe(dids, that.dids) &&
                AppUtils.equalsNullSafe(fac, that.fac) &&
                AppUtils.equalsNullSafe(filter, that.filter) &&
                AppUtils.equalsNullSafe(from, that.from) &&
                AppUtils.equalsNullSafe(lang, that.lang) &&
                AppUtils.equalsNullSafe(lid, that.lid) &&
                AppUtils.equalsNullSafe(query, that.query) &&
                AppUtils.equalsNullSafe(returnTabs, that.returnTabs) &&
                AppUtils.equalsNullSafe(rid, that.rid) &&
                AppUtils.equalsNullSafe(size, that.size) &&
                AppUtils.equalsNullSafe(sort, that.sort) &&
                AppUtils.equalsNullSafe(sortOptions, that.sortOptions) &&
                AppUtils.equalsNullSafe(topic, that.topic);
    }

    @Override
    public int hashCode() {
        // Hashes the same fifteen fields, in the same order as equals.
        return AppUtils.hash(bid, cid, dids, fac, filter, from, lang, lid, query, returnTabs, rid, size, sort, sortOptions, topic);
    }

    @Override
    public String  toString()  {
        return "class SearchRequest {\n" +
                "    bid: " + toIndentedString(bid) + "\n" +
                "    cid: " + toIndentedString(cid) + "\n" +
                "    dids: " + toIndentedString(dids) + "\n" +
                "    fac: " + toIndentedString(fac) + "\n" +
                "    filter: " + toIndentedString(filter) + "\n" +
        "    from: " + toIndentedString(from) + "\n" +
        "    lang: " + toIndentedString(lang) + "\n" +
        "    lid: " + toIndentedString(lid) + "\n" +
        "    query: " + toIndentedString(query) + "\n" +
        "    returnTabs: " + toIndentedString(returnTabs) + "\n" +
        "    rid: " + toIndentedString(rid) + "\n" +
        "    size: " + toIndentedString(size) + "\n" +
        "    sort: " + toIndentedString(sort) + "\n" +
        "    sortOptions: " + toIndentedString(sortOptions) + "\n" +
        "    topic: " + toIndentedString(topic) + "\n" +
                "}";
    }

    /**
     * Convert the given object to string with each line indented by 4 spaces
     * (except the first line).
     */
    private String toIndentedString(java.lang.Object o) {
        // Null prints as null; nested values such as filter lists get their extra lines indented.
        if (o == null) {
            return "null";
        }
        return o.toString().replace("\n", "\n    ");
    }

}
