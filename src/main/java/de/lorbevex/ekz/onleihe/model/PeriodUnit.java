package de.lorbevex.ekz.onleihe.model;

/**
 * the unit of a lending period.
 */
public enum PeriodUnit {
    HOURS,
    DAYS
}
