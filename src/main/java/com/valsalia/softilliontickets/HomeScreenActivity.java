/*
 * Shows a web page authorized by a token passed in from the launching screen, lets the user scan a
 * ticket code and load a scan page for it, and logs out through a SOAP call. onCreate reads the
 * token, URL and username from the intent extras, keeps the token and username in fields, and
 * loads the URL in the WebView with the token sent as an X-AUTHTOKEN header. The scan button
 * starts the ZXing scanner, and onActivityResult loads the scan page using the stored token. The
 * logout button runs LogOut on a background thread, then destroys the WebView and returns to
 * MainActivity on the UI thread.
 */
package com.valsalia.softilliontickets;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageButton;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.io.IOException;
import java.io.StringReader;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.MarshalBase64;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;
import org.w3c.dom.CharacterData;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xmlpull.v1.XmlPullParserException;

public class HomeScreenActivity extends AppCompatActivity {
    private Context context;
    private WebView mWebView;
    public ImageButton ScanBtn ;
    public Button LogoutBtn;
    /**
     * Kept in a field so onActivityResult can send the token again after a scan, when onCreate's
     * local Token is out of scope.
     */
    String strToken;
    String strUsername;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home_screen);

        LogoutBtn = (Button) findViewById(R.id.LogoutBtn);
        final Intent intent = getIntent();
        Bundle b = intent.getExtras();
        // Extras are read by the keys SecurityToken, URL and Username; HomeToScan writes the same
        // three keys.
        String Token = b.getString("SecurityToken");
        strToken = Token;
        String Url = b.getString("URL");
        final String Username = b.getString("Username");
        strUsername = Username;

        mWebView = (WebView) findViewById(R.id.activity_main_webview);

        // Cache, form data and history are cleared before the first load so the view starts
        // without leftover state.
        mWebView.reload();
        mWebView.clearCache(true);
        mWebView.clearFormData();
        mWebView.clearHistory();

        WebSettings webSettings = mWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        // A plain WebViewClient keeps link navigation inside this WebView instead of handing it to
        // another app.
        mWebView.setWebViewClient(new WebViewClient());

        mWebView.setBackgroundColor(Color.TRANSPARENT );
        mWebView.setBackgroundResource(R.drawable.appbackground);

        Map<String, String> headers = new HashMap<>();
        // The header goes only with the request made by this loadUrl call, so it is added again
        // for the scan page in onActivityResult.
        headers.put("X-AUTHTOKEN", Token);
        mWebView.loadUrl(Url, headers);


        LogoutBtn.setOnClickListener(new View.OnClickListener(){    //handle button click
            @Override
            public void onClick(View v) {
                // The SOAP call runs on a worker thread because Android rejects network access on
                // the main thread; the returned code is not checked, so the screen is left even
                // after a caught exception.
                new Thread(() -> {
                    try {
                        LogOut(Username);
                    } catch (IOException e) {
                        e.printStackTrace();
                    } catch (XmlPullParserException e) {
                        e.printStackTrace();
                    }
                    // sendMessage touches views, so it is posted back to the UI thread.
                    runOnUiThread(() -> sendMessage(v));
                }).start();
            }
        });


        ScanBtn = (ImageButton) findViewById(R.id.ScanBtn);
        ScanBtn.setOnClickListener(new View.OnClickListener(){    //handle button click
            @Override
            public void onClick(View v) {
                scanToolbar(v);
            }
        });
    }

    public void scanToolbar(View view) {
        // The capture activity is started for a result; the scanned text arrives in
        // onActivityResult.
        new IntentIntegrator(this).setCaptureActivity(ToolbarCaptureActivity.class).initiateScan(); // `this` is the current Activity
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // parseActivityResult gives null for results that are not from the scanner, which go to
        // the superclass; a scanner result with null contents, as on cancel, loads nothing.
        IntentResult scanResult = IntentIntegrator.parseActivityResult(
                requestCode, resultCode, intent);
        if (scanResult != null) {
            if (scanResult.getContents() != null) {

                mWebView = (WebView) findViewById(R.id.activity_main_webview);
                WebSettings webSettings = mWebView.getSettings();
                webSettings.setJavaScriptEnabled(true);
                mWebView.setWebViewClient(new WebViewClient());
                mWebView.setBackgroundColor(Color.TRANSPARENT);
                mWebView.setBackgroundResource(R.drawable.appbackground);
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("X-AUTHTOKEN", strToken);
                // The scanned text becomes the TicketId query value, so contents ABC123 give a URL
                // ending in ?TicketId=ABC123.
                String url_send = "https://portal.payments.example/ticketlive/Home/ScanTicket?TicketId=" + scanResult.getContents();
                mWebView.loadUrl(url_send, headers);
            }
        } else {
            super.onActivityResult(requestCode, resultCode, intent);
        }
    }

    /**
     * Builds a LogoutRq carrying the email address and reads the ResultCode from the raw response
     * XML. It returns the first ResultCode text of the last ResultSet element, an empty string
     * when no ResultSet exists, and R01 when any exception is thrown.
     */
    public String LogOut(String EmailAddress) throws IOException, XmlPullParserException {

        String ResultCode = "";
        String SOAP_ACTION = "http://vendor.example/services/security-services/2015-12-05/SecurityManager/Logout";
        String METHOD_NAME = "LogoutRq";

        try {
            String NAMESPACE = "http://vendor.example/services/security-services/2015-12-05/SecurityManager";
            String URL = "https://integration.vendor.example:8181/SecurityManager20151205/SecurityManager20151205";

            SoapObject Request = new SoapObject(NAMESPACE, METHOD_NAME);
            Request.addProperty("EmailAddress", EmailAddress);
            MarshalBase64 mbase = new MarshalBase64();
            SoapSerializationEnvelope soapEnvelope = new SoapSerializationEnvelope(
                    SoapEnvelope.VER11);
            soapEnvelope.dotNet = false;
            soapEnvelope.bodyOut = Request;
            soapEnvelope.encodingStyle = "http://www.w3.org/2001/12/soap-encoding";
            soapEnvelope.setOutputSoapObject(Request);
            HttpTransportSE transport = new HttpTransportSE(URL);
            // debug must be on for transport.responseDump to be filled, and the parsing below
            // reads only that dump.
            transport.debug = true;
            mbase.register(soapEnvelope);
            soapEnvelope.env = "http://schemas.xmlsoap.org/soap/envelope/";
            transport.call(SOAP_ACTION, soapEnvelope);
            SoapObject response = (SoapObject) soapEnvelope.getResponse();
            String responseDump = transport.responseDump;
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            // Do not expand entity references from the server response
            dbf.setExpandEntityReferences(false);
            DocumentBuilder db = dbf.newDocumentBuilder();
            InputSource is = new InputSource();
            is.setCharacterStream(new StringReader(responseDump));
            Document doc = db.parse(is);
            NodeList nodes = doc.getElementsByTagName("ResultSet");
            // Each pass overwrites ResultCode, so the last ResultSet wins; a ResultSet without a
            // ResultCode gives a null line, which throws inside getCharacterDataFromElement and
            // ends in R01.
            for (int i = 0; i < nodes.getLength(); i++) {
                Element element = (Element) nodes.item(i);
                NodeList name = element.getElementsByTagName("ResultCode");
                Element line = (Element) name.item(0);
                ResultCode = getCharacterDataFromElement(line);
            }
        } catch (Exception e) {
            ResultCode = "R01";

        }
        return ResultCode;
    }

    /**
     * Reads only the element's first child: for a ResultCode element holding the text R00 it
     * returns R00, and for an empty element, whose first child is null, it returns a question
     * mark.
     */
    public static String getCharacterDataFromElement(Element e) {
        String p = "";
        Node child = e.getFirstChild();
        if (child instanceof CharacterData) {
            CharacterData cd = (CharacterData) child;
            p = cd.getData();
        } else {
            p = "?";
        }
        return p;
    }

    /**
     * Called when the user clicks the logout button
     */
    public void sendMessage(View view) {
        //Destroys the web view
        mWebView = (WebView) findViewById(R.id.activity_main_webview);
        // After destroy the WebView cannot be used again, which is why this runs only as the
        // screen is being left.
        mWebView.destroy();
        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
        // finish removes this screen from the back stack, so Back in MainActivity does not return
        // to the destroyed WebView.
        finish();
    }

    /**
     * Opens MainActivity with the same three extras onCreate reads, a fixed URL in place of a
     * passed one, and closes this screen.
     */
    public void HomeToScan(View view, String token, String Username)
    {
        Intent intent = new Intent(this, MainActivity.class);
        Bundle b = new Bundle();
        b.putString("SecurityToken", token);
        b.putString("URL", "https://portal.payments.example/ticketlive");
        b.putString("Username", Username);

        intent.putExtras(b);
        startActivity(intent);
        finish();
    }
}
