/*
 * A zero-argument Kotlin function that loads the VivoLoginActivity's startUrl into its webView and
 * returns Unit. It reads both fields only when invoked, not when it is built.
 */
package moe.evtenix.astrobox;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

final class VivoStartUrlLoader extends Lambda implements Function0 {
   public final VivoLoginActivity activity;

   public VivoStartUrlLoader(VivoLoginActivity activity) {
      super(0);
      this.activity = activity;
   }

   @Override
   public final Object invoke() {
      this.activity.webView.loadUrl(this.activity.startUrl);
      return Unit.INSTANCE;
   }
}
