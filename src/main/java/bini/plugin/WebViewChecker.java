/*
 * Two seconds after the plugin is set up, this code looks up which package currently provides the
 * system WebView. If that package is one of two known providers and its version code is below a
 * fixed threshold, it shows a dialog that cannot be dismissed. The dialog's only button logs a
 * click event, opens that provider's store page and closes every activity in the app's task. Each
 * time the dialog appears, a show event is logged with the same package and version parameters.
 */
package bini.plugin;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.appcompat.app.AlertDialog;
import androidx.webkit.WebViewCompat;

import biz.arrowstar.funnyfood2.R;

import com.google.firebase.analytics.FirebaseAnalytics;

import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;

public class WebViewChecker extends CordovaPlugin {
    private static final String TAG = "WebViewChecker";

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
        Log.i(TAG, "Initialize plugin");
        // The check runs on the main thread, where the dialog is built and shown, 2000 ms after
        // this call returns.
        final Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(this::getCurrentWebViewPackageInfo,2000);
    }

    public void getCurrentWebViewPackageInfo() {
        try{
            final Context ctx = cordova.getContext();
            final PackageInfo pkg = WebViewCompat.getCurrentWebViewPackage(ctx);

            // A null package means no current WebView provider could be determined, and the check
            // then does nothing.
            if(pkg == null) {
                return;
            }

            final String packageName = pkg.packageName;
            final String versionName = pkg.versionName;
            final int versionCode    = pkg.versionCode;

            // Each provider has its own threshold, and any other package name never triggers the
            // dialog. For example, com.google.android.webview one below its limit shows the
            // dialog, while a code at the limit does not.
            if( (packageName.equals("com.google.android.webview") && versionCode < 349710065) || (packageName.equals("com.android.chrome") && versionCode < 349710017)) {
                final FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(ctx);
                final AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
                builder.setMessage(R.string.webview_checker_text)
                        .setTitle(R.string.webview_checker_title)
                        .setCancelable(false)
                        .setPositiveButton(R.string.webview_checker_button,
                                (dialog, id) -> {
                                    // The market: URI opens the store listing of the same package
                                    // that failed the check.
                                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                                    // The analytics call and the store launch are each wrapped on
                                    // their own, so a failure in one still lets the other and
                                    // finishAffinity run.
                                    try {
                                        final Bundle bundle = new Bundle();
                                        bundle.putString("action", "click");
                                        bundle.putString("package", packageName);
                                        bundle.putString("version", versionName);
                                        firebaseAnalytics.logEvent("app_sk_requestWebViewUpdate", bundle);
                                    }catch (Exception e) {}

                                    try {
                                        ctx.startActivity(intent);
                                    } catch (Exception e) {}

                                    // This runs whether or not the store could be opened, so
                                    // pressing the button always closes the app.
                                    cordova.getActivity().finishAffinity();
                                });
                final AlertDialog alert = builder.create();
                alert.show();

                final Bundle bundle = new Bundle();
                bundle.putString("action", "show");
                bundle.putString("package", packageName);
                bundle.putString("version", versionName);
                firebaseAnalytics.logEvent("app_sk_requestWebViewUpdate", bundle);
            }
        }catch (NullPointerException e) {
            e.printStackTrace();
        }catch (Exception e) {
            e.printStackTrace();
        }
    }
}
