/*
 * Gson maps the nested statistics.sections path of an account statistics reply into a list of
 * StatisticsSection, through the static inner class Statistics.
 */
package de.lorbevex.ekz.onleihe.backend.response;

import com.google.gson.annotations.SerializedName;

import de.lorbevex.ekz.onleihe.model.StatisticsSection;

import java.util.List;

public class MyAccountStatisticsResponse {
    @SerializedName("statistics")
    public Statistics statistics;

    public static class Statistics {
        @SerializedName("sections")
        public List<StatisticsSection> sections;
    }
}
