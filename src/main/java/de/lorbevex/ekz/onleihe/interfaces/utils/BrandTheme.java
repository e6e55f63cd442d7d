/*
 * An immutable bundle of a brand's primary and accent colors, its normal, pressed and disabled
 * color state lists, and an icon Uri. It can be passed between Android components as a Parcelable.
 * The public constructor sets every field. The Parcel constructor and writeToParcel move the
 * fields in the same order, and CREATOR lets the framework rebuild instances.
 */
package de.lorbevex.ekz.onleihe.interfaces.utils;

import android.content.res.ColorStateList;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

public final class BrandTheme implements Parcelable {

    public int getPrimaryColor() {
        return this.primaryColor;
    }

    public int getAccentColor() {
        return this.accentColor;
    }

    public ColorStateList getNormalColors() {
        return this.normalColors;
    }

    public ColorStateList getPressedColors() {
        return this.pressedColors;
    }

    public ColorStateList getDisabledColors() {
        return this.disabledColors;
    }

    public Uri getIconUri() {
        return this.iconUri;
    }

    private int primaryColor;
    private int accentColor;

    private ColorStateList normalColors;
    private ColorStateList pressedColors;
    private ColorStateList disabledColors;

    private Uri iconUri;

    public BrandTheme(int primaryColor, int accentColor,
             ColorStateList normalColors, ColorStateList pressedColors, ColorStateList disabledColors,
            Uri iconUri){
        this.primaryColor = primaryColor;
        this.accentColor = accentColor;
        this.normalColors= normalColors;
        this.pressedColors = pressedColors;
        this.disabledColors = disabledColors;
        this.iconUri = iconUri;
    }

    /**
     * Reads in the exact order writeToParcel writes: accent, primary, icon, then the normal,
     * pressed and disabled lists. Changing one order without the other mixes up the fields.
     */
    protected BrandTheme(Parcel in) {
        this.accentColor = in.readInt();
        this.primaryColor = in.readInt();
        this.iconUri = in.readParcelable(Uri.class.getClassLoader());
        this.normalColors = in.readParcelable(ColorStateList.class.getClassLoader());
        this.pressedColors = in.readParcelable(ColorStateList.class.getClassLoader());
        this.disabledColors = in.readParcelable(ColorStateList.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        // Zero reports no special contents such as file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.accentColor);
        dest.writeInt(this.primaryColor);
        // Only the icon gets the caller's flags; the color lists are written with 0.
        dest.writeParcelable(this.iconUri, flags);
        dest.writeParcelable(this.normalColors, 0);
        dest.writeParcelable(this.pressedColors, 0);
        dest.writeParcelable(this.disabledColors, 0);
    }

    public static final Creator<BrandTheme> CREATOR = new Creator<BrandTheme>() {
        @Override
        public BrandTheme createFromParcel(Parcel parcel) {
            return new BrandTheme(parcel);
        }

        @Override
        public BrandTheme[] newArray(int i) {
            // Returns an array of nulls of the requested size.
            return new BrandTheme[i];
        }
    };
}
