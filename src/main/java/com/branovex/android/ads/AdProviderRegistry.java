package com.branovex.android.ads;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AdProviderRegistry {

  private static List<AdProvider> providers = new ArrayList<AdProvider>();

  static List<AdProvider> getProviders() {
    // Read-only view; its order decides which provider's session starts first.
    return Collections.unmodifiableList(providers);
  }


}
