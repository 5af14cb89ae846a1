/*
 * Bundles several helpers behind one class, with the int kind a_2 choosing what the factory method
 * b and the provider method get return. The static helpers log under the Capacitor tag and write
 * only while o() allows it, which is whenever no r instance is set in b or its l field is true. d
 * passes a lifecycle event on to an activity's lifecycle object. j deletes text around a collapsed
 * cursor in an Editable. It first counts chars or code points, then widens the range over every
 * overlapping span of type c, and deletes it inside a batch edit.
 */
package com.google.firebase.heartbeatinfo;

import android.app.Activity;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Selection;
import android.text.TextUtils;
import android.text.method.KeyListener;
import android.util.Log;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

import androidx.appcompat.view.menu.b0;
import androidx.appcompat.view.menu.o;
import androidx.fragment.app.u0;
import androidx.lifecycle.d0;
import androidx.lifecycle.e0;
import androidx.lifecycle.k;
import androidx.lifecycle.p;

import com.getcapacitor.r;
import com.google.android.datatransport.runtime.scheduling.persistence.h;

import java.util.concurrent.Executors;

public class a implements b0, com.google.android.datatransport.runtime.dagger.internal.b, e0 {

    public static a c_2 = null;
    /**
     * Read by o(). While it is null, every logging helper here writes.
     */
    public static r b = null;
    /**
     * Selects the branch taken in b(Class) and get(). Kinds 0 and 18 to 22 have their own cases,
     * and every other value falls to the default.
     */
    public final int a_2;

    public a() {
        // With 24, get() takes its default branch and returns a new time.b(0), and b(Class)
        // returns a new androidx.loader.app.a.
        a_2 = 24;
    }

    /**
     * Forwards event only when the activity is a p whose h() result is an androidx.lifecycle.r.
     * For any other activity nothing happens.
     */
    public static void d(Activity activity, k event) {
        com.google.android.datatransport.cct.internal.a.n("activity", activity);
        com.google.android.datatransport.cct.internal.a.n("event", event);
        if (activity instanceof p) {
            androidx.lifecycle.r lifecycle = ((p) activity).h();
            if (lifecycle instanceof androidx.lifecycle.r) {
                lifecycle.e(event);
            }
        }
    }

    public static void e(String message) {
        g("Capacitor", message, null);
    }

    public static void f(String message, Exception e) {
        g("Capacitor", message, e);
    }

    /**
     * Returns before calling Log.e when o() is false. th may be null, as e passes null.
     */
    public static void g(String tag, String message, Throwable th) {
        if (!o()) {
            return;
        }
        Log.e(tag, message, th);
    }

    public void m(boolean debug) {

    }

    /**
     * True when no r is set in b, so logging is on by default. Otherwise mirrors b.l.
     */
    public static boolean o() {
        if (b == null) {
            return true;
        }
        return b.l;
    }

    /**
     * Warning-level counterpart of g with the fixed Capacitor tag, gated by o() the same way.
     */
    public static void q(String message) {
        if (o()) {
            Log.w("Capacitor", message);
        }
    }

    /**
     * Example: p("Bridge", "Plugin") gives "Capacitor/Bridge/Plugin". With no arguments the bare
     * "Capacitor" is returned, with no trailing slash.
     */
    public static String p(String... parts) {
        if (parts.length > 0) {
            return "Capacitor/" + TextUtils.join("/", parts);
        }
        return "Capacitor";
    }

    @Override
    public void a(o menu, boolean z) {

    }

    @Override
    public boolean l(o menu) {
        return false;
    }

    public a(int kind) {
        this.a_2 = kind;
    }

    /**
     * modelClass is ignored, and the instance kind alone picks the object: 0 gives a new u0(true),
     * any other kind a new androidx.loader.app.a.
     */
    @Override
    public d0 b(Class modelClass) {
        switch (this.a_2) {
            case 0:
                return new u0(true);
            default:
                return new androidx.loader.app.a();
        }
    }

    public void n(boolean z) {
    }

    /**
     * Kinds 18, 22 and the default build a new object on each call, kind 18 with its own new
     * single-thread executor. Kinds 19, 20 and 21 hand back a fixed string or static fields.
     */
    @Override // com.google.android.datatransport.runtime.dagger.internal.b
    public Object get() {
        switch (this.a_2) {
            case 18:
                return new com.google.android.datatransport.runtime.e(Executors.newSingleThreadExecutor());
            case 19:
                return "com.google.android.datatransport.events";
            case 20:
                return h.d;
            case 21:
                com.google.android.datatransport.runtime.scheduling.persistence.a value = com.google.android.datatransport.runtime.scheduling.persistence.a.f;
                if (value != null) {
                    return value;
                }
                // Kind 21 refuses a null static a.f and throws rather than returning null.
                throw new NullPointerException("Cannot return null from a non-@Nullable @Provides method");
            case 22:
                return new com.google.android.datatransport.runtime.time.b(1);
            default:
                return new com.google.android.datatransport.runtime.time.b(0);
        }
    }
    /**
     * Returns the listener unchanged. h and k below likewise pass their arguments through.
     */
    public KeyListener i(KeyListener keyListener) {
        return keyListener;
    }

    public InputFilter[] h(InputFilter[] inputFilterArr) {
        return inputFilterArr;
    }

    public InputConnection k(EditorInfo editorInfo, InputConnection inputConnection) {
        return inputConnection;
    }

    /**
     * Deletes the text around a collapsed selection, widened so that emoji spans touched by it are removed whole.
     */
    public static boolean j(InputConnection connection, Editable editable, int beforeLength, int afterLength, boolean inCodePoints) {
        Object lock = androidx.emoji2.text.a.a;
        boolean deleted = false;
        // A null editable or connection, or a negative length, skips everything and returns false.
        if (editable != null && connection != null && beforeLength >= 0 && afterLength >= 0) {
            int start = Selection.getSelectionStart(editable);
            int end = Selection.getSelectionEnd(editable);
            // Both ends must exist (not -1) and be equal, so a range selection is left untouched
            // and false is returned.
            if (start != -1 && end != -1 && start == end) {
                int rangeEnd;
                if (inCodePoints) {
                    //Walk back over the requested number of code points, -1 on a broken surrogate pair
                    int remaining = Math.max(beforeLength, 0);
                    int textLength = editable.length();
                    // start moves left one char per step. Reaching 0 with code points still owed
                    // clamps start to 0, while a lone high surrogate, or a low one with no high
                    // surrogate before it, sets start to -1.
                    startSearch: {
                        if (start >= 0 && textLength >= start && remaining >= 0) {
                            backward: while (true) {
                                boolean pendingLow = false;
                                while (true) {
                                    if (remaining == 0) {
                                        break startSearch;
                                    }
                                    if (--start < 0) {
                                        if (pendingLow) {
                                            break backward;
                                        }
                                        start = 0;
                                        break startSearch;
                                    }
                                    char ch = editable.charAt(start);
                                    // Example: cursor at 4 after "ab" plus a two-char surrogate
                                    // pair at 2 and 3, with beforeLength 1. Index 3 sets
                                    // pendingLow, index 2 is a high surrogate, remaining reaches
                                    // 0, and start ends at 2.
                                    if (pendingLow) {
                                        if (!Character.isHighSurrogate(ch)) {
                                            break backward;
                                        }
                                        remaining--;
                                        // Leaving the inner loop lets the outer loop reset
                                        // pendingLow before the next code point.
                                        break;
                                    }
                                    if (!Character.isSurrogate(ch)) {
                                        remaining--;
                                        continue;
                                    }
                                    if (Character.isHighSurrogate(ch)) {
                                        break backward;
                                    }
                                    pendingLow = true;
                                }
                            }
                        }
                        start = -1;
                    }
                    //Walk forward over the requested number of code points, -1 on a broken surrogate pair
                    int remainingAfter = Math.max(afterLength, 0);
                    // rangeEnd first holds the text length as the bound, then becomes the result.
                    rangeEnd = editable.length();
                    endSearch: {
                        if (end >= 0 && rangeEnd >= end && remainingAfter >= 0) {
                            forward: while (true) {
                                boolean pendingHigh = false;
                                while (true) {
                                    if (remainingAfter == 0) {
                                        rangeEnd = end;
                                        break endSearch;
                                    }
                                    // Running out of text with code points still owed leaves
                                    // rangeEnd at the length, unless half a pair was just passed.
                                    if (end >= rangeEnd) {
                                        if (pendingHigh) {
                                            break forward;
                                        }
                                        break endSearch;
                                    }
                                    char ch = editable.charAt(end);
                                    if (pendingHigh) {
                                        if (!Character.isLowSurrogate(ch)) {
                                            break forward;
                                        }
                                        remainingAfter--;
                                        end++;
                                        break;
                                    }
                                    if (!Character.isSurrogate(ch)) {
                                        remainingAfter--;
                                        end++;
                                        continue;
                                    }
                                    if (Character.isLowSurrogate(ch)) {
                                        break forward;
                                    }
                                    // A high surrogate is stepped over first and counted only once
                                    // the next char proves to be a low surrogate.
                                    end++;
                                    pendingHigh = true;
                                }
                            }
                        }
                        rangeEnd = -1;
                    }
                    // A broken pair on either side returns false with no edit.
                    if (start == -1 || rangeEnd == -1) {
                        return deleted;
                    }
                } else {
                    // Counts plain chars, clamped to the text: a cursor at 5 with beforeLength 10
                    // gives start 0.
                    start = Math.max(start - beforeLength, 0);
                    rangeEnd = Math.min(end + afterLength, editable.length());
                }
                androidx.emoji2.text.c[] spans = editable.getSpans(start, rangeEnd, androidx.emoji2.text.c.class);
                // Without any overlapping c span nothing is deleted and false is returned, even
                // when the range itself is valid.
                if (spans != null && spans.length > 0) {
                    for (androidx.emoji2.text.c span : spans) {
                        int spanStart = editable.getSpanStart(span);
                        int spanEnd = editable.getSpanEnd(span);
                        // Widens the range to cover each span whole: a range from 4 to 5 with a
                        // span from 2 to 6 becomes 2 to 6.
                        start = Math.min(spanStart, start);
                        rangeEnd = Math.max(spanEnd, rangeEnd);
                    }
                    // Bounds the delete to 0 and the current text length before editing.
                    int deleteStart = Math.max(start, 0);
                    int deleteEnd = Math.min(rangeEnd, editable.length());
                    // The delete runs between beginBatchEdit and endBatchEdit on the connection,
                    // so the connection sees it as one batch edit.
                    connection.beginBatchEdit();
                    editable.delete(deleteStart, deleteEnd);
                    connection.endBatchEdit();
                    deleted = true;
                }
            }
        }
        return deleted;
    }

}
