package moe.evtenix.astrobox;

import androidx.lifecycle.u_2;

// Forwards process lifecycle events to the native side.
public final class WryLifecycleObserver implements androidx.lifecycle.f {
   public static final WryLifecycleObserver INSTANCE = new WryLifecycleObserver();

   @Override
   public final void b(u_2 owner) {
      Rust.create();
      Rust.wryCreate();
   }

   @Override
   public final void d(u_2 owner) {
      Rust.pause();
   }

   @Override
   public final void a(u_2 owner) {
      Rust.resume();
   }

   @Override
   public final void e(u_2 owner) {
      Rust.start();
   }

   @Override
   public final void f(u_2 owner) {
      Rust.stop();
   }
}
