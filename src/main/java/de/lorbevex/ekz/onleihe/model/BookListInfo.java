package de.lorbevex.ekz.onleihe.model;

import com.google.gson.annotations.SerializedName;

import de.lorbevex.ekz.onleihe.util.AppUtils;

/**
 * information about the book list.
 */
public class BookListInfo {

    /**
     * The id of the book list.
     */
    @SerializedName("bid")
    public String bid = null;

    /**
     * The number of entries inside the book list
     */
    @SerializedName("count")
    public Integer count = null;

    /**
     * the maximum allowed number of entries inside the book list
     */
    @SerializedName("limit")
    public Integer limit = null;

    /**
     * name of the book list
     */
    @SerializedName("title")
    public String title = null;

    /**
     * Every field takes part, so two infos with the same bid but a different count or title are
     * not equal.
     */
    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        final BookListInfo bookListInfo = (BookListInfo) o;
        return AppUtils.equalsNullSafe(this.bid, bookListInfo.bid)
               && AppUtils.equalsNullSafe(this.count, bookListInfo.count)
               && AppUtils.equalsNullSafe(this.limit, bookListInfo.limit)
               && AppUtils.equalsNullSafe(this.title, bookListInfo.title);
    }

    @Override
    public int hashCode() {
        // Must hash exactly the fields equals compares, or equal infos could land in different
        // hash buckets.
        return AppUtils.hash(this.bid, this.count, this.limit, this.title);
    }

    @Override
    public String toString() {

        final StringBuilder sb = new StringBuilder();
        sb.append("class BookListInfo {\n");

        sb.append("    bid: ").append(toIndentedString(this.bid)).append("\n");
        sb.append("    count: ").append(toIndentedString(this.count)).append("\n");
        sb.append("    limit: ").append(toIndentedString(this.limit)).append("\n");
        sb.append("    title: ").append(toIndentedString(this.title)).append("\n");
        sb.append("}");
        return sb.toString();
    }

    /**
     * Convert the given object to string with each line indented by 4 spaces
     * (except the first line).
     */
    private String toIndentedString(final Object o) {
        // A missing count or limit prints as null, so the output shows the server sent nothing
        // rather than zero.
        if (o == null) {
            return "null";
        }
        return o.toString().replace("\n", "\n    ");
    }

}
