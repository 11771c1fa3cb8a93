/*
 * Keeps a map of fragment objects keyed by a name plus the owning activity's hash code, and a
 * remover that takes a mapped fragment out of its activity and then drops the map entry. The
 * remover picks the support fragment manager for a FragmentActivity and the platform fragment
 * manager otherwise. Each of the two fragment classes suits one manager. Each one calls super and
 * then throws from onPause, onResume and onDestroy.
 */
package vng.com.vn.trueid

import android.annotation.SuppressLint
import android.app.Activity
import androidx.fragment.app.FragmentActivity

object FragmentHelper {
    @JvmField
    val fragments = mutableMapOf<String, Any>()
    @JvmField
    val remover = FragmentRemover()

    class FragmentRemover {
        fun removeFragment(activity: Activity, name: String) {
            // The key is the name joined to the hash code, so "scan" with hash 12345 gives
            // "scan12345". A fragment stored under any other key is never found, and a missing key
            // does nothing.
            val identification = name + activity.hashCode()
            fragments[identification]?.let {
                if (activity is FragmentActivity) {
                    val manager = activity.supportFragmentManager
                    val transaction = manager.beginTransaction()
                    // The stored value must be the class that matches the activity type, or this
                    // cast throws ClassCastException.
                    val fragment = it as SupportFragment
                    transaction.remove(fragment).commit()
                } else {
                    val manager = activity.fragmentManager
                    val transaction = manager.beginTransaction()
                    val fragment = it as LegacyFragment
                    transaction.remove(fragment).commit()
                }
                // The entry is dropped right after commit, which only schedules the removal.
                fragments.remove(identification)
            }
        }
    }

    class SupportFragment : androidx.fragment.app.Fragment() {
        override fun onPause() {
            super.onPause()
            throw NullPointerException()
        }

        override fun onResume() {
            super.onResume()
            throw NullPointerException()
        }

        override fun onDestroy() {
            super.onDestroy()
            throw NullPointerException()
        }
    }

    @SuppressLint("ValidFragment")
    class LegacyFragment : android.app.Fragment() {
        override fun onPause() {
            super.onPause()
            throw NullPointerException()
        }

        override fun onResume() {
            super.onResume()
            throw NullPointerException()
        }

        override fun onDestroy() {
            super.onDestroy()
            throw NullPointerException()
        }
    }
}
