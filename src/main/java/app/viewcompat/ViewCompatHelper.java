/*
 * Collects static view and layout helpers, plus abstract hooks that subclasses must supply. The
 * focus helpers take an Android focus direction (17 FOCUS_LEFT, 33 FOCUS_UP, 66 FOCUS_RIGHT, 130
 * FOCUS_DOWN) and throw on any other value. isBetterCandidate combines overlapsInDirection and
 * distanceBetween to rank two candidate rects against a source. The remaining helpers build
 * Bundles, look up bundle values with a default, create dynamic proxies, check nulls and ranges,
 * and log under "TRuntime."-prefixed tags.
 */
package app.viewcompat;

import R0.c_2;

import W.b_2;
import W.d_2;

import X2.h_2;

import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcelable;
import android.util.Log;
import android.util.Size;
import android.util.SizeF;
import android.view.View;
import android.view.ViewGroup;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import java.io.Serializable;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.util.Arrays;

public abstract class ViewCompatHelper implements c_2 {
    public ViewCompatHelper() {}

    // Distance between the centers of both rects along the axis perpendicular to the direction.
    public static int distanceInDirection(int direction, Rect source, Rect candidate) {
        // Left (17) and right (66) both fall through to the vertical-center comparison below,
        // while up and down compare horizontal centers. Example: a source with left 0 and width
        // 100 (center 50) and a candidate with left 80 and width 40 (center 100) give 50 for
        // direction 33.
        if (direction != 17) {
            if (direction == 33) {
                int i = source.width() / 2 + source.left;
                int i2 = candidate.width() / 2 + candidate.left;
                return Math.abs(i - i2);
            } else if (direction != 66) {
                if (direction == 130) {
                    int i3 = source.width() / 2 + source.left;
                    int i22 = candidate.width() / 2 + candidate.left;
                    return Math.abs(i3 - i22);
                }
                throw new IllegalArgumentException("direction must be one of {FOCUS_UP, FOCUS_DOWN, FOCUS_LEFT, FOCUS_RIGHT}.");
            }
        }
        int i4 = source.height() / 2 + source.top;
        int i5 = candidate.height() / 2 + candidate.top;
        return Math.abs(i4 - i5);
    }

    public static void setDrawableTint(Drawable drawable, int i) {
        drawable.setTint(i);
    }

    public static final d_2 newKey(String str) {
        h_2.e("name", str);
        return new d_2(str);
    }

    /**
     * Decides whether rect2 beats rect3 as the next focus from source. rect2 can win only if it
     * overlaps source across the direction and rect3 does not. It then wins outright when rect3 is
     * not wholly past the source's leading edge, and always for left and right. For up and down,
     * its gap must also be smaller than the distance to rect3's far edge, floored at 1.
     */
    public static boolean isBetterCandidate(int direction, Rect source, Rect rect2, Rect rect3) {
        int i;
        int i2;
        boolean overlapsInDirection = overlapsInDirection(direction, source, rect2);
        if (!overlapsInDirection(direction, source, rect3) && overlapsInDirection) {
            if (direction != 17) {
                if (direction != 33) {
                    if (direction != 66) {
                        if (direction != 130) {
                            throw new IllegalArgumentException("direction must be one of {FOCUS_UP, FOCUS_DOWN, FOCUS_LEFT, FOCUS_RIGHT}.");
                        } else if (source.bottom > rect3.top) {
                            return true;
                        }
                    } else if (source.right > rect3.left) {
                        return true;
                    }
                } else if (source.top < rect3.bottom) {
                    return true;
                }
            } else if (source.left < rect3.right) {
                return true;
            }
            // Example for up (33): source.top 200 and rect2.bottom 150 give a gap of 50, and
            // rect3.top 100 gives 200 - 100 = 100; since 50 < 100, rect2 wins, while a gap of 100
            // or more would lose.
            if (direction != 17 && direction != 66) {
                int distanceBetween = distanceBetween(direction, source, rect2);
                if (direction != 17) {
                    if (direction != 33) {
                        if (direction != 66) {
                            if (direction != 130) {
                                throw new IllegalArgumentException("direction must be one of {FOCUS_UP, FOCUS_DOWN, FOCUS_LEFT, FOCUS_RIGHT}.");
                            }
                            i2 = rect3.bottom;
                            i = source.bottom;
                        } else {
                            i2 = rect3.right;
                            i = source.right;
                        }
                    } else {
                        i2 = source.top;
                        i = rect3.top;
                    }
                } else {
                    i2 = source.left;
                    i = rect3.left;
                }
                // Math.max keeps the bound at least 1, so a gap of 0 still wins when rect3's far
                // edge lies level with the source edge.
                if (distanceBetween >= Math.max(1, i2 - i)) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Checks overlap on the axis across the direction, edges included: left and right compare
     * vertical spans, up and down compare horizontal spans. Example: spans 0..10 and 10..20 touch
     * and count as overlapping.
     */
    public static boolean overlapsInDirection(int i, Rect rect, Rect rect2) {
        if (i == 17 || i == 66) {
            return rect2.bottom >= rect.top && rect2.top <= rect.bottom;
        } else if (i == 33 || i == 130) {
            return rect2.right >= rect.left && rect2.left <= rect.right;
        } else {
            throw new IllegalArgumentException("direction must be one of {FOCUS_UP, FOCUS_DOWN, FOCUS_LEFT, FOCUS_RIGHT}.");
        }
    }

    /**
     * Builds a Bundle from key/value pairs, choosing the typed put method by the value's runtime
     * class. The first match wins, so the order matters: Bundle is tested before Parcelable, and
     * CharSequence before Serializable. A nested Bundle therefore uses putBundle, and a String
     * uses putCharSequence. A value of an unsupported type throws IllegalArgumentException naming
     * its class and key.
     */
    public static final Bundle toBundle(K2.c_2... pairArr) {
        // The pair count is used as the initial capacity.
        Bundle bundle = new Bundle(pairArr.length);
        for (K2.c_2 pair : pairArr) {
            String str = (String) pair.j;
            Object obj = pair.k;
            if (obj == null) {
                // A null value is stored as a null String, so the key is present but reads back as
                // null.
                bundle.putString(str, null);
            } else if (obj instanceof Boolean) {
                bundle.putBoolean(str, ((Boolean) obj).booleanValue());
            } else if (obj instanceof Byte) {
                bundle.putByte(str, ((Number) obj).byteValue());
            } else if (obj instanceof Character) {
                bundle.putChar(str, ((Character) obj).charValue());
            } else if (obj instanceof Double) {
                bundle.putDouble(str, ((Number) obj).doubleValue());
            } else if (obj instanceof Float) {
                bundle.putFloat(str, ((Number) obj).floatValue());
            } else if (obj instanceof Integer) {
                bundle.putInt(str, ((Number) obj).intValue());
            } else if (obj instanceof Long) {
                bundle.putLong(str, ((Number) obj).longValue());
            } else if (obj instanceof Short) {
                bundle.putShort(str, ((Number) obj).shortValue());
            } else if (obj instanceof Bundle) {
                bundle.putBundle(str, (Bundle) obj);
            } else if (obj instanceof CharSequence) {
                bundle.putCharSequence(str, (CharSequence) obj);
            } else if (obj instanceof Parcelable) {
                bundle.putParcelable(str, (Parcelable) obj);
            } else if (obj instanceof boolean[]) {
                bundle.putBooleanArray(str, (boolean[]) obj);
            } else if (obj instanceof byte[]) {
                bundle.putByteArray(str, (byte[]) obj);
            } else if (obj instanceof char[]) {
                bundle.putCharArray(str, (char[]) obj);
            } else if (obj instanceof double[]) {
                bundle.putDoubleArray(str, (double[]) obj);
            } else if (obj instanceof float[]) {
                bundle.putFloatArray(str, (float[]) obj);
            } else if (obj instanceof int[]) {
                bundle.putIntArray(str, (int[]) obj);
            } else if (obj instanceof long[]) {
                bundle.putLongArray(str, (long[]) obj);
            } else if (obj instanceof short[]) {
                bundle.putShortArray(str, (short[]) obj);
            } else if (obj instanceof Object[]) {
                // Object arrays are dispatched on their declared component type, not on their
                // elements. A String[] goes to putStringArray, but an Object[] throws even if it
                // holds only strings, because Object is assignable to none of the four types.
                Class<?> componentType = obj.getClass().getComponentType();
                h_2.b(componentType);
                if (Parcelable.class.isAssignableFrom(componentType)) {
                    bundle.putParcelableArray(str, (Parcelable[]) obj);
                } else if (String.class.isAssignableFrom(componentType)) {
                    bundle.putStringArray(str, (String[]) obj);
                } else if (CharSequence.class.isAssignableFrom(componentType)) {
                    bundle.putCharSequenceArray(str, (CharSequence[]) obj);
                } else if (Serializable.class.isAssignableFrom(componentType)) {
                    // Any other Serializable component type stores the whole array as a single
                    // Serializable value.
                    bundle.putSerializable(str, (Serializable) obj);
                } else {
                    throw new IllegalArgumentException("Illegal value array type " + componentType.getCanonicalName() + " for key \"" + str + "\"");
                }
            } else if (obj instanceof Serializable) {
                bundle.putSerializable(str, (Serializable) obj);
            } else if (obj instanceof IBinder) {
                bundle.putBinder(str, (IBinder) obj);
            } else if (obj instanceof Size) {
                bundle.putSize(str, (Size) obj);
            } else if (obj instanceof SizeF) {
                bundle.putSizeF(str, (SizeF) obj);
            } else {
                throw new IllegalArgumentException("Illegal value type " + obj.getClass().getCanonicalName() + " for key \"" + str + "\"");
            }
        }
        return bundle;
    }

    /**
     * Returns null for a null handler; otherwise it builds a proxy implementing only cls, defined
     * through this class's loader, and casts it to cls.
     */
    public static Object createProxy(Class cls, InvocationHandler invocationHandler) {
        if (invocationHandler == null) {
            return null;
        }
        return cls.cast(Proxy.newProxyInstance(ViewCompatHelper.class.getClassLoader(), new Class[]{cls}, invocationHandler));
    }

    /**
     * Throws NullPointerException with str as its message when obj is null; note that the message
     * comes first.
     */
    public static void requireNonNull(String str, Object obj) {
        if (obj == null) {
            throw new NullPointerException(str);
        }
    }

    /**
     * Clamps i into 0..i2. Example: (7, 5) gives 5, (-3, 5) gives 0 and (4, 5) gives 4; a negative
     * i2 throws because the range would be empty.
     */
    public static int coerceInRange(int i, int i2) {
        if (i2 >= 0) {
            if (i < 0) {
                return 0;
            }
            return i > i2 ? i2 : i;
        }
        throw new IllegalArgumentException("Cannot coerce value to an empty range: maximum " + i2 + " is less than minimum 0.");
    }

    /**
     * Throws when the index i is greater than the size i2; equal values pass, so i may point just
     * past the end.
     */
    public static final void checkToIndex(int i, int i2) {
        if (i > i2) {
            throw new IndexOutOfBoundsException("toIndex (" + i + ") is greater than size (" + i2 + ").");
        }
    }

    /**
     * Level 3 is Log.DEBUG; checking it first skips String.format entirely when debug logging is
     * off for the tag.
     */
    public static void logDebug(String str, String str2, Object obj) {
        String tagFor = tagFor(str);
        if (Log.isLoggable(tagFor, 3)) {
            Log.d(tagFor, String.format(str2, obj));
        }
    }

    /**
     * Level 6 is Log.ERROR; nothing is logged unless that level is enabled for the tag.
     */
    public static void logError(String tag, String msg, Exception e) {
        String tagFor = tagFor(tag);
        if (Log.isLoggable(tagFor, 6)) {
            Log.e(tagFor, msg, e);
        }
    }

    /**
     * Looks up the key through bundleWrapper.a and returns the supplied default only when the
     * result is null. A byte array comes back as a fresh copy, so the caller cannot change the
     * stored bytes through it.
     */
    public static final Object getValueOrDefault(b_2 bundleWrapper, d_2 bundleKey, Serializable serializable) {
        h_2.e("<this>", bundleWrapper);
        h_2.e("key", bundleKey);
        Object obj = bundleWrapper.a.get(bundleKey);
        if (obj instanceof byte[]) {
            obj = Arrays.copyOf((byte[]) obj, ((byte[]) obj).length);
            h_2.d("copyOf(this, size)", obj);
        }
        if (obj == null) {
            return serializable;
        }
        return obj;
    }

    // Log tags are limited to 23 characters before API 26.
    public static String tagFor(String str) {
        // Example: "TRuntime." (9 characters) plus "SchedulerConfig" (15) is 24 characters; below
        // API 26 it becomes "TRuntime.SchedulerConfi", and from 26 on it is kept whole.
        if (Build.VERSION.SDK_INT >= 26) {
            return "TRuntime.".concat(str);
        }
        String concat = "TRuntime.".concat(str);
        if (concat.length() > 23) {
            concat = concat.substring(0, 23);
        }
        return concat;
    }

    /**
     * Tells whether candidate lies further along the direction than source. For up (33),
     * candidate's top must be above source's top, and source's bottom must be below candidate's
     * bottom or source must sit wholly below candidate. Example: source spanning 100..200 and
     * candidate spanning 50..150 vertically give 200 > 150 and 100 > 50, so true.
     */
    public static boolean isBeyondInDirection(int direction, Rect source, Rect candidate) {
        if (direction != 17) {
            if (direction == 33) {
                int i3 = source.bottom;
                int i4 = candidate.bottom;
                if ((i3 > i4 || source.top >= i4) && source.top > candidate.top) {
                    return true;
                }
            } else if (direction != 66) {
                if (direction == 130) {
                    int i5 = source.top;
                    int i6 = candidate.top;
                    if ((i5 < i6 || source.bottom <= i6) && source.bottom < candidate.bottom) {
                        return true;
                    }
                } else {
                    throw new IllegalArgumentException("direction must be one of {FOCUS_UP, FOCUS_DOWN, FOCUS_LEFT, FOCUS_RIGHT}.");
                }
            } else {
                int i7 = source.left;
                int i8 = candidate.left;
                if ((i7 < i8 || source.right <= i8) && source.right < candidate.right) {
                    return true;
                }
            }
        } else {
            int i9 = source.right;
            int i10 = candidate.right;
            if ((i9 > i10 || source.left >= i10) && source.left > candidate.left) {
                return true;
            }
        }
        return false;
    }

    /**
     * As a signed byte, -65 is 0xBF, so the values above it are 0x00..0x7F and 0xC0..0xFF. Every
     * byte except a UTF-8 continuation byte (0x80..0xBF) therefore returns true.
     */
    public static boolean isUtf8LeadByte(byte b) {
        return b > -65;
    }

    /**
     * Measures the gap along the direction from the source's leading edge to the candidate's near
     * edge, clamped to 0 when they overlap. Example for left (17): source.left 100 with
     * candidate.right 60 gives 40, and with candidate.right 120 gives 0.
     */
    public static int distanceBetween(int direction, Rect source, Rect candidate) {
        int i;
        int i2;
        if (direction != 17) {
            if (direction != 33) {
                if (direction != 66) {
                    if (direction == 130) {
                        i = candidate.top;
                        i2 = source.bottom;
                    } else {
                        throw new IllegalArgumentException("direction must be one of {FOCUS_UP, FOCUS_DOWN, FOCUS_LEFT, FOCUS_RIGHT}.");
                    }
                } else {
                    i = candidate.left;
                    i2 = source.right;
                }
            } else {
                i = source.top;
                i2 = candidate.bottom;
            }
        } else {
            i = source.left;
            i2 = candidate.right;
        }
        return Math.max(0, i - i2);
    }

    public abstract void applyMargins(ViewGroup.MarginLayoutParams params, int top, int bottom);

    public abstract boolean canDragBy(View view, float offset);

    public abstract int getCoordinatorOffset(CoordinatorLayout view);

    public abstract int getMarginStart(ViewGroup.MarginLayoutParams params);

    public abstract float getRatio(int value);

    public abstract int getMaxSize();

    public abstract int getMinSize();

    public abstract int getOffset();

    public abstract int getSwipeDirection();

    public abstract int getSwipeThreshold();

    public abstract int getViewHeight(View view);

    public abstract boolean isDismissable(View view);

    public abstract boolean isSwipeDirection(float swipeFraction, float dimension);

    public abstract boolean shouldDismiss(float offsetRatio);

    public ViewCompatHelper(int i) {}
}
