/*
 * Scans QR codes through a full-screen camera view and acts on each result according to how the
 * activity was launched. When started by a share intent, it keeps the shared text; a scanned code
 * then becomes an id sent with that text over a socket.io connection, which disconnects right
 * after emitting. When started from the launcher, a scan adds an overlay of two buttons that share
 * the scanned text or open it in a browser. onResume starts the camera and registers for results,
 * while onPause stops it, clears the button listeners and removes the overlay. A help button opens
 * the tutorial screen for the current mode.
 */
package com.jaltetro.me;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.github.nkzawa.emitter.Emitter;
import com.github.nkzawa.socketio.client.IO;
import com.github.nkzawa.socketio.client.Socket;
import com.google.zxing.Result;

import java.net.URISyntaxException;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

public class MainActivity extends Activity implements ZXingScannerView.ResultHandler {
    private ZXingScannerView mScannerView;
    private FloatingActionButton shareButton;
    private FloatingActionButton viewButton;
    private FloatingActionButton tutoButton;
    private ViewGroup questionView;
    private ViewGroup linkButtonsView;
    /**
     * The scanned code used as the id half of the emitted payload; handleResult sets it before
     * connecting.
     */
    private String _qrid;
    private String _sharedString;
    /**
     * Set from the launch action; it decides both what a scan does and which tutorial the help
     * button opens.
     */
    private boolean _isSharing;

    /**
     * Created only on the share path in onCreate.
     */
    private Socket mSocket;

    /**
     * Runs on the connect event. It sends one "idsocket" message made of the id, a '|' separator
     * and the shared text, so scanning "abc" while sharing "hello" sends "abc|hello". It then
     * disconnects and removes itself, so a later connection needs handleSharedString to register
     * it again.
     */
    private Emitter.Listener onconnect = new Emitter.Listener() {
       @Override
       public void call(Object... args)
       {
           Log.d("connected","connected");
           mSocket.emit("idsocket",_qrid+'|'+_sharedString);
           mSocket.disconnect();
           mSocket.off(Socket.EVENT_CONNECT,onconnect);
       }
    };

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
         mScannerView = new ZXingScannerView(this);
        setContentView(mScannerView);
        LayoutInflater inflater = (LayoutInflater) this
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        questionView = (ViewGroup) inflater.inflate(
                R.layout.questionbutton, null);
        // The help button lives in this overlay, so the overlay must be added before
        // registerTutoButton looks the button up by id. It stays outside the scanner view, which
        // clears its own children when the camera opens.
        addContentView(questionView, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        registerTutoButton();
        Intent receivedIntent = getIntent();
        String receivedAction = receivedIntent.getAction();

        // Only these two actions set a mode explicitly; any other action leaves _isSharing at its
        // default of false.
        if (receivedAction.equals(Intent.ACTION_SEND)) {
            _isSharing = true;
            _sharedString = receivedIntent.getStringExtra(Intent.EXTRA_TEXT);
            try {
                // The relay address comes from the relay.url system property, with a default when
                // it is unset; a malformed URI is only printed, which leaves mSocket unset.
                mSocket = IO.socket(System.getProperty("relay.url", "https://relay.example"));
            } catch (URISyntaxException e) {
                e.printStackTrace();
            }

        }else if (receivedAction.equals(Intent.ACTION_MAIN))
        {
            _isSharing = false;
        }

    }
    @Override
    public void onResume() {
        super.onResume();
        mScannerView.setResultHandler(this); // Register ourselves as a handler for scan results.
        mScannerView.startCamera();          // Start camera on resume
    }

    @Override
    public void onPause() {
        super.onPause();
        mScannerView.stopCamera();           // Stop camera on pause
        // The listeners are cleared before the overlay is removed, because
        // unRegisterButtonsActions finds the buttons by id in the current layout.
        unRegisterButtonsActions();
        // Dropping the link buttons means the next scan after resume starts from the bare camera
        // view.
        mScannerView.removeView(linkButtonsView);


    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            // mSocket exists only on the share path, so any exception here is ignored.
            mSocket.off(Socket.EVENT_CONNECT, onconnect);
            mSocket.disconnect();
        }catch (Exception e) {}
    }

    @Override
    public void handleResult(Result rawResult) {
        String result = rawResult.getText();

        if (_isSharing)
        {
            _qrid = result;
            handleSharedString();
        }
        else
        {
            LayoutInflater inflater = (LayoutInflater) this
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // A fresh overlay is inflated for each scan and added inside the scanner view, unlike
            // the help overlay.
            linkButtonsView = (ViewGroup) inflater.inflate(
                    R.layout.linkbuttons, null);
            mScannerView.addView(linkButtonsView);
            // This must follow addView, because the buttons are looked up by id in the
            // now-attached overlay.
            registerButtonsActions(result);
        }
    }

    private void registerTutoButton()
    {
        // This relies on the questionView overlay already being attached in onCreate.
        tutoButton = (FloatingActionButton) findViewById(R.id.helpbutton);
        tutoButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showTutorial();
            }

        });
    }

    private void showTutorial() {
        if (_isSharing)
        {
            Intent intent = new Intent(this, DeviceToPCActivity.class);
            startActivity(intent);
        }
        else
        {
            Intent intent = new Intent(this, PcToDevice.class);
            startActivity(intent);
        }
    }

    /**
     * Both listeners capture url, so each later scan rebinds the buttons to the new text.
     */
    private void registerButtonsActions(final String url) {

        shareButton = (FloatingActionButton) findViewById(R.id.sharebutton);

        shareButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                shareTextUrl(url);
            }
        });

        viewButton = (FloatingActionButton) findViewById(R.id.browserbutton);

        viewButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                openInBrowser(url);
            }
        });
    }

    /**
     * This also runs when no scan happened; findViewById then returns null, and the resulting
     * exception is swallowed.
     */
    private void unRegisterButtonsActions() {
        try {
        shareButton = (FloatingActionButton) findViewById(R.id.sharebutton);
        shareButton.setOnClickListener(null);

        viewButton = (FloatingActionButton) findViewById(R.id.browserbutton);
        viewButton.setOnClickListener(null);
        }catch (Exception e) {}
    }
    private void shareTextUrl(String url) {
        Intent share = new Intent(android.content.Intent.ACTION_SEND);
        share.setType("text/plain");
        // This clears the chosen target from this task if the task is reset from the launcher.
        share.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
        share.putExtra(Intent.EXTRA_TEXT, url);

        startActivity(Intent.createChooser(share, "Kyp"));
    }
    private void openInBrowser(String url) {
        Intent i = new Intent(Intent.ACTION_VIEW);
        // Uri.parse accepts any string; if no app handles the intent, nothing opens and the
        // exception is ignored.
        i.setData(Uri.parse(url));
        try {
            startActivity(i);
        }catch (ActivityNotFoundException e) {}
    }

    private void handleSharedString()
    {
        // The listener is attached before connect so the connect event cannot be missed.
        mSocket.on(Socket.EVENT_CONNECT, onconnect);
        mSocket.connect();
        Log.d("connect","connect");
    }

}
