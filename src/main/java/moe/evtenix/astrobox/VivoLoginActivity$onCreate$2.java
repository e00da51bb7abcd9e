package moe.evtenix.astrobox;

final class VivoLoginActivity$onCreate$2 extends X2.i implements W2.a_2 {
   public final VivoLoginActivity activity;

   public VivoLoginActivity$onCreate$2(VivoLoginActivity activity) {
      super(0);
      this.activity = activity;
   }

   @Override
   public final Object a() {
      this.activity.webView.loadUrl(this.activity.startUrl);
      return K2.h_2.a;
   }
}
