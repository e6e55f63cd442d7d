/*
 * Writes nullable values to a Parcel and reads them back, using a marker for null. Each read
 * method must be called in the same order as its write counterpart. readInteger consumes the
 * placeholder int so that the fields after it stay aligned.
 */
package de.lorbevex.ekz.onleihe.util;

import android.os.Parcel;

import java.util.Date;

public class ParcelUtils {

    public static void writeDate(Parcel parcel, Date date) {
        // Integer.MIN_VALUE, widened to long, marks null, and readDate turns that value back into
        // null.
        parcel.writeLong(date != null ? date.getTime() : Integer.MIN_VALUE);
    }

    public static Date readDate(Parcel parcel) {
        long time = parcel.readLong();
        return time != Integer.MIN_VALUE ? new Date(time) : null;
    }

    public static void writeInteger(Parcel parcel, Integer i) {
        parcel.writeByte((byte) (i != null ? 1 : 0));
        parcel.writeInt(i != null ? i.intValue() : 0);
    }

    public static Integer readInteger(Parcel parcel) {
        if (parcel.readByte() != 0) {
            return Integer.valueOf(parcel.readInt());
        } else {
            parcel.readInt();
            return null;
        }
    }

    public static void writeBoolean(Parcel parcel, Boolean b) {
        // Packs three states into one byte: -1 for null, 0 for false and 1 for true; readBoolean
        // treats any other nonzero byte as true.
        parcel.writeByte((byte) (b != null ? (b ? 1 : 0) : -1));
    }

    public static Boolean readBoolean(Parcel parcel) {
        switch (parcel.readByte()) {
            case -1:
                return null;
            case 0:
                return Boolean.FALSE;
            default:
                return Boolean.TRUE;
        }
    }

    public static void writePrimitiveBoolean(Parcel parcel, boolean b) {
        parcel.writeByte((byte) (b ? 1 : 0));
    }

    public static boolean readPrimitiveBoolean(Parcel parcel) {
        // Only a byte of exactly 1 reads as true.
        return parcel.readByte() == 1;
    }

    public static <E extends Enum<E>> void writeEnum(Parcel parcel, E e) {
        if (e != null) {
            parcel.writeInt(e.ordinal());
        } else {
            // An ordinal of -1 marks null; readEnum needs the enum's values in declaration order,
            // because the stored ordinal indexes that array.
            parcel.writeInt(-1);
        }
    }

    public static <E extends Enum<E>> E readEnum(Parcel parcel, E[] values) {
        int idx = parcel.readInt();
        return idx >= 0 ? values[idx] : null;
    }
}
