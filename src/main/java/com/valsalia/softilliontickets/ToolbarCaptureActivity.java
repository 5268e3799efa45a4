package com.valsalia.softilliontickets;

import com.journeyapps.barcodescanner.CaptureActivity;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;

/** The barcode capture screen: a toolbar above zxing's barcode view, run by zxing's CaptureManager. */
public class ToolbarCaptureActivity extends CaptureActivity {

    /**
     * The layout must hold a DecoratedBarcodeView with id zxing_barcode_scanner for CaptureManager
     * to drive.
     */
    @Override
    protected DecoratedBarcodeView initializeContent() {
        setContentView(R.layout.activity_toolbar_capture);
        return findViewById(R.id.zxing_barcode_scanner);
    }
}
