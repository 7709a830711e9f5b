// Stand-in for the commercial PDF library's licence: no licence is ever accepted here.
package com.aspose.pdf;

import java.io.IOException;
import java.io.InputStream;

public class License {
    /**
     * Always throws, unlike Aspose, which applies the licence.
     */
    public void setLicense(InputStream stream) throws IOException {
        throw new IllegalStateException("The PDF library's licence can't be set here.");
    }
}
