/*
 * Static helpers for Android widgets and key dispatch, plus abstract hooks that subclasses
 * implement. updateWidget chooses a compact or a panel layout from the widget's minimum width,
 * fills it from the connected-device panel and attaches the launch PendingIntent from
 * buildLaunchPendingIntent. On older platform levels the key helpers route events through
 * activity, dialog and view handlers, caching reflective lookups in static fields that every call
 * shares. Other helpers combine execution-context elements, run a suspend block and resume its
 * coroutine, rethrow fatal throwables, check feature flags and set up notification delegation
 * behind a stored preference.
 */
package app.widget;

import messaging.DelegationRunnable;
import messaging.Event;

import services.Services;

import viewcompat.KeyDispatcher;
import viewcompat.TagHolder;
import viewcompat.ViewKeyHelper;

import contexts.ContextCombiner;
import contexts.ContextElement;
import contexts.ContextKey;
import contexts.EmptyContext;
import contexts.ExecutionContext;

import listeners.WidgetListener;

import functions.SuspendBlock;

import runtime.CoroutineDebug;
import runtime.NullChecks;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Dialog;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.BaseBundle;
import android.os.Build;
import android.util.Log;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.RemoteViews;

import input.TouchInput;

import jobs.CoroutineOutcome;
import jobs.Failure;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.WeakHashMap;

import scope.ScopedTask;

import moe.evtenix.astrobox.plugin.android_widgets.AstroBoxConnectedDevicePanel;
import moe.evtenix.astrobox.plugin.android_widgets.AstroBoxUnifiedWidgetReceiver;

import features.BaseFeature;
import features.FeatureFlag;
import features.FeatureList;
import features.Flag;

import ranges.IntRanges;

import suspension.SuspendMarker;

import tasks.Completion;

import app.json.ProxyNotifications;

/**
 * Every concrete method here is static and uses no instance state; subclasses supply only the
 * touch, error, view lookup, readiness and event hooks.
 */
public abstract class WidgetHelper implements WidgetListener {
   public static Context appContext;
   public static Boolean cachedFlag;
   /**
    * Set after the reflective search for the dialog's key listener field, even when no such field
    * exists, so later calls reuse the cached field or null instead of searching again.
    */
   public static boolean onKeyListenerLookedUp;
   public static Field onKeyListenerField;
   /**
    * The same caching applies to onMenuKeyEvent, which is looked up on the class of the first
    * action bar seen and then reused for later ones.
    */
   public static boolean onMenuKeyEventLookedUp;
   public static Method onMenuKeyEventMethod;

   public WidgetHelper() {
   }

   public WidgetHelper(int unused) {
   }

   /**
    * Uses the package's launcher intent, or an explicit MainActivity component in the same package
    * when the package manager returns none.
    */
   public static PendingIntent buildLaunchPendingIntent(Context context) {
      Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
      if (launchIntent == null) {
         launchIntent = new Intent("android.intent.action.MAIN");
         launchIntent.setComponent(new ComponentName(context.getPackageName(), context.getPackageName() + ".MainActivity"));
      }

      launchIntent.addFlags(335544320);
      // The request code is fixed at 1003, so repeated calls with an equal intent refer to the
      // same PendingIntent record.
      PendingIntent pendingIntent = PendingIntent.getActivity(context, 1003, launchIntent, 201326592);
      NullChecks.checkNotNullExpressionValue("getActivity(...)", pendingIntent);
      return pendingIntent;
   }

   /**
    * Works only below platform level 28; from 28 on it returns false at once. Each view keeps a
    * TagHolder in a view tag that remembers the last event and maps key codes to weak references
    * of target views. The method returns true when a target is registered for the event's key
    * code.
    */
   public static boolean trackViewKeyEvent(View view, KeyEvent event) {
      WeakHashMap viewStates = ViewKeyHelper.viewStates;
      if (Build.VERSION.SDK_INT < 28) {
         ArrayList trackedViews = TagHolder.trackedViews;
         TagHolder holder = (TagHolder)view.getTag(2131231132);
         Reference reference = null;
         if (holder == null) {
            holder = new TagHolder();
            holder.pendingKeys = null;
            holder.keyViews = null;
            holder.lastEvent = null;
            view.setTag(2131231132, holder);
         }

         Reference lastEvent = holder.lastEvent;
         // Checking identity against the weakly held last event makes the same event object,
         // passed again right away, return false instead of being routed twice. A collected event
         // counts as new.
         if (lastEvent == null || lastEvent.get() != event) {
            holder.lastEvent = new WeakReference<>(event);
            if (holder.keyViews == null) {
               holder.keyViews = new SparseArray<>();
            }

            SparseArray keyViews = holder.keyViews;
            // For action value 1 the key code's entry is removed, so the mapping ends with that
            // event. Other actions read the entry and leave it in place.
            if (event.getAction() == 1) {
               int index = keyViews.indexOfKey(event.getKeyCode());
               if (index >= 0) {
                  reference = (WeakReference)keyViews.valueAt(index);
                  keyViews.removeAt(index);
               }
            }

            if (reference == null) {
               reference = (WeakReference)keyViews.get(event.getKeyCode());
            }

            // A registered key code gives true even when the target view is collected or detached.
            // Only a live, attached target with a non-empty listener list reaches the throw.
            if (reference != null) {
               View target = (View)reference.get();
               if (target != null && target.isAttachedToWindow()) {
                  ArrayList listeners = (ArrayList)target.getTag(2131231133);
                  if (listeners != null) {
                     int last = listeners.size() - 1;
                     if (last >= 0) {
                        // A stored listener can never be cast to the expected listener type.
                        listeners.get(last).getClass();
                        throw new ClassCastException();
                     }
                  }
               }

               return true;
            }
         }
      }

      return false;
   }

   /**
    * Returns whether the event was consumed; a null dispatcher gives false. From level 28 the
    * dispatcher handles the event alone. Below that, activities and dialogs follow their own
    * chains, and any other callback tries the view helper first and then the dispatcher.
    */
   public static boolean dispatchKeyEventForWindow(KeyDispatcher dispatcher, View view, Window.Callback callback, KeyEvent event) {
      boolean handledByMenu = false;
      if (dispatcher != null) {
         if (Build.VERSION.SDK_INT >= 28) {
            return dispatcher.dispatchKeyEvent(event);
         }

         boolean isActivity = callback instanceof Activity;
         KeyEvent.DispatcherState noState = null;
         // handled starts as true, so the activity and dialog paths report true whenever an
         // earlier step consumed the event. Only the final event.dispatch call can turn it false.
         boolean handled = true;
         if (isActivity) {
            Activity activity = (Activity)callback;
            activity.onUserInteraction();
            Window window = activity.getWindow();
            // The action bar gets the event first, through reflection, only when the window has
            // feature 8, the key code is 82 and an action bar exists.
            if (window.hasFeature(8)) {
               ActionBar actionBar = activity.getActionBar();
               if (event.getKeyCode() == 82 && actionBar != null) {
                  if (!onMenuKeyEventLookedUp) {
                     try {
                        onMenuKeyEventMethod = actionBar.getClass().getMethod("onMenuKeyEvent", KeyEvent.class);
                     } catch (NoSuchMethodException e) {
                        // method stays null when the action bar has no such method
                     }

                     onMenuKeyEventLookedUp = true;
                  }

                  Method method = onMenuKeyEventMethod;
                  if (method != null) {
                     try {
                        // A null or false result, or a failed invoke, leaves handledByMenu false,
                        // so the event goes on to the window.
                        Object result = method.invoke(actionBar, event);
                        if (result != null) {
                           handledByMenu = (Boolean)result;
                        }
                     } catch (IllegalAccessException | InvocationTargetException e) {
                        // treated as not handled
                     }
                  }

                  if (handledByMenu) {
                     return handled;
                  }
               }
            }

            // The fallback order is the window's own dispatch, then ViewKeyHelper on the decor
            // view, then KeyEvent.dispatch with the activity as receiver and the decor view's
            // dispatcher state, or null without a decor view.
            if (!window.superDispatchKeyEvent(event)) {
               View decorView = window.getDecorView();
               if (!ViewKeyHelper.handleKeyEvent(decorView, event)) {
                  handled = event.dispatch(activity, decorView != null ? decorView.getKeyDispatcherState() : noState, activity);
               }
            }

            return handled;
         }

         if (callback instanceof Dialog) {
            Dialog dialog = (Dialog)callback;
            // The dialog's listener is read from its private mOnKeyListener field once that field
            // is made accessible. A missing field or a failed read counts as no listener.
            if (!onKeyListenerLookedUp) {
               try {
                  onKeyListenerField = Dialog.class.getDeclaredField("mOnKeyListener");
                  onKeyListenerField.setAccessible(true);
               } catch (NoSuchFieldException e) {
                  // field stays null when the dialog has no such field
               }

               onKeyListenerLookedUp = true;
            }

            Field field = onKeyListenerField;
            DialogInterface.OnKeyListener listener;
            if (field != null) {
               try {
                  listener = (DialogInterface.OnKeyListener)field.get(dialog);
               } catch (IllegalAccessException e) {
                  listener = null;
               }
            } else {
               listener = null;
            }

            // A listener that consumes the event ends dispatch with true. Otherwise the dialog
            // window runs the same chain as the activity path.
            if (listener == null || !listener.onKey(dialog, event.getKeyCode(), event)) {
               Window window = dialog.getWindow();
               if (!window.superDispatchKeyEvent(event)) {
                  View decorView = window.getDecorView();
                  if (!ViewKeyHelper.handleKeyEvent(decorView, event)) {
                     handled = event.dispatch(dialog, decorView != null ? decorView.getKeyDispatcherState() : noState, dialog);
                  }
               }
            }

            return handled;
         }

         if (view != null && ViewKeyHelper.handleKeyEvent(view, event) || dispatcher.dispatchKeyEvent(event)) {
            return true;
         }
      }

      return false;
   }

   /**
    * A single element answers only for its own key: it returns itself on a match and null
    * otherwise.
    */
   public static ContextElement getElement(ContextElement element, ContextKey key) {
      NullChecks.checkNotNullParameter("key", key);
      if (NullChecks.areEqual(element.getKey(), key)) {
         return element;
      }
      return null;
   }

   public abstract void handleTouch(TouchInput input, float x, float y);

   public abstract void onError(Throwable error);

   public abstract View findViewById(int id);

   public abstract boolean isReady();

   /**
    * Runs only while the preference proxy_notification_initialized is false or absent, and does
    * not write that preference itself. delegationEnabled comes from the manifest metadata flag and
    * defaults to true when the package manager, the application info or the key is missing, or
    * when the package is not found.
    */
   public static void initNotificationDelegation(Context context) {
      if (!Services.preferences(context).getBoolean("proxy_notification_initialized", false)) {
         boolean delegationEnabled;
         try {
            Context applicationContext = context.getApplicationContext();
            PackageManager packageManager = applicationContext.getPackageManager();
            if (packageManager != null) {
               ApplicationInfo applicationInfo = packageManager.getApplicationInfo(applicationContext.getPackageName(), 128);
               if (applicationInfo != null) {
                  BaseBundle metaData = applicationInfo.metaData;
                  if (metaData != null && metaData.containsKey("firebase_messaging_notification_delegation_enabled")) {
                     delegationEnabled = applicationInfo.metaData.getBoolean("firebase_messaging_notification_delegation_enabled");
                  } else {
                     delegationEnabled = true;
                  }
               } else {
                  delegationEnabled = true;
               }
            } else {
               delegationEnabled = true;
            }
         } catch (PackageManager.NameNotFoundException e) {
            delegationEnabled = true;
         }

         // From level 29 the DelegationRunnable runs on the calling thread with a fresh
         // Completion. Older levels call ProxyNotifications.setup(null) and do not use
         // delegationEnabled.
         if (Build.VERSION.SDK_INT >= 29) {
            Completion completion = new Completion();
            (new DelegationRunnable(context, delegationEnabled, completion)).run();
         } else {
            ProxyNotifications.setup(null);
         }
      }
   }

   /**
    * Returns true if any flag in FeatureFlag.ALL_FEATURES with exactly this name is active or
    * supported, and every element of that set is cast to FeatureFlag. A name with no match throws
    * RuntimeException rather than reading as disabled; a null name matches nothing and fails in
    * concat with a NullPointerException.
    */
   public static boolean hasEnabledFeature(String name) {
      BaseFeature firstFeature = FeatureList.FIRST_FEATURE;
      Collection allFeatures = Collections.unmodifiableSet(FeatureFlag.ALL_FEATURES);
      HashSet matching = new HashSet<>();
      for (Flag flag : (Collection<Flag>)allFeatures) {
         if (((FeatureFlag)flag).name.equals(name)) {
            matching.add(flag);
         }
      }

      if (matching.isEmpty()) {
         throw new RuntimeException("Unknown feature ".concat(name));
      }

      for (Flag flag : (HashSet<Flag>)matching) {
         FeatureFlag feature = (FeatureFlag)flag;
         if (feature.isActive() || feature.isSupported()) {
            return true;
         }
      }

      return false;
   }

   /**
    * Alternates characters, starting with first. first must be as long as second or one longer.
    * For example, "ace" and "bd" give difference 1 and build "abcde", while "ab" and "abc" give -1
    * and throw.
    */
   public static String interleave(String first, String second) {
      int difference = first.length() - second.length();
      if (difference >= 0 && difference <= 1) {
         StringBuilder builder = new StringBuilder(second.length() + first.length());

         for(int index = 0; index < first.length(); ++index) {
            builder.append(first.charAt(index));
            // When first is one longer, its last character has no partner and is appended alone.
            if (second.length() > index) {
               char next = second.charAt(index);
               builder.append(next);
            }
         }

         return builder.toString();
      } else {
         throw new IllegalArgumentException("Invalid input received");
      }
   }

   /**
    * Removing its own key from a single element leaves EmptyContext; any other key leaves the
    * element unchanged.
    */
   public static ExecutionContext minusKey(ContextElement element, ContextKey key) {
      NullChecks.checkNotNullParameter("key", key);
      return NullChecks.areEqual(element.getKey(), key) ? EmptyContext.INSTANCE : element;
   }

   /**
    * Adding EmptyContext returns the element as it is. Any other context is folded through
    * ContextCombiner, starting from the element.
    */
   public static ExecutionContext plusContext(ContextElement element, ExecutionContext context) {
      NullChecks.checkNotNullParameter("context", context);
      if (context == EmptyContext.INSTANCE) {
         return element;
      }
      return (ExecutionContext)context.fold(element, ContextCombiner.INSTANCE);
   }

   /**
    * Returns normally for ordinary throwables and rethrows only the listed fatal kinds. Error
    * subclasses are thrown as themselves, and InterruptedException, the only checked type in the
    * list, is wrapped in a RuntimeException.
    */
   public static void rethrowIfFatal(Throwable error) {
      if (!(error instanceof VirtualMachineError) && !(error instanceof ThreadDeath) && !(error instanceof InterruptedException) && !(error instanceof ClassCircularityError) && !(error instanceof ClassFormatError) && !(error instanceof IncompatibleClassChangeError) && !(error instanceof BootstrapMethodError) && !(error instanceof VerifyError)) {
         return;
      }

      if (error instanceof Error) {
         throw (Error)error;
      } else if (error instanceof RuntimeException) {
         throw (RuntimeException)error;
      } else {
         throw new RuntimeException(error);
      }
   }

   public abstract void handleEvent(Event event);

   public static final Object runCoroutineBlock(ScopedTask coroutine, ScopedTask receiver, SuspendBlock block) {
      try {
         Object result;
         try {
            CoroutineDebug.probeCoroutine(2, block);
            // Any throwable from the block becomes a Failure, so the continuation is resumed with
            // it instead of the exception escaping here.
            result = block.invoke(receiver, coroutine);
         } catch (Throwable e) {
            result = new Failure(e, false);
         }

         Object state = SuspendMarker.COROUTINE_SUSPENDED;
         // A suspended block returns the marker unchanged. Otherwise resume gets the result: the
         // sentinel outcome also returns the marker, a Failure outcome throws its exception, and
         // any other outcome is unwrapped and returned.
         if (result != state) {
            Object completion = coroutine.resume(result);
            if (completion != CoroutineOutcome.SENTINEL) {
               if (completion instanceof Failure) {
                  throw ((Failure)completion).exception;
               }
               state = CoroutineOutcome.unwrap(completion);
            }
         }

         return state;
      } catch (Throwable undeclared) {
         throw rethrowUnchecked(undeclared);
      }
   }

   /**
    * Rebuilds one app widget from the connected-device panel. A minimum width of 200 or more
    * selects the panel layout (250 gives panel mode, 180 gives compact). Both layouts show
    * connection state, device name, device icon and system version and open the app on tap; the
    * panel layout adds storage, battery, last charge and counts.
    */
   public static void updateWidget(Context context, AppWidgetManager manager, int widgetId) {
      NullChecks.checkNotNullParameter("context", context);
      // getInt returns 0 when the option is missing, which selects the compact layout.
      int minWidth = manager.getAppWidgetOptions(widgetId).getInt("appWidgetMinWidth");
      boolean isPanelMode;
      if (minWidth >= 200) {
         isPanelMode = true;
      } else {
         isPanelMode = false;
      }

      Log.i("AstroBoxWidgets", "update widget id=" + widgetId + ", minWidth=" + minWidth + ", isPanelMode=" + isPanelMode);
      RemoteViews views;
      if (isPanelMode) {
         AstroBoxConnectedDevicePanel panel = Services.from(context).getConnectedDevicePanel();
         RemoteViews panelViews = new RemoteViews(context.getPackageName(), 2131427441);
         panelViews.setTextViewText(2131231192, panel.getFreeStorage());
         // The bar's maximum is 100 and the float progress is truncated toward zero, so 42.9 shows
         // as 42.
         panelViews.setProgressBar(2131231191, 100, (int)panel.getFreeStorageProgress(), false);
         panelViews.setTextViewText(2131231184, panel.getBattery() + "%");
         panelViews.setTextViewText(2131231187, panel.getLastCharge());
         int receiverState = AstroBoxUnifiedWidgetReceiver.STATE;
         int battery = panel.getBattery();
         int batteryIcon;
         // When isCharing() is true, one fixed icon is used. Otherwise the level is capped at 100
         // and mapped to eight tiers: 70 falls in the 68 tier, 120 caps to 100 and picks the icon
         // for exactly 100, and 0 or below picks the last one.
         if (panel.isCharing()) {
            batteryIcon = 2131165373;
         } else {
            // Battery icon by level, capped at 100.
            int level = IntRanges.atMost(battery, 100);
            batteryIcon = level == 100 ? 2131165374
                  : level >= 85 ? 2131165372
                  : level >= 68 ? 2131165371
                  : level >= 51 ? 2131165370
                  : level >= 34 ? 2131165369 : level >= 17 ? 2131165368 : level >= 1 ? 2131165367 : 2131165366;
         }
         panelViews.setImageViewResource(2131230805, batteryIcon);
         panelViews.setImageViewResource(2131231114, panel.getConnected() ? 2131165455 : 2131165456);
         panelViews.setTextViewText(2131231190, context.getString(panel.getConnected() ? 2131755210 : 2131755211));
         // Lower-casing with Locale.ROOT keeps the match independent of the device language. The
         // switch compares hash codes and then confirms with equals, and "round" gets the same
         // fallback icon as any unlisted type.
         String deviceType = panel.getDeviceType().toLowerCase(Locale.ROOT);
         NullChecks.checkNotNullExpressionValue("toLowerCase(...)", deviceType);
         int deviceIcon;
         switch(deviceType.hashCode()) {
         case -794962556:
            if (deviceType.equals("watchs")) {
               deviceIcon = 2131165379;
               break;
            }

            deviceIcon = 2131165378;
            break;
         case -337247144:
            if (deviceType.equals("bandpro")) {
               deviceIcon = 2131165376;
               break;
            }

            deviceIcon = 2131165378;
            break;
         case 3016245:
            if (deviceType.equals("band")) {
               deviceIcon = 2131165375;
               break;
            }

            deviceIcon = 2131165378;
            break;
         case 108704142:
            deviceType.equals("round");
            deviceIcon = 2131165378;
            break;
         case 462981890:
            if (deviceType.equals("redmiwatch")) {
               deviceIcon = 2131165377;
               break;
            }

            deviceIcon = 2131165378;
            break;
         default:
            deviceIcon = 2131165378;
         }

         panelViews.setImageViewResource(2131231185, deviceIcon);
         panelViews.setTextViewText(2131231186, panel.getDeviceName());
         panelViews.setTextViewText(2131231193, panel.getSystemVersion());
         panelViews.setImageViewResource(2131231194, 2131165380);
         panelViews.setTextViewText(2131231195, String.valueOf(panel.getWatchfaceCount()));
         panelViews.setTextViewText(2131231188, String.valueOf(panel.getQuickAppCount()));
         panelViews.setOnClickPendingIntent(2131231189, buildLaunchPendingIntent(context));
         views = panelViews;
      } else {
         AstroBoxConnectedDevicePanel panel = Services.from(context).getConnectedDevicePanel();
         views = new RemoteViews(context.getPackageName(), 2131427440);
         views.setImageViewResource(2131231114, panel.getConnected() ? 2131165455 : 2131165456);
         views.setTextViewText(2131231190, context.getString(panel.getConnected() ? 2131755210 : 2131755211));
         views.setTextViewText(2131231186, panel.getDeviceName());
         // Same mapping from device type to icon as the panel branch, so a change to one must be
         // repeated in the other.
         String deviceType = panel.getDeviceType().toLowerCase(Locale.ROOT);
         NullChecks.checkNotNullExpressionValue("toLowerCase(...)", deviceType);
         int deviceIcon;
         switch(deviceType.hashCode()) {
         case -794962556:
            if (deviceType.equals("watchs")) {
               deviceIcon = 2131165379;
               break;
            }

            deviceIcon = 2131165378;
            break;
         case -337247144:
            if (deviceType.equals("bandpro")) {
               deviceIcon = 2131165376;
               break;
            }

            deviceIcon = 2131165378;
            break;
         case 3016245:
            if (deviceType.equals("band")) {
               deviceIcon = 2131165375;
               break;
            }

            deviceIcon = 2131165378;
            break;
         case 108704142:
            deviceType.equals("round");
            deviceIcon = 2131165378;
            break;
         case 462981890:
            if (deviceType.equals("redmiwatch")) {
               deviceIcon = 2131165377;
               break;
            }

            deviceIcon = 2131165378;
            break;
         default:
            deviceIcon = 2131165378;
         }

         views.setImageViewResource(2131231185, deviceIcon);
         views.setTextViewText(2131231193, panel.getSystemVersion());
         int receiverState = AstroBoxUnifiedWidgetReceiver.STATE;
         views.setOnClickPendingIntent(2131231189, buildLaunchPendingIntent(context));
      }

      manager.updateAppWidget(widgetId, views);
   }

   // Throws a checked exception without declaring it.
   private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
      // The cast to T is erased, so the original throwable escapes unchanged. The declared return
      // type only lets callers write throw in front of the call.
      throw (T) thrown;
   }
}
