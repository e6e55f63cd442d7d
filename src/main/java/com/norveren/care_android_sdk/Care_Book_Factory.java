/*
 * Chooses which reader object to build for a book file. It goes by the file extension and, for an
 * LCPL file, by the type or href of the publication link in the file's JSON. The result is a
 * Care_EPUB or Care_PDF built from the same parent activity, listener and filename. It is null
 * when the kind cannot be settled or the file cannot be read or parsed. Also copies licence values
 * into the static fields of the Radaee Global class used for PDF.
 */
package com.norveren.care_android_sdk;

import android.app.Activity;
import android.util.Log;

import com.radaee.pdf.Global;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.FilenameUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Care_Book_Factory {
    private static final String LOG_TAG = "Care_Book_Factory";

    /**
     * This function determines the type of book and returns a corresponding object.
     *
     * If the book is EPUB, then a Care_EPUB object is returned.
     * If the book is a PDF then a Care_PDF object is returned.
     * An LCPL file is inspected for its publication link to decide between the two.
     *
     * @param filename The filename of the book
     * @param parent The parent activity that is used as the parent for the intents
     * @param listener The listener who gets the events from the book
     * @return The object representing the book or null if there is an error
     */
    public static Care_Book NewBook(String filename, Activity parent, Care_Book.OnBookEvents listener) {
        if (filename == null) {
            return null;
        }
        // The extension compare is case-sensitive and looks only past the last dot. So "book.EPUB"
        // or "book.epub.bak" reaches the final null.
        if (FilenameUtils.getExtension(filename).equals("epub")) {
            Log.d(LOG_TAG, "NewBook: book is EPUB");
            return (new Care_EPUB(parent, listener, filename));
        }
        if (FilenameUtils.getExtension(filename).equals("pdf")) {
            Log.d(LOG_TAG, "NewBook: book is PDF");
            return (new Care_PDF(parent, listener, filename));
        }

        // For an LCPL file the path itself is still passed to the chosen constructor; the JSON
        // only decides which one.
        if (FilenameUtils.getExtension(filename).equals("lcpl")) {
            Log.d(LOG_TAG, "NewBook: file is LCPL, let's determine which type of book it is ");


            InputStream lcpl_stream;
            try {
                lcpl_stream = new FileInputStream(filename);
                Log.d(LOG_TAG, "NewBook: file size="+lcpl_stream.available());
                byte[] buffer = new byte[lcpl_stream.available()];
                lcpl_stream.read(buffer);
                lcpl_stream.close();
                // Decoded as UTF-8 before parsing. Bad JSON or a missing "links" array is caught
                // below and gives null.
                String lcpl_jsonstring = new String(buffer,"UTF-8");
                try {
                    JSONObject lcpl =  new JSONObject(lcpl_jsonstring);
                    JSONArray links = lcpl.getJSONArray("links");
                    Log.d(LOG_TAG,"NewBook: links array size:"+links.length());
                    for (int i = 0; i < links.length(); i++) {
                        JSONObject this_link = links.getJSONObject(i);
                        // A link lacking type, rel or href only skips that link; the loop goes on
                        // with the next one.
                        try {
                            String this_link_type = this_link.getString("type");
                            String this_link_rel = this_link.getString("rel");
                            String this_link_href = this_link.getString("href");

                            Log.d(LOG_TAG, "Got link object type: " + this_link_type + " href: " + this_link_href);

                            // rel is compared ignoring case, so "Publication" also matches.
                            if (this_link_rel.compareToIgnoreCase("publication") == 0) {
                                Log.d(LOG_TAG,"Got publication link");

                                // Type is tried before href: a type of "application/epub+zip"
                                // picks EPUB even if the href ends in ".pdf".
                                if (this_link_type.startsWith("application/epub")) {
                                    Log.d(LOG_TAG,"found epub publication thanks to type");
                                    return (new Care_EPUB(parent, listener, filename));
                                }

                                if (this_link_type.startsWith("application/pdf")) {
                                    Log.d(LOG_TAG,"found pdf publication thanks to type");
                                    return (new Care_PDF(parent, listener, filename));
                                }

                                if (this_link_href.endsWith(".epub")) {
                                    Log.d(LOG_TAG,"found epub publication thanks to href");
                                    return (new Care_EPUB(parent, listener, filename));
                                }

                                if (this_link_href.endsWith(".pdf")) {
                                    Log.d(LOG_TAG,"found pdf publication thanks to href");
                                    return (new Care_PDF(parent, listener, filename));
                                }
                                Log.e(LOG_TAG,"Unable to find publication type");
                                // The first publication link decides. When neither its type nor
                                // its href is recognised, later links are not looked at.
                                return null;
                            }
                        } catch (JSONException e) {
                            Log.e(LOG_TAG, "JSONException while parsing links array member "+i+" : " + e);
                        }
                    }
                } catch (JSONException e) {
                        Log.e(LOG_TAG, "JSONException while trying to parse LCPL file: "+e);
                        return null;
                }
            } catch (IOException e) {
                // Opening or reading the file failed, for example on a missing path, and no book
                // is made.
                Log.e(LOG_TAG, "NewBook: exception opening file "+filename+" : "+e);
                return null;
            }
        }
        // Reached for any other extension, and for an LCPL whose links hold no publication entry.
        Log.d(LOG_TAG, "NewBook: reaches end of function and unable to find type of book");
        return null;
    }

    /**
     * Writes straight into static fields shared by the whole process, so each call overwrites the
     * values set by any earlier call.
     */
    public static void setRadaeeLicense(int licence_type, String company, String email, String key) {
        Global.mLicenseType = licence_type;
        Global.mCompany = company;
        Global.mEmail = email;
        Global.mKey = key;
    }
}
