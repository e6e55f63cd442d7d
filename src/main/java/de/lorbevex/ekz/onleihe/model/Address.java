/*
 * Holds a postal address as six string fields that Gson fills from the JSON keys named in each
 * SerializedName annotation. Equality and the hash code both use all six fields in the same order,
 * and toString prints them one per line in that order.
 */
package de.lorbevex.ekz.onleihe.model;

import com.google.gson.annotations.SerializedName;

import de.lorbevex.ekz.onleihe.util.AppUtils;

/**
 * A postal address.
 */
public class Address {

    @SerializedName("city")
    public String city = null;

    @SerializedName("country")
    public String country = null;

    @SerializedName("house")
    public String house = null;

    @SerializedName("postcode")
    public String postcode = null;

    @SerializedName("state")
    public String state = null;

    @SerializedName("street")
    public String street = null;

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        // Comparing exact runtime classes rather than using instanceof means an instance of any
        // subclass is never equal to a plain Address, which keeps equals symmetric.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        final Address address = (Address) o;
        return AppUtils.equalsNullSafe(this.city, address.city)
               && AppUtils.equalsNullSafe(this.country, address.country)
               && AppUtils.equalsNullSafe(this.house, address.house)
               && AppUtils.equalsNullSafe(this.postcode, address.postcode)
               && AppUtils.equalsNullSafe(this.state, address.state)
               && AppUtils.equalsNullSafe(this.street, address.street);
    }

    @Override
    public int hashCode() {
        // The hash takes the same six fields that equals compares, so the two methods stay paired
        // when a field is added or removed.
        return AppUtils.hash(this.city, this.country, this.house, this.postcode, this.state, this.street);
    }

    @Override
    public String toString() {

        final StringBuilder sb = new StringBuilder();
        sb.append("class Address {\n");

        sb.append("    city: ").append(toIndentedString(this.city)).append("\n");
        sb.append("    country: ").append(toIndentedString(this.country)).append("\n");
        sb.append("    house: ").append(toIndentedString(this.house)).append("\n");
        sb.append("    postcode: ").append(toIndentedString(this.postcode)).append("\n");
        sb.append("    state: ").append(toIndentedString(this.state)).append("\n");
        sb.append("    street: ").append(toIndentedString(this.street)).append("\n");
        sb.append("}");
        return sb.toString();
    }

    /**
     * Convert the given object to string with each line indented by 4 spaces
     * (except the first line).
     */
    private String toIndentedString(final Object o) {
        if (o == null) {
            return "null";
        }
        // Indents nested lines so a multi-line value sits under its label; for example "a\nb"
        // becomes "a\n    b", and the first line stays where the caller placed it.
        return o.toString().replace("\n", "\n    ");
    }

}
