package vng.com.vn.trueid;

import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;

/**
 * Holds final references to an input form: three editable inputs with labels and hints, a set of
 * rows and labels, a note and a submit button.
 */
public final class InputFormBinding implements ViewBinding {
    @NonNull
    public final ConstraintLayout rootView;

    @NonNull
    public final AppCompatImageButton backButton;

    @NonNull
    public final LinearLayout headerRow;

    @NonNull
    public final AppCompatTextView headerText;

    @NonNull
    public final AppCompatTextView firstLabel;

    @NonNull
    public final AppCompatEditText firstInput;

    @NonNull
    public final AppCompatTextView firstHint;

    @NonNull
    public final AppCompatTextView secondLabel;

    @NonNull
    public final AppCompatEditText secondInput;

    @NonNull
    public final AppCompatTextView secondHint;

    @NonNull
    public final AppCompatTextView thirdLabel;

    @NonNull
    public final AppCompatEditText thirdInput;

    @NonNull
    public final LinearLayout rowOne;

    @NonNull
    public final LinearLayout rowTwo;

    @NonNull
    public final LinearLayout rowThree;

    @NonNull
    public final LinearLayout rowFour;

    @NonNull
    public final LinearLayout rowFive;

    @NonNull
    public final LinearLayout rowSix;

    @NonNull
    public final LinearLayout rowSeven;

    @NonNull
    public final LinearLayout rowEight;

    @NonNull
    public final LinearLayout rowNine;

    @NonNull
    public final LinearLayout thirdRow;

    @NonNull
    public final AppCompatTextView noteText;

    @NonNull
    public final LinearLayout footerRow;

    @NonNull
    public final AppCompatButton submitButton;

    @NonNull
    public final AppCompatTextView fourthLabel;

    @NonNull
    public final AppCompatTextView fifthLabel;

    @NonNull
    public final AppCompatTextView sixthLabel;

    @NonNull
    public final AppCompatTextView seventhLabel;

    @NonNull
    public final AppCompatTextView eighthLabel;

    @NonNull
    public final AppCompatTextView ninthLabel;

    @NonNull
    public final AppCompatTextView tenthLabel;

    /**
     * Takes 32 views by position, in the order of their ids: 14 AppCompatTextViews, 12
     * LinearLayouts and 3 AppCompatEditTexts. Swapped arguments of one type still compile and bind
     * the wrong view.
     */
    public InputFormBinding(@NonNull ConstraintLayout rootView, @NonNull AppCompatImageButton backButton, @NonNull AppCompatButton submitButton, @NonNull AppCompatTextView headerText, @NonNull LinearLayout headerRow, @NonNull AppCompatTextView firstLabel, @NonNull AppCompatTextView secondLabel, @NonNull AppCompatTextView thirdLabel, @NonNull AppCompatEditText firstInput, @NonNull AppCompatTextView firstHint, @NonNull AppCompatEditText secondInput, @NonNull AppCompatTextView secondHint, @NonNull AppCompatEditText thirdInput, @NonNull LinearLayout thirdRow, @NonNull AppCompatTextView fourthLabel, @NonNull AppCompatTextView fifthLabel, @NonNull AppCompatTextView sixthLabel, @NonNull AppCompatTextView seventhLabel, @NonNull AppCompatTextView eighthLabel, @NonNull AppCompatTextView ninthLabel, @NonNull AppCompatTextView tenthLabel, @NonNull LinearLayout rowOne, @NonNull LinearLayout rowTwo, @NonNull LinearLayout rowThree, @NonNull LinearLayout rowFour, @NonNull LinearLayout rowFive, @NonNull LinearLayout rowSix, @NonNull LinearLayout rowSeven, @NonNull LinearLayout rowEight, @NonNull LinearLayout rowNine, @NonNull AppCompatTextView noteText, @NonNull LinearLayout footerRow) {
        this.rootView = rootView;
        this.backButton = backButton;
        this.submitButton = submitButton;
        this.headerText = headerText;
        this.headerRow = headerRow;
        this.firstLabel = firstLabel;
        this.firstHint = firstHint;
        this.secondLabel = secondLabel;
        this.firstInput = firstInput;
        this.secondHint = secondHint;
        this.secondInput = secondInput;
        this.thirdLabel = thirdLabel;
        this.thirdInput = thirdInput;
        this.rowOne = rowOne;
        this.noteText = noteText;
        this.fourthLabel = fourthLabel;
        this.fifthLabel = fifthLabel;
        this.sixthLabel = sixthLabel;
        this.seventhLabel = seventhLabel;
        this.eighthLabel = eighthLabel;
        this.ninthLabel = ninthLabel;
        this.rowTwo = rowTwo;
        this.rowThree = rowThree;
        this.rowFour = rowFour;
        this.rowFive = rowFive;
        this.rowSix = rowSix;
        this.rowSeven = rowSeven;
        this.rowEight = rowEight;
        this.rowNine = rowNine;
        this.thirdRow = thirdRow;
        this.tenthLabel = tenthLabel;
        this.footerRow = footerRow;
    }

    /**
     * Returns the rootView given to the constructor.
     */
    @Override
    @NonNull
    public View getRoot() {
        return rootView;
    }
}
