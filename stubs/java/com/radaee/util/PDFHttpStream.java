// Stand-in for Radaee PDF's HTTP stream (a PDF read from a URL), which no registry serves.
package com.radaee.util;

import com.radaee.pdf.Document;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class PDFHttpStream implements Document.PDFStream {

    private String mUrl;

    public boolean open(String url) {
        mUrl = url;
        return url != null;
    }

    @Override
    public byte[] readAll() throws IOException {
        InputStream in = new URL(mUrl).openStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
        in.close();
        return out.toByteArray();
    }

    public void close() {
        mUrl = null;
    }
}
