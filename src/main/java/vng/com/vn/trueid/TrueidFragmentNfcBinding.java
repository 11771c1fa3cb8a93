/*
 * Binds the chip-reading screen's layout to typed view references. The static inflate builds the
 * view tree from the layout resource and looks up the back button, the retry button and the title
 * by id. It passes them to the constructor, and getRoot hands the root back to whoever shows the
 * screen.
 */
package vng.com.vn.trueid;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;

/**
 * Holds final references to the views of the chip-reading screen, each set once in the
 * constructor.
 */
public final class TrueidFragmentNfcBinding implements ViewBinding {
    @NonNull
    public final ConstraintLayout rootView;

    @NonNull
    public final AppCompatImageButton btnBack;

    @NonNull
    public final AppCompatButton btnTry;

    @NonNull
    public final AppCompatTextView titleTop;

    public TrueidFragmentNfcBinding(@NonNull ConstraintLayout rootView, @NonNull AppCompatImageButton btnBack, @NonNull AppCompatButton btnTry, @NonNull AppCompatTextView titleTop) {
        this.rootView = rootView;
        this.btnBack = btnBack;
        this.btnTry = btnTry;
        this.titleTop = titleTop;
    }

    @Override
    @NonNull
    public ConstraintLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static TrueidFragmentNfcBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        // The root view is cast to ConstraintLayout on the next line, so the layout's top view
        // must be one. The three children are looked up by id under that root.
        View root = inflater.inflate(R.layout.trueid_fragment_nfc, parent, attachToParent);
        return new TrueidFragmentNfcBinding((ConstraintLayout) root, root.findViewById(R.id.btnBack),
                root.findViewById(R.id.btnTry), root.findViewById(R.id.titleTop));
    }
}
