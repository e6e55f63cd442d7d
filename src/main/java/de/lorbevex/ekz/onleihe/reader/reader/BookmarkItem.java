/*
 * Holds one bookmark or highlight annotation as a range of reader locations, together with note
 * text, annotation text, creation and edit dates and a generated UUID. Items come from create (a
 * single-point bookmark), from createAnnotation (separate start and end), or from the no-argument
 * constructor followed by setRange, which picks the type by comparing the start and end bookmark
 * strings. The item owns its LocationRange and frees it through release. The location getters,
 * compareByStart and getPageNumber depend on a range having been set. Ordering and page number
 * return 0 whenever no current reader exists.
 */
package de.lorbevex.ekz.onleihe.reader.reader;

import android.graphics.Point;

import de.lorbevex.ekz.onleihe.reader.ReaderMainActivity;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.UUID;

/**
 * Items sort by start location through compareByStart.
 */
public class BookmarkItem implements Comparable<BookmarkItem>
{

    public BookmarkItem()
    {
        // Starts with empty texts and zero points so those getters return non-null values; date,
        // uuid, dateText and the range stay unset until a factory or setter fills them.
        super();
        noteText = "";
        annotationText = "";
        startPoint = new Point();
        endPoint = new Point();
    }

    @Override
    public int compareTo(BookmarkItem another)
    {
        return compareByStart(another);
    }

    public enum BookmarkItemType
    {
        BOOKMARK(0), ANNOTATION(1), ANY(2);
        private int value;

        private BookmarkItemType(int value)
        {
            this.value = value;
        }
    }

    private BookmarkItemType type;

    public Location getStartLocation()
    {
        return mRange.getStartLocation();
    }

    public Location getEndLocation()
    {
        return mRange.getEndLocation();
    }

    private void releaseRange()
    {
        if (mRange != null)
        {
            mRange.release();
            mRange = null;
        }
    }

    public void setRange(String start, String end)
    {
        // The previous range is released before being replaced so its locations are freed; equal
        // start and end strings make a bookmark, differing ones an annotation.
        releaseRange();
        mRange = new LocationRange(start, end);
        if (!start.equals(end))
            type = BookmarkItemType.ANNOTATION;
        else
            type = BookmarkItemType.BOOKMARK;
    }

    private Date date;

    public Date getDate()
    {
        return date;
    }

    public void setDate(Date date)
    {
        this.date = date;
    }

    private String dateText;

    public String getDateText()
    {
        return dateText;
    }

    public void setDateText(String dateText)
    {
        this.dateText = dateText;
    }

    private String noteText;

    public String getNoteText()
    {
        return noteText;
    }

    public void setNoteText(String noteText)
    {
        this.noteText = noteText;
    }

    private String annotationText;

    public String getAnnotationText()
    {
        return annotationText;
    }

    public void setAnnotationText(String annotationText)
    {
        this.annotationText = annotationText;
    }

    private Point startPoint;

    private Point endPoint;

    public Point getStartPoint()
    {
        return startPoint;
    }

    public Point getEndPoint()
    {
        return endPoint;
    }

    private String uuid;

    public String getUuid()
    {
        return uuid;
    }

    public void setUuid(String uuid)
    {
        this.uuid = uuid;
    }

    private boolean visible;

    public boolean isVisible()
    {
        return visible;
    }

    private Date editDate;

    public Date getEditDate()
    {
        return editDate;
    }

    public void setEditDate(Date date)
    {
        editDate = date;
    }

    private LocationRange mRange;

    public static BookmarkItem create(Location startLocation)
    {
        BookmarkItem entry = new BookmarkItem();
        // Each created item gets a fresh random UUID string as its identifier.
        UUID uuid = UUID.randomUUID();
        entry.uuid = uuid.toString();
        entry.type = BookmarkItemType.BOOKMARK;
        entry.date = new Date();
        // The same location serves as start and end, so the range is a single point; LocationRange
        // builds its own Location objects from the handle.
        entry.mRange = new LocationRange(startLocation, startLocation);
        // The display text uses the default locale's date format at creation time.
        entry.dateText = SimpleDateFormat.getDateInstance().format(entry.date);
        return entry;
    }

    public static BookmarkItem createAnnotation(LocationRange range)
    {
        // Reuses create for the UUID, date and a point range at the start, then widens the range
        // to the end location and switches the type.
        BookmarkItem entry = BookmarkItem.create(range.getStartLocation());
        entry.type = BookmarkItemType.ANNOTATION;
        entry.annotationText = "";
        // The edit date is a separate copy of the creation date, so mutating one Date object does
        // not change the other.
        entry.editDate = (Date) entry.date.clone();
        entry.mRange.setEndLocation(range.getEndLocation());
        return entry;
    }

    public int compareByStart(BookmarkItem item)
    {
        // Without an active reader every pair compares equal, so a stable sort leaves the list
        // order as it was.
        if (ReaderMainActivity.getCurrentReader() == null)
            return 0;
        return getStartLocation().compare(item.getStartLocation()).getNumVal();
    }

    public boolean isBookmark()
    {
        return type == BookmarkItemType.BOOKMARK;
    }

    public boolean isAnnotation()
    {
        return type == BookmarkItemType.ANNOTATION;
    }

    @Override
    public String toString()
    {
        // Bookmarks are labelled as the page type and every other type as the highlight type; a
        // missing edit date prints as an empty field.
        return String.format("%s\n\t %s\n\t %s\n\t %s\n\t %s\n\t",
                isBookmark() ? "BookmarkItemTypePage"
                        : "BookmarkItemTypeHighlight", dateText, noteText,
                annotationText, (editDate != null ? editDate.toString() : ""));
    }

    public int getPageNumber()
    {
        if (ReaderMainActivity.getCurrentReader() == null)
            return 0;
        // Adds one to the page position and truncates, so a position of 4.0 or 4.7 both give page
        // 5.
        return (int) (getStartLocation().getPagePosition() + 1.0);
    }

    public void release()
    {
        releaseRange();
    }

    public boolean hasValidRange()
    {
        // Valid only when a range exists and both of its handles are nonzero.
        return mRange != null && mRange.isValid();
    }

}
