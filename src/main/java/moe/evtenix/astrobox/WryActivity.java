/*
 * Base activity that gives each instance an integer id and keeps that id across recreation through
 * the saved state bundle. It forwards lifecycle, intent, focus and memory callbacks to static Rust
 * methods. A caller hands over the RustWebView through setWebView(), which installs back handling
 * and then calls the onWebViewReady() hook; pause and resume are passed on to that WebView.
 * startActivity(Class) picks the random id that the new activity reads back in onCreate.
 */
package moe.evtenix.astrobox;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Bundle;
import android.webkit.WebView;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.ProcessLifecycleOwner;

import kotlin.random.Random;

public abstract class WryActivity extends AppCompatActivity {
   public RustWebView webView;
   public int activityId;
   /**
    * Always true in this class. Subclasses can turn back handling off by overriding
    * isBackHandlingEnabled().
    */
   public final boolean backHandlingEnabled;

   public WryActivity() {
      this.backHandlingEnabled = true;
   }

   public final Class<?> getAppClass(String name) throws ClassNotFoundException {
      return Class.forName(name);
   }

   public final int getId() {
      return this.activityId;
   }

   @SuppressLint({"WebViewApiAvailability", "ObsoleteSdkInt"})
   public final String getVersion() {
      // From API 26 the active WebView provider's version name is reported, or an empty string
      // when it is unknown. Older releases fall back to the installed Chrome package's version.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
         PackageInfo webViewPackage = WebView.getCurrentWebViewPackage();
         String versionName;
         if (webViewPackage != null) {
            versionName = webViewPackage.versionName;
         } else {
            versionName = null;
         }

         if (versionName == null) {
            return "";
         }

         return versionName;
      }
      try {
         return String.valueOf(this.getPackageManager().getPackageInfo("com.android.chrome", 0).versionName);
      } catch (Exception chromeError) {
         try {
            return String.valueOf(this.getPackageManager().getPackageInfo("", 0).versionName);
         } catch (Exception webViewError) {
            return "";
         }
      }
   }

   public boolean isBackHandlingEnabled() {
      return this.backHandlingEnabled;
   }

   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      // The id comes from saved state first, then intent extras, then hashCode(). If the extras
      // exist but lack the key, getInt yields 0.
      int id;
      if (savedInstanceState != null) {
         id = savedInstanceState.getInt("__wryActivityId");
      } else {
         Bundle extras = this.getIntent().getExtras();
         if (extras != null) {
            id = extras.getInt("__wryActivityId");
         } else {
            id = this.hashCode();
         }
      }

      this.activityId = id;
      // The same INSTANCE is added on every create, and LifecycleRegistry keeps an observer only
      // once.
      ProcessLifecycleOwner.get().getLifecycle().addObserver(WryLifecycleObserver.INSTANCE);
      Rust.onActivityCreate(this);
   }

   @Override
   public void onDestroy() {
      super.onDestroy();
      Rust.onActivityDestroy(this);
      // An empty id is passed when no WebView was ever set.
      String webViewId;
      if (this.webView != null) {
         webViewId = this.webView.getWebViewId();
      } else {
         webViewId = "";
      }

      Rust.onWebviewDestroy(this, webViewId);
   }

   @Override
   public final void onLowMemory() {
      super.onLowMemory();
      Rust.onActivityLowMemory();
   }

   @Override
   public void onNewIntent(Intent intent) {
      super.onNewIntent(intent);
      Rust.onNewIntent(intent);
   }

   @Override
   public final void onPause() {
      super.onPause();
      WebView view = this.webView;
      if (view != null) {
         view.onPause();
      }
   }

   @Override
   public final void onResume() {
      super.onResume();
      WebView view = this.webView;
      if (view != null) {
         view.onResume();
      }
   }

   @Override
   public void onSaveInstanceState(Bundle outState) {
      super.onSaveInstanceState(outState);
      outState.putInt("__wryActivityId", this.activityId);
      Rust.onActivitySaveInstanceState();
   }

   @Override
   public final void onWindowFocusChanged(boolean hasFocus) {
      super.onWindowFocusChanged(hasFocus);
      Rust.onWindowFocusChanged(this, hasFocus);
   }

   public final void setWebView(RustWebView view) {
      this.webView = view;
      if (this.isBackHandlingEnabled()) {
         OnBackPressedCallback callback = new OnBackPressedCallback(true) {
            @Override
            public final void handleOnBackPressed() {
               WryActivity activity = WryActivity.this;
               WebView current = activity.webView;
               if (current != null) {
                  // Back first walks the WebView history. At the start of history the callback
                  // disables itself so onBackPressed reaches the next handler, then turns itself
                  // back on. With no WebView, back does nothing.
                  if (current.canGoBack()) {
                     activity.webView.goBack();
                     return;
                  }
                  // Let the default back handling run while this callback is disabled.
                  this.setEnabled(false);
                  activity.onBackPressed();
                  this.setEnabled(true);
               }
            }
         };
         this.getOnBackPressedDispatcher().addCallback(this, callback);
      }

      this.onWebViewReady(view);
   }

   public final int startActivity(Class<?> activityClass) {
      Intent intent = new Intent(this, activityClass);
      // The id is returned so the caller can match it with the new activity's getId().
      int id = Random.Default.nextInt();
      intent.putExtra("__wryActivityId", id);
      this.startActivity(intent);
      return id;
   }

   /**
    * No-op hook, called at the end of setWebView after the back callback has been registered.
    */
   public void onWebViewReady(RustWebView view) {
   }
}
