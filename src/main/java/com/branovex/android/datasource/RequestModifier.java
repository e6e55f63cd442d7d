/*
 * One step in ModifyingDataSource's chain; returning null keeps the previous spec.
 */
package com.branovex.android.datasource;

public interface RequestModifier {

    RequestSpec modifyRequest(RequestSpec requestSpec);
}
