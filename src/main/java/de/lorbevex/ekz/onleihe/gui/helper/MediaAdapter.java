/*
 * Binds Title objects to the rows of a list, grid or lending list. It picks a layout for each row
 * and fills cover, author, title, availability, media type, format and date fields according to
 * public show flags that the caller sets after construction. When fewer titles are loaded than
 * totalResults and showMoreButton is set, one loading row is appended after the data. getView tags
 * loading rows and section headers so that recycled views of those kinds are inflated again.
 * Removing a title lowers totalResults, and setSelectedItem marks a row that getView paints blue.
 * Unless isLending is set, listViewType must be set before rows are drawn, because getView reads
 * it without a null check.
 */
package de.lorbevex.ekz.onleihe.gui.helper;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import de.lorbevex.ekz.onleihe.R;
import de.lorbevex.ekz.onleihe.common.Constants;
import de.lorbevex.ekz.onleihe.model.Title;

import java.text.SimpleDateFormat;
import java.util.List;

public class MediaAdapter extends ArrayAdapter<Title> {

	public static final String TAG = "MediaAdapter";
    /**
     * Total number of results, compared with the loaded list size to decide whether a loading row
     * is appended.
     */
    public int totalResults;
    public Constants.ListViewTypes listViewType;
    public boolean showDeleteButtons;
    public boolean showMoreButton;
    public boolean showReservedAvailInfo;
    public boolean showAvailableInfo;
    public boolean showExpiryDate;
    public boolean showReservationDate;
    public boolean showSubtitle;
    public boolean showMediaType;
    public boolean isLending;

    /**
     * Private and only read here, so the highlight depends on selectedItem alone.
     */
    private Boolean firstTimeStartup = true;


    /**
     * -1 selects no row, because positions start at 0.
     */
    private int selectedItem = -1;
    private Activity activity;

    private List<Title> items;
    LayoutInflater vi;

    public MediaAdapter(Context context, int textViewResourceId,
                        List<Title> items, Activity activity) {
        super(context, textViewResourceId, items);

        vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        this.items = items;
        this.activity = activity;
        
        this.showAvailableInfo = true;
        this.showExpiryDate = false;
        this.showReservationDate = false;
        this.showMoreButton = false;
        this.showReservedAvailInfo = false;
        this.showSubtitle = false;
        this.showMediaType = true;
        this.isLending = false;

    }

    @Override
    public int getCount() {
        // add one row with link to load more
        if (this.items.size() < totalResults && this.showMoreButton) {
            // With 20 loaded titles, totalResults 50 and showMoreButton set, this returns 21; the
            // last position is the loading row.
            return (this.items.size() + 1);
        } else {
            return this.items.size();
        }
    }

    @Override
    public void remove(Title t) {
        super.remove(t);
        // Keeps the total in step with the list: after removing one of 50 results, 49 remain, so
        // the loading-row check in getCount still compares like with like.
        totalResults--;

    }

    @Override
    public int getViewTypeCount() {

        // Two kinds of rows exist, data rows and the loading row.
        return 2;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View v = convertView;

        boolean isLastRow;
        // Mirrors the condition in getCount, so only the extra position past the data is treated
        // as the loading row.
        if (position >= this.items.size() && this.items.size() < totalResults &&
                this.showMoreButton) {
            isLastRow = true;
        } else {
            isLastRow = false;
        }

        int rowResID;

        // Lending lists always use the lending row; other lists use the grid or plain row
        // depending on listViewType, and all three use the loading layout for the extra row.
        if (this.isLending) {
            if (isLastRow) { rowResID = R.layout.mediarowloading; }
            else { rowResID = R.layout.mediarow_lending; }
        } else {
            // check for grid output
            if (this.listViewType.getId() == Constants.ListViewTypes.GRID.getId()) {
                if (isLastRow) {
                    rowResID = R.layout.mediarowloading;
                } else {
                    rowResID = R.layout.mediarow_grid;
                }
            } else {
                if (isLastRow) {
                    rowResID = R.layout.mediarowloading;
                } else {
                    rowResID = R.layout.mediarow;
                }
            }
        }

        // A recycled view is reused only if it is a plain data row. A missing view, a former
        // loading row, a former section header or a new loading row all get a fresh inflation,
        // because their layouts differ.
        if (v == null ||
                (v != null && v.getTag(R.id.isLastRow) != null && (Boolean) v.getTag(R.id.isLastRow)) ||
                isLastRow ||
                (v != null && v.getTag(R.id.isHinweisSectionHeader) != null && (Boolean) v.getTag(R.id.isHinweisSectionHeader))) {
            v = vi.inflate(rowResID, null);
        }

        if (!isLastRow)
        {
            // row
            Title title = items.get(position);

            if (title.isSectionHeader)
            {
                // Section headers are always inflated anew and tagged, so the check above never
                // recycles them into title rows.
                v = vi.inflate(R.layout.section_header, null);
                v.setOnClickListener(null);
                v.setOnLongClickListener(null);
                v.setLongClickable(false);
                v.setTag(R.id.isHinweisSectionHeader, true);
                final TextView sonstigelabel = (TextView) v.findViewById(R.id.sonstigelabel);
                if (title.isHinweisSectionHeader) {
                    sonstigelabel.setVisibility(View.VISIBLE);
                    sonstigelabel.setText(title.hinweis);
                } else {
                    sonstigelabel.setVisibility(View.INVISIBLE);
                    // INVISIBLE alone would keep the label's space, so its height is capped at 0
                    // as well.
                    sonstigelabel.setMaxHeight(0);
                }
                final TextView sectionView = (TextView) v.findViewById(R.id.list_item_section_text);
                sectionView.setText(title.maintitle);
                sectionView.setTextSize(14);
            } else {

                // set view data
                if (title != null) {
                    TextView authortv = (TextView) v.findViewById(R.id.authortext);
                    TextView titlet = (TextView) v.findViewById(R.id.titletext);
                    TextView subtitlet = (TextView) v.findViewById(R.id.subtitletext);
                    ImageView iconView = (ImageView) v.findViewById(R.id.icon);
                    ImageView availableIcon = (ImageView) v.findViewById(R.id.available);
                    TextView availableText = (TextView) v.findViewById(R.id.availabletext);

                    if (titlet != null) {
                        String s = "\"" + title.maintitle + "\"";
                        titlet.setText(s);
                    }
                    if (authortv != null) {
                        authortv.setText(title.getAuthorString());
                        // An empty author line is collapsed to zero height and expanded again when
                        // a recycled row shows a title that has an author.
                        if (title.getAuthorString() == null || title.getAuthorString().length() == 0) {
                            authortv.setMaxHeight(0);
                        } else {
                            authortv.setMaxHeight(Integer.MAX_VALUE);
                        }
                    }
                    if (subtitlet != null) {
                        subtitlet.setText(title.subtitle);
                    }

                    if (availableIcon != null) {
                        // A title counts as available if it is in stock or its reservation status
                        // is active; the same rule picks the text below.
                        if (title.available || title.reservationStatus == Constants.RESERVATION_STATUS_ACTIVE)
                            availableIcon.setImageResource(R.drawable.ic_verfuegbar_gruen);
                        else availableIcon.setImageResource(R.drawable.ic_verfuegbar_gelb);
                    }

                    if (availableText != null) {
                        if (title.available || title.reservationStatus == Constants.RESERVATION_STATUS_ACTIVE)
                            availableText.setText(R.string.titleAvailable);
                        else {
                            if (this.showReservedAvailInfo) availableText.setText(R.string.titleNotInStockReserved);
                            else availableText.setText(R.string.titleNotInStock);
                        }
                    }

                    if (iconView != null) {
                        // Prefers the large cover and falls back to the normal cover URL when the
                        // large one is null or empty.
                        String imageUrl = title.largeCoverImageUrl;
                        if (imageUrl == null || imageUrl.isEmpty()) {
                            imageUrl = title.coverImageUrl;
                        }
                        // The view is tagged with its URL and passed to the shared ImageLoader
                        // instance.
                        iconView.setTag(imageUrl);
                        ImageLoader.getInstance().displayImage(imageUrl, iconView);
                    }
                }
                // set data (title object) as tag for overflow menu
                v.setTag(R.id.title, title);

                // Delete button config
                if (this.isLending) {
                    ImageView delView = (ImageView) v.findViewById(R.id.delbutton);
                    if (delView != null) {
                        // The delete button carries both the row position and the title, so its
                        // handler can find the entry.
                        delView.setTag(Integer.valueOf(position));
                        delView.setTag(R.id.title, title);
                        // The delete button shows only when deletion is enabled and the media type
                        // is one of the six listed; other lending rows keep an invisible button
                        // that still takes its space.
                        if (this.showDeleteButtons &&
                                (title.mediaType.equals(Constants.MEDIATYPE_EBOOK) ||
                                        title.mediaType.equals(Constants.MEDIATYPE_EBOOK_BAKERTAYLOR) ||
                                        title.mediaType.equals(Constants.MEDIATYPE_EMAGAZIN_SUPPORTED) ||
                                        title.mediaType.equals(Constants.MEDIATYPE_PDF_SUPPORTED) ||
                                        title.mediaType.equals(Constants.MEDIATYPE_EAUDIO_STREAMING) ||
                                        title.mediaType.equals(Constants.MEDIATYPE_EMUSIC_STREAMING))) {
                            delView.setVisibility(View.VISIBLE);
                        } else {
                            delView.setVisibility(View.INVISIBLE);
                        }
                    }
                }

                // make subtitle invisible if not needed
                if (!this.showSubtitle) {
                    // The field was filled above; here it is only hidden when subtitles are
                    // switched off.
                    TextView subtitlet = (TextView) v.findViewById(R.id.subtitletext);
                    if (subtitlet != null) {
                        subtitlet.setVisibility(View.INVISIBLE);
                    }

                }
                // Make available view invisible if not needed
                ImageView availableIcon = (ImageView) v.findViewById(R.id.available);
                if (availableIcon != null) {
                    availableIcon.setVisibility(this.showAvailableInfo ? View.VISIBLE : View.INVISIBLE);
                }

                TextView availableText = (TextView) v.findViewById(R.id.availabletext);
                if (availableText != null) {
                    availableText.setVisibility(this.showAvailableInfo ? View.VISIBLE : View.INVISIBLE);
                }

                // Avoid horizontal stretch behaviour of the hidden availability views
                if (!this.showAvailableInfo && availableIcon != null) {
                    // With bounds adjusted and a maximum width of 0, the hidden icon takes no
                    // horizontal space; the text is cleared for the same reason.
                    availableIcon.setAdjustViewBounds(true);
                    availableIcon.setMaxWidth(0);
                    availableText.setText("");
                }

                // Mediatype and format
                ImageView mediaTypeIcon = (ImageView) v.findViewById(R.id.mediatypelogo);
                if (mediaTypeIcon != null) {
                    mediaTypeIcon.setVisibility(this.showMediaType ? View.VISIBLE : View.INVISIBLE);
                }

                // Set image according to media type
                if (mediaTypeIcon != null && title.mediaType != null) {
                    // Each known media type maps to an icon; a type that matches none keeps
                    // whatever image the layout or a recycled row already had.
                    if (title.mediaType.equals(Constants.MEDIATYPE_EAUDIO)) {
                        mediaTypeIcon.setImageResource(R.drawable.ic_eaudio_inaktiv);
                    } else if (title.mediaType.equals(Constants.MEDIATYPE_EBOOK) ||  Constants.MEDIATYPE_EBOOK_BAKERTAYLOR.equals(title.mediaType))
                    {
                        mediaTypeIcon.setImageResource(R.drawable.ic_ebook_aktiv);
                    } else if (title.mediaType.equals(Constants.MEDIATYPE_EMAGAZIN)) {
                        mediaTypeIcon.setImageResource(R.drawable.ic_emagazin_inaktiv);
                    } else if (title.mediaType.equals(Constants.MEDIATYPE_EMAGAZIN_SUPPORTED)) {
                        mediaTypeIcon.setImageResource(R.drawable.ic_emagazin_aktiv);
                    } else if (title.mediaType.equals(Constants.MEDIATYPE_EMUSIC)) {
                        mediaTypeIcon.setImageResource(R.drawable.ic_emusic_inaktiv);
                    } else if (title.mediaType.equals(Constants.MEDIATYPE_EPAPER)) {
                        mediaTypeIcon.setImageResource(R.drawable.ic_epaper_inaktiv);
                    } else if (title.mediaType.equals(Constants.MEDIATYPE_PDF)) {
                        mediaTypeIcon.setImageResource(R.drawable.ic_pdf_inaktiv);
                    } else if (title.mediaType.equals(Constants.MEDIATYPE_PDF_SUPPORTED)) {
                        mediaTypeIcon.setImageResource(R.drawable.ic_ebook_aktiv);
                    } else if (title.mediaType.equals(Constants.MEDIATYPE_EVIDEO)) {
                        mediaTypeIcon.setImageResource(R.drawable.ic_evideo_inaktiv);
                    } else if (title.mediaType.equals(Constants.MEDIATYPE_EAUDIO_STREAMING)) {
                        mediaTypeIcon.setImageResource(R.drawable.ic_eaudio_aktiv);
                    } else if (title.mediaType.equals(Constants.MEDIATYPE_EMUSIC_STREAMING)) {
                        mediaTypeIcon.setImageResource(R.drawable.ic_emusic_aktiv);
                    }
                }
                // avoid stretching
                if (!this.showMediaType) {
                    // When media types are hidden, the icon is shrunk to zero width so it does not
                    // leave a gap.
                    mediaTypeIcon.setMaxWidth(0);
                    mediaTypeIcon.setAdjustViewBounds(true);
                }

                TextView mediatypeformat = (TextView) v.findViewById(R.id.mediatypeformat);
                // Only EPUB e-books, supported PDFs and e-magazines, and the Baker & Taylor e-book
                // type get a format label; any other type removes the label from the layout.
                if (mediatypeformat != null && title.mediaType != null) {
                    if (title.mediaType.equals(Constants.MEDIATYPE_EBOOK)) {
                        mediatypeformat.setText(R.string.mediatype_format_epub);
                        mediatypeformat.setVisibility(View.VISIBLE);
                    } else if (title.mediaType.equals(Constants.MEDIATYPE_PDF_SUPPORTED) ||
                               title.mediaType.equals(Constants.MEDIATYPE_EMAGAZIN_SUPPORTED)) {
                        mediatypeformat.setText(R.string.mediatype_format_pdf);
                        mediatypeformat.setVisibility(View.VISIBLE);
                    } else if (title.mediaType.equals(Constants.MEDIATYPE_EBOOK_BAKERTAYLOR)) {
                        mediatypeformat.setText(R.string.mediatype_format_ebook);
                        mediatypeformat.setVisibility(View.VISIBLE);
                    } else {
                        mediatypeformat.setVisibility(View.GONE);
                    }
                }

                // reservation/lending time frame
                TextView expiryLabel = (TextView) v.findViewById(R.id.expirylabel);
                if (expiryLabel != null) {
                    // INVISIBLE keeps the space of the label, so rows stay aligned whether or not
                    // dates are shown.
                    expiryLabel.setVisibility(this.showExpiryDate ? View.VISIBLE : View.INVISIBLE);
                }
                TextView expiryText = (TextView) v.findViewById(R.id.expirytext);
                if (expiryText != null) {
                    expiryText.setText(title.expiryDate);
                    expiryText.setVisibility(this.showExpiryDate ? View.VISIBLE : View.INVISIBLE);
                }

                // reservation date
                if (this.showReservationDate) {
                    // The reservation date reuses the expiry views, replacing the label text and
                    // typeface and overriding the visibility set just above.
                    TextView expiryLabel1 = (TextView) v.findViewById(R.id.expirylabel);
                    if (expiryLabel1 != null) {
                        expiryLabel1.setText(R.string.reservationLabel);
                        expiryLabel1.setVisibility(View.VISIBLE);
                        expiryLabel1.setTypeface(Typeface.DEFAULT);
                    }
                    TextView expiryText1 = (TextView) v.findViewById(R.id.expirytext);
                    if (expiryText1 != null) {
                        // Prints the reservation date as two-digit day, two-digit month and
                        // four-digit year, separated by dots.
                        SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy");
                        expiryText1.setText(sdf.format(title.reservationDate));
                        expiryText1.setVisibility(View.VISIBLE);
                        expiryText1.setTypeface(Typeface.DEFAULT);

                    }
                }

            }
            // Recycled rows are reset to white, so only the selected position stays blue.
            if (firstTimeStartup && position == selectedItem)
            {
                v.setBackgroundColor(v.getResources().getColor(R.color.blue));
            } else {
                v.setBackgroundColor(v.getResources().getColor(R.color.white));
            }

        } else {
            // Tagged so that a later data row does not reuse this loading view.
            v.setTag(R.id.isLastRow, true);

            // give the loading row a minimum size inside the grid
            if (this.listViewType.getId() == Constants.ListViewTypes.GRID.getId() && position % 3 != 0) {
                // Minimum size is given in density-independent units: at density 2.0 this is 370
                // by 200 pixels, and Math.round keeps fractional densities at the nearest pixel.
                v.setMinimumHeight(Math.round(185 * this.getContext().getResources().getDisplayMetrics().density));
                v.setMinimumWidth(Math.round(100 * this.getContext().getResources().getDisplayMetrics().density));
            }
        }
        return v;
    }

    public void setShowNoMore() {
    }

    /**
     * Matches the given id against either id or titleId of each non-null title.
     */
    public int getItemPosition(String id) {
        if (items.size() > 0) {
            for (int i = 0; i < items.size(); i++) {
                Title title = items.get(i);
                if (title != null && (id.equals(title.id) || id.equals(title.titleId))) {
                    return i;
                }
            }
        }
        // Returns 0 when nothing matches, which cannot be told apart from a match at the first
        // row.
        return 0;
    }

    public int getSelectedItem() {
        return selectedItem;
    }

    /**
     * Does not refresh the view itself; the highlight appears when getView next draws that row.
     */
    public void setSelectedItem(final int pos) {
        selectedItem = pos;
    }
}
