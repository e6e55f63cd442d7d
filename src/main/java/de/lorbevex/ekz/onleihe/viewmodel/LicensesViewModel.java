/*
 * Shows the app's license page as HTML. On the first start it reads a document head and two
 * license bodies from the assets. It passes each class marker in the head, with its label or
 * content, through AppUtils.replaceAndAppend, then sets the result as the info text.
 */
package de.lorbevex.ekz.onleihe.viewmodel;

import android.content.Context;
import android.content.res.AssetManager;

import de.lorbevex.ekz.onleihe.R;
import de.lorbevex.ekz.onleihe.util.AppUtils;

public class LicensesViewModel extends InfoViewModel {
    public LicensesViewModel(Context ctx) {
        // Passes the fixed info type 4 to InfoViewModel.
        super(ctx, 4);
    }

    @Override
    public void start() {
        super.start();
        // Already built text is kept, so the assets are read only once per view model.
        if (getInfoText() != null) {
            return;
        }
        AssetManager assets = mContext.getAssets();
        String documentHead = AppUtils.readAssetAsString(assets, "licensesDocumentHead.html");
        String otherLicences = AppUtils.readAssetAsString(assets, "otherLicences.html");
        String openSourceLicences = AppUtils.readAssetAsString(assets, "openSourceLicences.html");
        String licences = documentHead;
        licences = AppUtils.replaceAndAppend(licences, "appVersionHeaderLabel\">", mContext.getResources().getString(R.string.app_version_label), null);
        // Only the version description gets a fourth argument for replaceAndAppend; the other
        // calls pass null.
        licences = AppUtils.replaceAndAppend(licences, "<span class=\"appVersionDescLabel\">", mContext.getResources().getString(R.string.app_version_nr), "5.4.0");
        licences = AppUtils.replaceAndAppend(licences, "<span class=\"otherLicenseHeaderLabel\">", mContext.getResources().getString(R.string.app_other_license_label), null);
        licences = AppUtils.replaceAndAppend(licences, "<div class=\"otherLicenseContent\">", otherLicences, null);
        licences = AppUtils.replaceAndAppend(licences, "<span class=\"openSourceLicenseHeaderLabel\">", mContext.getResources().getString(R.string.app_open_source_license_label), null);
        licences = AppUtils.replaceAndAppend(licences, "<div class=\"openSourceLicenseContent\">", openSourceLicences, null);
        setHtml(licences);
    }
}
