/*
 * Runs the sign-in screen. Pressing the login button sends the email and password to a SOAP Login
 * service on a background thread. Back on the UI thread, the result either shows a failure toast
 * or opens HomeScreenActivity with the token, the portal URL and the user name, and then closes
 * this screen. Login builds a SOAP 1.1 request, takes the raw reply text and returns the text of
 * its first SecurityToken element. Login returns an empty string when no such element comes back
 * or when any step throws.
 */
package com.valsalia.softilliontickets;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        findViewById(R.id.LoginBtn).setOnClickListener(new View.OnClickListener(){    //handle button click
            @Override
            public void onClick(View v) {
                // Both fields are read here, on the UI thread, so the worker thread gets plain
                // strings and never touches the views.
                String Username = ((EditText) findViewById(R.id.EmailAddress)).getText().toString();
                String Password = ((EditText) findViewById(R.id.Password)).getText().toString();
                // Login does network I/O, which Android does not allow on the main thread, so it
                // runs on a separate thread.
                new Thread(() -> {
                    String Token = Login(Username, Password);
                    // The toast and the activity start must happen on the UI thread, so the result
                    // is posted back there.
                    runOnUiThread(() -> {
                        if (Token.isEmpty()) {
                            Toast.makeText(MainActivity.this, R.string.sign_in_failed, Toast.LENGTH_SHORT).show();
                            return;
                        }
                        startActivity(new Intent(MainActivity.this, HomeScreenActivity.class).putExtra("SecurityToken", Token)
                                .putExtra("URL", "https://portal.payments.example/ticketlive").putExtra("Username", Username));
                        // Finishing removes the sign-in screen, so Back from the home screen does
                        // not return to it.
                        finish();
                    });
                }).start();
            }
        });
    }

    public String Login(String EmailAddress, String Password) {

        String SecurityToken = "";
        String SOAP_ACTION = "http://vendor.example/services/security-services/2015-12-05/SecurityManager/Login";
        String METHOD_NAME = "LoginRq";

        try {
            String NAMESPACE = "http://vendor.example/services/security-services/2015-12-05/SecurityManager";
            String URL = "https://integration.vendor.example:8181/SecurityManager20151205/SecurityManager20151205";

            SoapObject Request = new SoapObject(NAMESPACE, METHOD_NAME);
            Request.addProperty("EmailAddress", EmailAddress);
            Request.addProperty("Password", Password);
            SoapSerializationEnvelope soapEnvelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            soapEnvelope.setOutputSoapObject(Request);
            HttpTransportSE transport = new HttpTransportSE(URL);
            // debug has to stay true because HttpTransportSE fills responseDump, the raw reply
            // parsed below, only in debug mode.
            transport.debug = true;
            transport.call(SOAP_ACTION, soapEnvelope);
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            dbf.setExpandEntityReferences(false);
            // The parser is not namespace-aware, so this finds the first element whose tag is
            // exactly SecurityToken anywhere in the envelope. A prefixed tag such as
            // x:SecurityToken would not match and would give an empty token.
            NodeList nodes = dbf.newDocumentBuilder().parse(new InputSource(new StringReader(transport.responseDump)))
                    .getElementsByTagName("SecurityToken");
            if (nodes.getLength() > 0) {
                SecurityToken = HomeScreenActivity.getCharacterDataFromElement((Element) nodes.item(0));
            }
        } catch (Exception e) {
            // Any network, SOAP or XML failure is only logged and leaves SecurityToken empty,
            // which the click handler treats as a refused sign-in.
            e.printStackTrace();
        }
        return SecurityToken;
    }
}
