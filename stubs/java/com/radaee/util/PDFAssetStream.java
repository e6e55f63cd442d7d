// Stand-in for Radaee PDF's asset stream (a PDF read from the app's assets), which no registry serves.
package com.radaee.util;

import android.content.res.AssetManager;

import com.radaee.pdf.Document;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class PDFAssetStream implements Document.PDFStream {

    private InputStream mIn;

    public boolean open(AssetManager assets, String name) {
        try {
            mIn = assets.open(name);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    @Override
    public byte[] readAll() throws IOException {
        if (mIn == null) throw new IOException("not open");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = mIn.read(buf)) > 0) out.write(buf, 0, n);
        return out.toByteArray();
    }

    public void close() {
        try {
            if (mIn != null) mIn.close();
        } catch (IOException e) {
            // already closed
        }
        mIn = null;
    }
}
