/*
 * Reads and writes keyed entries in a Parcel, each laid out as a size int, a key int and then the
 * payload, with size counted from the start of the entry's own header. h writes a header with a
 * zero size and records its offset, and the next call to h back-patches that size. e skips entry
 * by entry from position toward endPosition, looking for a key. a opens a nested instance over the
 * current region that shares the parcel and the base objects.
 */
package util.parcel;

import android.os.Parcel;
import android.util.SparseIntArray;

import q.e_2;

import util.parcel.a_2;

public final class ParcelWriter extends a_2 {
    /**
     * Maps each written key to the parcel offset of its size field, so the size can be
     * back-patched later.
     */
    public final SparseIntArray offsets;
    public final String prefix;
    public final Parcel parcel;
    public final int startPosition;
    public final int endPosition;

    public int position;
    /**
     * Key of the entry most recently read by e; it is -1 before any entry has been read.
     */
    public int currentKey = -1;
    /**
     * Key of the entry most recently written by h; -1 means no header is waiting for its size.
     */
    public int lastKey = -1;

    public ParcelWriter(Parcel parcel) {
        this(
                parcel,
                parcel.dataPosition(),
                parcel.dataSize(),
                "",
                new e_2(0),
                new e_2(0),
                new e_2(0)
        );
    }

    @Override // r0.a_2
    public final ParcelWriter a() {
        Parcel parcel2 = this.parcel;
        int dataPosition = parcel2.dataPosition();
        int i = this.position;
        // If nothing has been read yet, the child keeps this instance's end; otherwise it ends at
        // the position reached so far.
        int size = i == this.startPosition ? this.endPosition : i;
        // Each nesting level adds two spaces to the prefix.
        String nestedPrefix = A0.c_2.l(new StringBuilder(), this.prefix, "  ");
        return new ParcelWriter(
                parcel2,
                dataPosition,
                size,
                nestedPrefix,
                this.a,
                this.b,
                this.c
        );
    }

    @Override // r0.a_2
    public final boolean e(int i) {
        // Skip entry by entry until the requested key is reached or passed.
        while (true) {
            int i2 = this.position;
            if (i2 >= this.endPosition) {
                return this.currentKey == i;
            } else if (this.currentKey == i) {
                return true;
            } else if (String.valueOf(this.currentKey).compareTo(String.valueOf(i)) > 0) {
                return false;
            } else {
                this.parcel.setDataPosition(i2);
                int readInt = this.parcel.readInt();
                this.currentKey = this.parcel.readInt();
                // Advancing by the stored size moves position past the whole entry, header
                // included.
                this.position = readInt + this.position;
            }
        }
    }

    @Override // r0.a_2
    public final void h(int key) {
        // Back-patch the size of the previous entry before writing the header of the new one.
        if (this.lastKey >= 0) {
            int index = this.offsets.get(this.lastKey);
            int dataPosition = this.parcel.dataPosition();
            this.parcel.setDataPosition(index);
            // Example: a header at offset 100 followed by 24 bytes of payload leaves dataPosition
            // at 132, so 32 is written at offset 100.
            this.parcel.writeInt(dataPosition - index);
            this.parcel.setDataPosition(dataPosition);
        }

        this.lastKey = key;
        this.offsets.put(this.lastKey, this.parcel.dataPosition());
        // The zero is a placeholder until the next header patches in the real size.
        this.parcel.writeInt(0);
        this.parcel.writeInt(key);
    }

    public ParcelWriter(Parcel parcel, int dataPosition, int dataSize, String prefix, e_2 a, e_2 b, e_2 c) {
        super(a, b, c);
        this.offsets = new SparseIntArray();
        this.parcel = parcel;
        this.startPosition = dataPosition;
        this.endPosition = dataSize;
        this.position = dataPosition;
        this.prefix = prefix;
    }
}
