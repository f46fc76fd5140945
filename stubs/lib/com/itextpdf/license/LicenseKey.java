// Stand-in of iText's commercial licence-key module: reads nothing and makes no key (OpenPDF needs none).
package com.itextpdf.license;

import java.io.InputStream;

public class LicenseKey {
    public static void loadLicenseFile(InputStream licenseFile) {
    }
}
