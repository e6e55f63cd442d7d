/*
 * Describes one book list's header as Gson reads it from JSON: its bid, title, paging numbers,
 * creation and modification times, last modifier, visibility flag and list type. equals, hashCode
 * and toString all cover the same ten fields in the same order. That order is alphabetical by JSON
 * key rather than the declaration order. Instances arrive as the entries of
 * BookListsResponse.lists, so that class's equality depends on this one.
 */
package de.lorbevex.ekz.onleihe.backend.response;

import com.google.gson.annotations.SerializedName;

import java.util.Date;

import static de.lorbevex.ekz.onleihe.util.AppUtils.equalsNullSafe;
import static de.lorbevex.ekz.onleihe.util.AppUtils.hash;

public class BookListHeaderResponse {
    /**
     * The Java field is named _public and annotated with the key "public" because public is a
     * reserved word and cannot be used as a field name.
     */
    @SerializedName("public")
    public Boolean _public;

    /**
     * type of the list (user-list or main-list)
     */
    public enum TypeEnum {
        /**
         * Gson matches the JSON string against these annotation values, so "main-list" is read as
         * MAIN_LIST and "user-list" as USER_LIST.
         */
        @SerializedName("main-list")
        MAIN_LIST("main-list"),
        @SerializedName("user-list")
        USER_LIST("user-list");

        private String value;

        TypeEnum(String value) {
            this.value = value;
        }

        /**
         * Returns the hyphenated wire value, so toString output shows "user-list" rather than the
         * constant name USER_LIST.
         */
        @Override
        public String toString() {
            return value;
        }
    }

    @SerializedName("bid")
    public String bid;
    @SerializedName("count")
    public Integer count;
    @SerializedName("createdAt")
    public Date createdAt;
    @SerializedName("limit")
    public Integer limit;
    @SerializedName("pos")
    public Integer pos;
    @SerializedName("title")
    public String title;
    @SerializedName("modifiedAt")
    public Date modifiedAt;

    @SerializedName("type")
    public TypeEnum type;
    @SerializedName("modifier")
    public String modifier;

    @Override
    public boolean equals(Object object) {
        if (this == object) return true;
        if (object == null || getClass() != object.getClass()) return false;

        BookListHeaderResponse that = (BookListHeaderResponse) object;

        // Each check returns false at the first differing field, so later fields are only compared
        // when every earlier one matched.
        if (!equalsNullSafe(bid, that.bid)) return false;
        if (!equalsNullSafe(count, that.count)) return false;
        if (!equalsNullSafe(createdAt, that.createdAt)) return false;
        if (!equalsNullSafe(limit, that.limit)) return false;
        if (!equalsNullSafe(modifiedAt, that.modifiedAt)) return false;
        if (!equalsNullSafe(modifier, that.modifier)) return false;
        if (!equalsNullSafe(pos, that.pos)) return false;
        if (!equalsNullSafe(_public, that._public)) return false;
        if (!equalsNullSafe(title, that.title)) return false;
        return equalsNullSafe(type, that.type);
    }

    @Override
    public int hashCode() {
        // hash receives exactly the fields that equals compares, so two headers that are equal get
        // the same hash.
        return hash(bid, count, createdAt, limit, modifiedAt, modifier, pos, _public, title, type);
    }

    @Override
    public String toString() {
        return "class BookListHeaderResponse {\n" +
                "    bid: " + toIndentedString(bid) + "\n" +
                "    count: " + toIndentedString(count) + "\n" +
                "    createdAt: " + toIndentedString(createdAt) + "\n" +
                "    limit: " + toIndentedString(limit) + "\n" +
                "    modifiedAt: " + toIndentedString(modifiedAt) + "\n" +
                "    modifier: " + toIndentedString(modifier) + "\n" +
                "    pos: " + toIndentedString(pos) + "\n" +
                "    _public: " + toIndentedString(_public) + "\n" +
                "    title: " + toIndentedString(title) + "\n" +
                "    type: " + toIndentedString(type) + "\n" +
                "}";
    }

    /**
     * Continuation lines of a nested value's text are indented four spaces to sit under this
     * block's labels. A null field prints as the word null.
     */
    private String toIndentedString(Object object) {
        if (object == null) {
            return "null";
        }
        return object.toString().replace("\n", "\n    ");
    }

}
