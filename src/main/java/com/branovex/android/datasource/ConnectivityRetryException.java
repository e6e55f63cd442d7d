/*
 * IOException subtype with no extra state, used as a retry signal once connectivity returns.
 */
package com.branovex.android.datasource;

import java.io.IOException;

public class ConnectivityRetryException extends IOException {
}
