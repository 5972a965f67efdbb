/*
 * Checks how a ResultReceiver behaves when it goes through a Parcel. throughParcel lets a block
 * write into a fresh parcel, rewinds it, reads one ResultReceiver with CREATOR and recycles the
 * parcel.
 */
package app.resultreceiver

import android.os.Parcel
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** A ResultReceiver through a Parcel. */
@RunWith(RobolectricTestRunner::class)
class ResultReceiverTest {
    private fun throughParcel(write: (Parcel) -> Unit): ResultReceiver {
        val parcel = Parcel.obtain()
        write(parcel)
        // Rewinding to 0 makes the read start at the first byte written.
        parcel.setDataPosition(0)
        return ResultReceiver.CREATOR.createFromParcel(parcel).also { parcel.recycle() }
    }

    @Test
    fun writtenAndReadBackItHoldsTheSameLocalReceiver() {
        // A null binder in the parcel yields a receiver with no receiver object.
        val receiver = throughParcel { it.writeStrongBinder(null) }
        assertNull(receiver.receiver)
        // Writing the receiver out is what gives it a LocalReceiverStub, and reading it back
        // returns that same local object.
        val back = throughParcel { receiver.writeToParcel(it, 0) }
        assertTrue(receiver.receiver is ResultReceiver.LocalReceiverStub)
        assertSame(receiver.receiver, back.receiver)
    }
}
