/*
 * Serves as one shared Parcelable.Creator for many parcelable types, choosing by a selector fixed
 * at construction which type createFromParcel builds and which array type newArray allocates.
 * Selectors 0, 2 to 9 and 11 hand the parcel to a constructor or read one binder, and selector 1
 * reads four values in a fixed order. Selector 10, selectors 12 to 26 and every other value run a
 * tagged-field loop: read an end offset, then repeatedly read a header int, take its low 16 bits
 * as a field id, store the value for known ids and pass the rest to e1. The static method a writes
 * fields under the same ids that selector 21 reads back, so the two must change together.
 */
package androidx.activity.result;

import android.accounts.Account;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentSender;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.appcompat.widget.u0;
import androidx.core.widget.l;
import androidx.fragment.app.p0;
import androidx.fragment.app.t0;
import androidx.fragment.app.w0;
import androidx.versionedparcelable.ParcelImpl;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.internal.a0;
import com.google.android.gms.common.internal.q;
import com.google.android.gms.common.internal.r;

import java.util.ArrayList;

public final class a implements Parcelable.Creator {

    /**
     * Chooses the branch in both createFromParcel and newArray. Values 0 to 26 each have their own
     * branch. Any other value, negative ones included, takes the default branch in both methods,
     * so the built object and the array type always stay paired.
     */
    public final int a_2;

    /**
     * No range check is done here. An out-of-range type is not rejected; it quietly selects the
     * default branch's type.
     */
    public a(int type) {
        this.a_2 = type;
    }

    /**
     * Writes the fields of source as tagged entries inside one enclosing region. The offset
     * returned by the opening call is handed to the closing call at the end, so every field write
     * must sit between them. Ids 1 to 8 and 10 to 15 are exactly the ids that selector 21 of
     * createFromParcel decodes. Id 9 is never written, and on reading, id 9 falls to the branch
     * that passes it to e1. A new field needs an unused id here and a matching case there.
     */
    public static void a(com.google.android.gms.common.internal.e source, Parcel parcel, int flags) {
        int start = org.chromium.support_lib_boundary.util.b.X0(parcel, 20293);
        // On reading, ids 1 to 3 become the first three int arguments of the object that selector
        // 21 builds, in this order. Swapping the sources here would swap those values on the other
        // side.
        org.chromium.support_lib_boundary.util.b.S0(parcel, 1, source.a_2);
        org.chromium.support_lib_boundary.util.b.S0(parcel, 2, source.b);
        org.chromium.support_lib_boundary.util.b.S0(parcel, 3, source.c);
        org.chromium.support_lib_boundary.util.b.U0(parcel, 4, source.d);
        // The binder gets its own opening and closing pair around writeStrongBinder, but only when
        // it is non-null. A null binder writes nothing for id 5, so the reader keeps its binder at
        // null.
        IBinder binder = source.e;
        if (binder != null) {
            int binderStart = org.chromium.support_lib_boundary.util.b.X0(parcel, 5);
            parcel.writeStrongBinder(binder);
            org.chromium.support_lib_boundary.util.b.Y0(parcel, binderStart);
        }
        // Id 6 is read back as an array of Scope, and flags are passed through for it as for ids
        // 8, 10 and 11.
        org.chromium.support_lib_boundary.util.b.V0(parcel, 6, source.f, flags);
        // The same bracketing applies to the bundle. When the bundle is null, id 7 is absent and
        // the reader keeps its default new Bundle(). A null bundle therefore comes back as an
        // empty Bundle, not as null.
        Bundle bundle = source.g;
        if (bundle != null) {
            int bundleStart = org.chromium.support_lib_boundary.util.b.X0(parcel, 7);
            parcel.writeBundle(bundle);
            org.chromium.support_lib_boundary.util.b.Y0(parcel, bundleStart);
        }
        // On reading, id 8 becomes an Account and ids 10 and 11 become arrays of c. Ids 12 and 14
        // become booleans, id 13 an int and id 15 the second string.
        org.chromium.support_lib_boundary.util.b.T0(parcel, 8, source.h, flags);
        org.chromium.support_lib_boundary.util.b.V0(parcel, 10, source.i, flags);
        org.chromium.support_lib_boundary.util.b.V0(parcel, 11, source.j, flags);
        org.chromium.support_lib_boundary.util.b.R0(parcel, 12, source.k);
        org.chromium.support_lib_boundary.util.b.S0(parcel, 13, source.l);
        org.chromium.support_lib_boundary.util.b.R0(parcel, 14, source.m);
        org.chromium.support_lib_boundary.util.b.U0(parcel, 15, source.n);
        // Closes the enclosing region with the offset saved at the start. It has to come after the
        // last field write.
        org.chromium.support_lib_boundary.util.b.Y0(parcel, start);
    }

    @Override // android.os.Parcelable.Creator
    public final Object createFromParcel(Parcel parcel) {
        // For selectors 0 and 2 to 9, the constructor of the chosen type reads its own data from
        // the current position.
        switch (this.a_2) {
            case 0:
                return new b(parcel);
            // No tags are used here: an IntentSender, an Intent and two ints are read in that
            // order. The IntentSender is read before the constructor call. Java evaluates the
            // remaining arguments left to right, so the Intent is read before the first int and
            // the first int before the second. Whatever wrote this data must have used the same
            // order.
            case 1: {
                com.google.android.datatransport.cct.internal.a.n("inParcel", parcel);
                Parcelable readParcelable = parcel.readParcelable(IntentSender.class.getClassLoader());
                com.google.android.datatransport.cct.internal.a.l(readParcelable);
                return new k((IntentSender) readParcelable, (Intent) parcel.readParcelable(Intent.class.getClassLoader()), parcel.readInt(), parcel.readInt());
            }
            case 2:
                return new u0(parcel);
            case 3:
                return new l(parcel);
            case 4:
                return new androidx.fragment.app.b(parcel);
            case 5:
                return new androidx.fragment.app.c(parcel);
            case 6:
                return new p0(parcel);
            case 7:
                return new t0(parcel);
            case 8:
                return new w0(parcel);
            case 9:
                return new ParcelImpl(parcel);
            // Ids 1 to 12 map in order onto the constructor arguments. For example, id 1 is the
            // leading int, id 6 the Uri and id 8 the long.
            case 10: {
                int end = com.google.android.gms.common.wrappers.a.J1(parcel);
                long longValue = 0;
                String firstString = null;
                String secondString = null;
                String thirdString = null;
                String fourthString = null;
                Uri uri = null;
                String fifthString = null;
                String sixthString = null;
                ArrayList scopes = null;
                String seventhString = null;
                String eighthString = null;
                int number = 0;
                // An id that appears twice just overwrites the earlier local, so the last
                // occurrence wins.
                while (parcel.dataPosition() < end) {
                    int readInt = parcel.readInt();
                    // The low 16 bits of the header hold the field id.
                    switch ((char) readInt) {
                        case 1:
                            number = com.google.android.gms.common.wrappers.a.M0(parcel, readInt);
                            break;
                        case 2:
                            firstString = com.google.android.gms.common.wrappers.a.z(parcel, readInt);
                            break;
                        case 3:
                            secondString = com.google.android.gms.common.wrappers.a.z(parcel, readInt);
                            break;
                        case 4:
                            thirdString = com.google.android.gms.common.wrappers.a.z(parcel, readInt);
                            break;
                        case 5:
                            fourthString = com.google.android.gms.common.wrappers.a.z(parcel, readInt);
                            break;
                        case 6:
                            uri = (Uri) com.google.android.gms.common.wrappers.a.y(parcel, readInt, Uri.CREATOR);
                            break;
                        case 7:
                            fifthString = com.google.android.gms.common.wrappers.a.z(parcel, readInt);
                            break;
                        // The char literals '\b', '\t', '\n' and '\f' are ids 8, 9, 10 and 12.
                        case '\b':
                            com.google.android.gms.common.wrappers.a.M1(parcel, readInt, 8);
                            longValue = parcel.readLong();
                            break;
                        case '\t':
                            sixthString = com.google.android.gms.common.wrappers.a.z(parcel, readInt);
                            break;
                        case '\n':
                            // This field is size-prefixed. The position after the size is saved.
                            // After the list is read, the position is set to that saved point plus
                            // size, so the next header is found even if the list used fewer bytes.
                            // For example, a saved position of 200 and a size of 48 put the next
                            // read at 248. A size of 0 gives null, not an empty list, and reads
                            // nothing more.
                            int size = com.google.android.gms.common.wrappers.a.N0(parcel, readInt);
                            int dataPosition = parcel.dataPosition();
                            if (size == 0) {
                                scopes = null;
                                break;
                            } else {
                                scopes = parcel.createTypedArrayList(Scope.CREATOR);
                                parcel.setDataPosition(dataPosition + size);
                                break;
                            }
                        case 11:
                            seventhString = com.google.android.gms.common.wrappers.a.z(parcel, readInt);
                            break;
                        case '\f':
                            eighthString = com.google.android.gms.common.wrappers.a.z(parcel, readInt);
                            break;
                        // Ids with no case here are passed to e1 instead of being stored, so they
                        // never change the built object.
                        default:
                            com.google.android.gms.common.wrappers.a.e1(parcel, readInt);
                            break;
                    }
                }
                com.google.android.gms.common.wrappers.a.C(parcel, end);
                // The arguments follow field-id order from 1 to 12. A new field needs a local, a
                // case and a constructor argument in the matching position.
                return new GoogleSignInAccount(number, firstString, secondString, thirdString, fourthString, uri, fifthString, longValue, sixthString, scopes, seventhString, eighthString);
            }
            case 11:
                // No header loop runs here: the object wraps one strong binder read from the
                // current position.
                return new com.google.android.gms.cloudmessaging.b(parcel.readStrongBinder());
            // The constructor takes the string from id 2 before the int from id 1, the reverse of
            // id order. An absent id leaves null or 0.
            case 12: {
                int end = com.google.android.gms.common.wrappers.a.J1(parcel);
                String text = null;
                int number = 0;
                while (parcel.dataPosition() < end) {
                    int readInt = parcel.readInt();
                    char field = (char) readInt;
                    if (field == 1) {
                        number = com.google.android.gms.common.wrappers.a.M0(parcel, readInt);
                    } else if (field != 2) {
                        com.google.android.gms.common.wrappers.a.e1(parcel, readInt);
                    } else {
                        text = com.google.android.gms.common.wrappers.a.z(parcel, readInt);
                    }
                }
                com.google.android.gms.common.wrappers.a.C(parcel, end);
                return new Scope(text, number);
            }
            // Ids 3 and 4 are nested parcelables read through their own CREATOR objects. The int
            // from id 1000 becomes the first constructor argument, and the int from id 1 becomes
            // the second.
            case 13: {
                int end = com.google.android.gms.common.wrappers.a.J1(parcel);
                int firstInt = 0;
                String text = null;
                PendingIntent pendingIntent = null;
                com.google.android.gms.common.a nested = null;
                int secondInt = 0;
                while (parcel.dataPosition() < end) {
                    int readInt = parcel.readInt();
                    char field = (char) readInt;
                    if (field == 1) {
                        firstInt = com.google.android.gms.common.wrappers.a.M0(parcel, readInt);
                    } else if (field == 2) {
                        text = com.google.android.gms.common.wrappers.a.z(parcel, readInt);
                    } else if (field == 3) {
                        pendingIntent = (PendingIntent) com.google.android.gms.common.wrappers.a.y(parcel, readInt, PendingIntent.CREATOR);
                    } else if (field == 4) {
                        nested = (com.google.android.gms.common.a) com.google.android.gms.common.wrappers.a.y(parcel, readInt, com.google.android.gms.common.a.CREATOR);
                    } else if (field != 1000) {
                        com.google.android.gms.common.wrappers.a.e1(parcel, readInt);
                    } else {
                        secondInt = com.google.android.gms.common.wrappers.a.M0(parcel, readInt);
                    }
                }
                com.google.android.gms.common.wrappers.a.C(parcel, end);
                return new Status(secondInt, firstInt, text, pendingIntent, nested);
            }
            // Id 2 is a size-prefixed list of the type built by selector 15, read with that type's
            // CREATOR. A size of 0 gives null, and the position then jumps to the saved point plus
            // size.
            case 14: {
                int end = com.google.android.gms.common.wrappers.a.J1(parcel);
                int number = 0;
                ArrayList items = null;
                while (parcel.dataPosition() < end) {
                    int readInt = parcel.readInt();
                    char field = (char) readInt;
                    if (field == 1) {
                        number = com.google.android.gms.common.wrappers.a.M0(parcel, readInt);
                    } else if (field != 2) {
                        com.google.android.gms.common.wrappers.a.e1(parcel, readInt);
                    } else {
                        int size = com.google.android.gms.common.wrappers.a.N0(parcel, readInt);
                        int dataPosition = parcel.dataPosition();
                        if (size == 0) {
                            items = null;
                        } else {
                            items = parcel.createTypedArrayList(com.google.android.gms.common.internal.h.CREATOR);
                            parcel.setDataPosition(dataPosition + size);
                        }
                    }
                }
                com.google.android.gms.common.wrappers.a.C(parcel, end);
                return new com.google.android.gms.common.internal.k(number, items);
            }
            // Ids 1 to 9 map onto the constructor in order. An absent field defaults to 0 or null,
            // except id 9, whose default is -1. A parcel without id 9 therefore yields -1 there
            // rather than 0.
            case 15: {
                int end = com.google.android.gms.common.wrappers.a.J1(parcel);
                long firstLong = 0;
                long secondLong = 0;
                String firstString = null;
                String secondString = null;
                int firstInt = 0;
                int secondInt = 0;
                int thirdInt = 0;
                int fourthInt = 0;
                int fifthInt = -1;
                while (parcel.dataPosition() < end) {
                    int readInt = parcel.readInt();
                    switch ((char) readInt) {
                        case 1:
                            firstInt = com.google.android.gms.common.wrappers.a.M0(parcel, readInt);
                            break;
                        case 2:
                            secondInt = com.google.android.gms.common.wrappers.a.M0(parcel, readInt);
                            break;
                        case 3:
                            thirdInt = com.google.android.gms.common.wrappers.a.M0(parcel, readInt);
                            break;
                        case 4:
                            // Ids 4 and 5 are read with readLong as 64-bit values, unlike the int
                            // ids around them.
                            com.google.android.gms.common.wrappers.a.M1(parcel, readInt, 8);
                            firstLong = parcel.readLong();
                            break;
                        case 5:
                            com.google.android.gms.common.wrappers.a.M1(parcel, readInt, 8);
                            secondLong = parcel.readLong();
                            break;
                        case 6:
                            firstString = com.google.android.gms.common.wrappers.a.z(parcel, readInt);
                            break;
                        case 7:
                            secondString = com.google.android.gms.common.wrappers.a.z(parcel, readInt);
                            break;
                        case '\b':
                            fourthInt = com.google.android.gms.common.wrappers.a.M0(parcel, readInt);
                            break;
                        case '\t':
                            fifthInt = com.google.android.gms.common.wrappers.a.M0(parcel, readInt);
                            break;
                        default:
                            com.google.android.gms.common.wrappers.a.e1(parcel, readInt);
                            break;
                    }
                }
                com.google.android.gms.common.wrappers.a.C(parcel, end);
                return new com.google.android.gms.common.internal.h(firstInt, secondInt, thirdInt, firstLong, secondLong, firstString, secondString, fourthInt, fifthInt);
            }
            // Ids 1 to 4 feed the constructor in id order: an int, an Account, an int, then a
            // GoogleSignInAccount.
            case 16: {
                int end = com.google.android.gms.common.wrappers.a.J1(parcel);
                int firstInt = 0;
                GoogleSignInAccount googleSignInAccount = null;
                int secondInt = 0;
                Account account = null;
                while (parcel.dataPosition() < end) {
                    int readInt = parcel.readInt();
                    char field = (char) readInt;
                    if (field == 1) {
                        firstInt = com.google.android.gms.common.wrappers.a.M0(parcel, readInt);
                    } else if (field == 2) {
                        account = (Account) com.google.android.gms.common.wrappers.a.y(parcel, readInt, Account.CREATOR);
                    } else if (field == 3) {
                        secondInt = com.google.android.gms.common.wrappers.a.M0(parcel, readInt);
                    } else if (field != 4) {
                        com.google.android.gms.common.wrappers.a.e1(parcel, readInt);
                    } else {
                        googleSignInAccount = (GoogleSignInAccount) com.google.android.gms.common.wrappers.a.y(parcel, readInt, GoogleSignInAccount.CREATOR);
                    }
                }
                com.google.android.gms.common.wrappers.a.C(parcel, end);
                return new q(firstInt, account, secondInt, googleSignInAccount);
            }
            // Id 2 is a binder inside a size-prefixed region. A size of 0 leaves the binder null.
            // Otherwise readStrongBinder is followed by a jump to the saved position plus size.
            // Ids 4 and 5 are booleans that stay false when absent.
            case 17: {
                int end = com.google.android.gms.common.wrappers.a.J1(parcel);
                int number = 0;
                IBinder binder = null;
                com.google.android.gms.common.a nested = null;
                boolean firstFlag = false;
                boolean secondFlag = false;
                while (parcel.dataPosition() < end) {
                    int readInt = parcel.readInt();
                    char field = (char) readInt;
                    if (field == 1) {
                        number = com.google.android.gms.common.wrappers.a.M0(parcel, readInt);
                    } else if (field == 2) {
                        int size = com.google.android.gms.common.wrappers.a.N0(parcel, readInt);
                        int dataPosition = parcel.dataPosition();
                        if (size == 0) {
                            binder = null;
                        } else {
                            binder = parcel.readStrongBinder();
                            parcel.setDataPosition(dataPosition + size);
                        }
                    } else if (field == 3) {
                        nested = (com.google.android.gms.common.a) com.google.android.gms.common.wrappers.a.y(parcel, readInt, com.google.android.gms.common.a.CREATOR);
                    } else if (field == 4) {
                        firstFlag = com.google.android.gms.common.wrappers.a.L0(parcel, readInt);
                    } else if (field != 5) {
                        com.google.android.gms.common.wrappers.a.e1(parcel, readInt);
                    } else {
                        secondFlag = com.google.android.gms.common.wrappers.a.L0(parcel, readInt);
                    }
                }
                com.google.android.gms.common.wrappers.a.C(parcel, end);
                return new r(number, binder, nested, firstFlag, secondFlag);
            }
            // The locals are declared in another order, but the constructor takes ids 1 to 5 in
            // order. For example, the int from id 4 is the fourth argument and the int from id 5
            // the fifth.
            case 18: {
                int end = com.google.android.gms.common.wrappers.a.J1(parcel);
                boolean firstFlag = false;
                boolean secondFlag = false;
                int secondInt = 0;
                int thirdInt = 0;
                int firstInt = 0;
                while (parcel.dataPosition() < end) {
                    int readInt = parcel.readInt();
                    char field = (char) readInt;
                    if (field == 1) {
                        firstInt = com.google.android.gms.common.wrappers.a.M0(parcel, readInt);
                    } else if (field == 2) {
                        firstFlag = com.google.android.gms.common.wrappers.a.L0(parcel, readInt);
                    } else if (field == 3) {
                        secondFlag = com.google.android.gms.common.wrappers.a.L0(parcel, readInt);
                    } else if (field == 4) {
                        secondInt = com.google.android.gms.common.wrappers.a.M0(parcel, readInt);
                    } else if (field != 5) {
                        com.google.android.gms.common.wrappers.a.e1(parcel, readInt);
                    } else {
                        thirdInt = com.google.android.gms.common.wrappers.a.M0(parcel, readInt);
                    }
                }
                com.google.android.gms.common.wrappers.a.C(parcel, end);
                return new com.google.android.gms.common.internal.j(firstInt, firstFlag, secondFlag, secondInt, thirdInt);
            }
            // Id 1 is a size-prefixed Bundle, and a size of 0 gives null. Unlike selector 21, this
            // branch also leaves the bundle null when id 1 is absent. The constructor receives the
            // bundle, the array of c from id 2, the int from id 3 and the nested d from id 4.
            case 19: {
                int end = com.google.android.gms.common.wrappers.a.J1(parcel);
                int number = 0;
                Bundle bundle = null;
                com.google.android.gms.common.c[] array = null;
                com.google.android.gms.common.internal.d nested = null;
                while (parcel.dataPosition() < end) {
                    int readInt = parcel.readInt();
                    char field = (char) readInt;
                    if (field == 1) {
                        int size = com.google.android.gms.common.wrappers.a.N0(parcel, readInt);
                        int dataPosition = parcel.dataPosition();
                        if (size == 0) {
                            bundle = null;
                        } else {
                            bundle = parcel.readBundle();
                            parcel.setDataPosition(dataPosition + size);
                        }
                    } else if (field == 2) {
                        array = (com.google.android.gms.common.c[]) com.google.android.gms.common.wrappers.a.A(parcel, readInt, com.google.android.gms.common.c.CREATOR);
                    } else if (field == 3) {
                        number = com.google.android.gms.common.wrappers.a.M0(parcel, readInt);
                    } else if (field != 4) {
                        com.google.android.gms.common.wrappers.a.e1(parcel, readInt);
                    } else {
                        nested = (com.google.android.gms.common.internal.d) com.google.android.gms.common.wrappers.a.y(parcel, readInt, com.google.android.gms.common.internal.d.CREATOR);
                    }
                }
                com.google.android.gms.common.wrappers.a.C(parcel, end);
                return new a0(bundle, array, number, nested);
            }
            // Ids 4 and 6 are size-prefixed int arrays. Each is read with createIntArray, after
            // which the position jumps to the saved point plus size. A size of 0 gives null. The
            // constructor takes ids 1 to 6 in order.
            case 20: {
                int end = com.google.android.gms.common.wrappers.a.J1(parcel);
                int number = 0;
                com.google.android.gms.common.internal.j nested = null;
                int[] firstInts = null;
                int[] secondInts = null;
                boolean firstFlag = false;
                boolean secondFlag = false;
                while (parcel.dataPosition() < end) {
                    int readInt = parcel.readInt();
                    char field = (char) readInt;
                    if (field == 1) {
                        nested = (com.google.android.gms.common.internal.j) com.google.android.gms.common.wrappers.a.y(parcel, readInt, com.google.android.gms.common.internal.j.CREATOR);
                    } else if (field == 2) {
                        firstFlag = com.google.android.gms.common.wrappers.a.L0(parcel, readInt);
                    } else if (field == 3) {
                        secondFlag = com.google.android.gms.common.wrappers.a.L0(parcel, readInt);
                    } else if (field == 4) {
                        int size = com.google.android.gms.common.wrappers.a.N0(parcel, readInt);
                        int dataPosition = parcel.dataPosition();
                        if (size == 0) {
                            firstInts = null;
                        } else {
                            firstInts = parcel.createIntArray();
                            parcel.setDataPosition(dataPosition + size);
                        }
                    } else if (field == 5) {
                        number = com.google.android.gms.common.wrappers.a.M0(parcel, readInt);
                    } else if (field != 6) {
                        com.google.android.gms.common.wrappers.a.e1(parcel, readInt);
                    } else {
                        int size = com.google.android.gms.common.wrappers.a.N0(parcel, readInt);
                        int dataPosition = parcel.dataPosition();
                        if (size == 0) {
                            secondInts = null;
                        } else {
                            secondInts = parcel.createIntArray();
                            parcel.setDataPosition(dataPosition + size);
                        }
                    }
                }
                com.google.android.gms.common.wrappers.a.C(parcel, end);
                return new com.google.android.gms.common.internal.d(nested, firstFlag, secondFlag, firstInts, number, secondInts);
            }
            // This branch decodes what the static method a writes. Its defaults differ from the
            // other branches: scopes start as e.o, both c arrays start as e.p, and the bundle
            // starts as a new empty Bundle.
            case 21: {
                int end = com.google.android.gms.common.wrappers.a.J1(parcel);
                Scope[] defaultScopes = com.google.android.gms.common.internal.e.o;
                // This empty Bundle survives when id 7 is absent, which is what the writer
                // produces for a null bundle. An id 7 with size 0 instead sets the bundle to null.
                Bundle bundle = new Bundle();
                com.google.android.gms.common.c[] firstArray = com.google.android.gms.common.internal.e.p;
                // secondArray starts as the same array reference as firstArray. Reading id 10 or
                // id 11 replaces only the local that belongs to that id.
                com.google.android.gms.common.c[] secondArray = firstArray;
                Account account = null;
                IBinder binder = null;
                Scope[] scopes = defaultScopes;
                String firstString = null;
                String secondString = null;
                boolean firstFlag = false;
                int firstInt = 0;
                int secondInt = 0;
                int thirdInt = 0;
                int fourthInt = 0;
                boolean secondFlag = false;
                while (parcel.dataPosition() < end) {
                    int readInt = parcel.readInt();
                    switch ((char) readInt) {
                        case 1:
                            firstInt = com.google.android.gms.common.wrappers.a.M0(parcel, readInt);
                            break;
                        case 2:
                            secondInt = com.google.android.gms.common.wrappers.a.M0(parcel, readInt);
                            break;
                        case 3:
                            thirdInt = com.google.android.gms.common.wrappers.a.M0(parcel, readInt);
                            break;
                        case 4:
                            firstString = com.google.android.gms.common.wrappers.a.z(parcel, readInt);
                            break;
                        case 5:
                            int binderSize = com.google.android.gms.common.wrappers.a.N0(parcel, readInt);
                            int binderPosition = parcel.dataPosition();
                            if (binderSize == 0) {
                                binder = null;
                            } else {
                                binder = parcel.readStrongBinder();
                                parcel.setDataPosition(binderPosition + binderSize);
                            }
                            break;
                        case 6:
                            scopes = (Scope[]) com.google.android.gms.common.wrappers.a.A(parcel, readInt, Scope.CREATOR);
                            break;
                        case 7:
                            int bundleSize = com.google.android.gms.common.wrappers.a.N0(parcel, readInt);
                            int bundlePosition = parcel.dataPosition();
                            if (bundleSize == 0) {
                                bundle = null;
                            } else {
                                bundle = parcel.readBundle();
                                parcel.setDataPosition(bundlePosition + bundleSize);
                            }
                            break;
                        case '\b':
                            account = (Account) com.google.android.gms.common.wrappers.a.y(parcel, readInt, Account.CREATOR);
                            break;
                        // Id 9, which the writer never emits, shares the default branch and goes
                        // to e1 like any unknown id. The cases after default still match normally,
                        // because every case ends in break.
                        case '\t':
                        default:
                            com.google.android.gms.common.wrappers.a.e1(parcel, readInt);
                            break;
                        case '\n':
                            firstArray = (com.google.android.gms.common.c[]) com.google.android.gms.common.wrappers.a.A(parcel, readInt, com.google.android.gms.common.c.CREATOR);
                            break;
                        case 11:
                            secondArray = (com.google.android.gms.common.c[]) com.google.android.gms.common.wrappers.a.A(parcel, readInt, com.google.android.gms.common.c.CREATOR);
                            break;
                        case '\f':
                            firstFlag = com.google.android.gms.common.wrappers.a.L0(parcel, readInt);
                            break;
                        case 13:
                            fourthInt = com.google.android.gms.common.wrappers.a.M0(parcel, readInt);
                            break;
                        case 14:
                            secondFlag = com.google.android.gms.common.wrappers.a.L0(parcel, readInt);
                            break;
                        case 15:
                            secondString = com.google.android.gms.common.wrappers.a.z(parcel, readInt);
                            break;
                    }
                }
                com.google.android.gms.common.wrappers.a.C(parcel, end);
                // The arguments follow ids 1 to 8 and then 10 to 15, the same order in which the
                // static method a writes them.
                return new com.google.android.gms.common.internal.e(firstInt, secondInt, thirdInt, firstString, binder, scopes, bundle, account, firstArray, secondArray, firstFlag, fourthInt, secondFlag, secondString);
            }
            // Ids 1 and 2 are ints, id 3 is a PendingIntent and id 4 a string. The constructor
            // takes them in that order.
            case 22: {
                int end = com.google.android.gms.common.wrappers.a.J1(parcel);
                String text = null;
                int secondInt = 0;
                PendingIntent pendingIntent = null;
                int firstInt = 0;
                while (parcel.dataPosition() < end) {
                    int readInt = parcel.readInt();
                    char field = (char) readInt;
                    if (field == 1) {
                        firstInt = com.google.android.gms.common.wrappers.a.M0(parcel, readInt);
                    } else if (field == 2) {
                        secondInt = com.google.android.gms.common.wrappers.a.M0(parcel, readInt);
                    } else if (field == 3) {
                        pendingIntent = (PendingIntent) com.google.android.gms.common.wrappers.a.y(parcel, readInt, PendingIntent.CREATOR);
                    } else if (field != 4) {
                        com.google.android.gms.common.wrappers.a.e1(parcel, readInt);
                    } else {
                        text = com.google.android.gms.common.wrappers.a.z(parcel, readInt);
                    }
                }
                com.google.android.gms.common.wrappers.a.C(parcel, end);
                return new com.google.android.gms.common.a(firstInt, secondInt, pendingIntent, text);
            }
            // The long from id 3 defaults to -1 when absent. The constructor order is string, int,
            // long, matching ids 1 to 3.
            case 23: {
                int end = com.google.android.gms.common.wrappers.a.J1(parcel);
                String text = null;
                int number = 0;
                long longValue = -1;
                while (parcel.dataPosition() < end) {
                    int readInt = parcel.readInt();
                    char field = (char) readInt;
                    if (field == 1) {
                        text = com.google.android.gms.common.wrappers.a.z(parcel, readInt);
                    } else if (field == 2) {
                        number = com.google.android.gms.common.wrappers.a.M0(parcel, readInt);
                    } else if (field != 3) {
                        com.google.android.gms.common.wrappers.a.e1(parcel, readInt);
                    } else {
                        com.google.android.gms.common.wrappers.a.M1(parcel, readInt, 8);
                        longValue = parcel.readLong();
                    }
                }
                com.google.android.gms.common.wrappers.a.C(parcel, end);
                return new com.google.android.gms.common.c(text, number, longValue);
            }
            // Ids 1 to 3 give an int, an int and an Intent, in constructor order.
            case 24: {
                int end = com.google.android.gms.common.wrappers.a.J1(parcel);
                int firstInt = 0;
                Intent intent = null;
                int secondInt = 0;
                while (parcel.dataPosition() < end) {
                    int readInt = parcel.readInt();
                    char field = (char) readInt;
                    if (field == 1) {
                        firstInt = com.google.android.gms.common.wrappers.a.M0(parcel, readInt);
                    } else if (field == 2) {
                        secondInt = com.google.android.gms.common.wrappers.a.M0(parcel, readInt);
                    } else if (field != 3) {
                        com.google.android.gms.common.wrappers.a.e1(parcel, readInt);
                    } else {
                        intent = (Intent) com.google.android.gms.common.wrappers.a.y(parcel, readInt, Intent.CREATOR);
                    }
                }
                com.google.android.gms.common.wrappers.a.C(parcel, end);
                return new com.google.android.gms.signin.internal.b(firstInt, secondInt, intent);
            }
            // Id 1 is a size-prefixed string list. A size of 0 gives null rather than an empty
            // list. The string from id 2 is the second constructor argument.
            case 25: {
                int end = com.google.android.gms.common.wrappers.a.J1(parcel);
                ArrayList<String> strings = null;
                String text = null;
                while (parcel.dataPosition() < end) {
                    int readInt = parcel.readInt();
                    char field = (char) readInt;
                    if (field == 1) {
                        int size = com.google.android.gms.common.wrappers.a.N0(parcel, readInt);
                        int dataPosition = parcel.dataPosition();
                        if (size == 0) {
                            strings = null;
                        } else {
                            strings = parcel.createStringArrayList();
                            parcel.setDataPosition(dataPosition + size);
                        }
                    } else if (field != 2) {
                        com.google.android.gms.common.wrappers.a.e1(parcel, readInt);
                    } else {
                        text = com.google.android.gms.common.wrappers.a.z(parcel, readInt);
                    }
                }
                com.google.android.gms.common.wrappers.a.C(parcel, end);
                return new com.google.android.gms.signin.internal.g(strings, text);
            }
            // Id 2 is a nested q read with q.CREATOR; q is the same type that selector 16 builds.
            case 26: {
                int end = com.google.android.gms.common.wrappers.a.J1(parcel);
                int number = 0;
                q nested = null;
                while (parcel.dataPosition() < end) {
                    int readInt = parcel.readInt();
                    char field = (char) readInt;
                    if (field == 1) {
                        number = com.google.android.gms.common.wrappers.a.M0(parcel, readInt);
                    } else if (field != 2) {
                        com.google.android.gms.common.wrappers.a.e1(parcel, readInt);
                    } else {
                        nested = (q) com.google.android.gms.common.wrappers.a.y(parcel, readInt, q.CREATOR);
                    }
                }
                com.google.android.gms.common.wrappers.a.C(parcel, end);
                return new com.google.android.gms.signin.internal.h(number, nested);
            }
            // Every selector above 26 or below 0 lands here. Ids 1 to 3 give an int, a nested a
            // and a nested r, in constructor order.
            default: {
                int end = com.google.android.gms.common.wrappers.a.J1(parcel);
                int number = 0;
                com.google.android.gms.common.a firstNested = null;
                r secondNested = null;
                while (parcel.dataPosition() < end) {
                    int readInt = parcel.readInt();
                    char field = (char) readInt;
                    if (field == 1) {
                        number = com.google.android.gms.common.wrappers.a.M0(parcel, readInt);
                    } else if (field == 2) {
                        firstNested = (com.google.android.gms.common.a) com.google.android.gms.common.wrappers.a.y(parcel, readInt, com.google.android.gms.common.a.CREATOR);
                    } else if (field != 3) {
                        com.google.android.gms.common.wrappers.a.e1(parcel, readInt);
                    } else {
                        secondNested = (r) com.google.android.gms.common.wrappers.a.y(parcel, readInt, r.CREATOR);
                    }
                }
                com.google.android.gms.common.wrappers.a.C(parcel, end);
                return new com.google.android.gms.signin.internal.i(number, firstNested, secondNested);
            }
        }
    }

    @Override // android.os.Parcelable.Creator
    public final Object[] newArray(int size) {
        switch (this.a_2) {
            case 0:
                return new b[size];
            case 1:
                return new k[size];
            case 2:
                return new u0[size];
            case 3:
                return new l[size];
            case 4:
                return new androidx.fragment.app.b[size];
            case 5:
                return new androidx.fragment.app.c[size];
            case 6:
                return new p0[size];
            case 7:
                return new t0[size];
            case 8:
                return new w0[size];
            case 9:
                return new ParcelImpl[size];
            case 10:
                return new GoogleSignInAccount[size];
            case 11:
                return new com.google.android.gms.cloudmessaging.b[size];
            case 12:
                return new Scope[size];
            case 13:
                return new Status[size];
            case 14:
                return new com.google.android.gms.common.internal.k[size];
            case 15:
                return new com.google.android.gms.common.internal.h[size];
            case 16:
                return new q[size];
            case 17:
                return new r[size];
            case 18:
                return new com.google.android.gms.common.internal.j[size];
            case 19:
                return new a0[size];
            case 20:
                return new com.google.android.gms.common.internal.d[size];
            case 21:
                return new com.google.android.gms.common.internal.e[size];
            case 22:
                return new com.google.android.gms.common.a[size];
            case 23:
                return new com.google.android.gms.common.c[size];
            case 24:
                return new com.google.android.gms.signin.internal.b[size];
            case 25:
                return new com.google.android.gms.signin.internal.g[size];
            case 26:
                return new com.google.android.gms.signin.internal.h[size];
            default:
                return new com.google.android.gms.signin.internal.i[size];
        }
    }
}
