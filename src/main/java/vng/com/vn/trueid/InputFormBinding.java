/*
 * Exposes the views of a card details form as final public fields, each assigned once in the
 * constructor. Full name, ID address and ID number are AppCompatEditText, while birthday, sex, ID
 * type, day and place of issue are AppCompatTextView; the ocrView rows and the other containers
 * are LinearLayouts. Callers read and fill the views through these fields, and getRoot returns the
 * ConstraintLayout passed first.
 */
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
 * Holds final references to the views of trueid_fragment_ocr_info, the form where the user checks
 * the card's details; the fields are named after the views' ids.
 */
public final class InputFormBinding implements ViewBinding {
    @NonNull
    public final ConstraintLayout rootView;

    @NonNull
    public final AppCompatImageButton backButton;

    /**
     * A LinearLayout, not a text view, so it carries no value of its own; the text belongs on
     * ocrBirthDay and ocrSex.
     */
    @NonNull
    public final LinearLayout ocrBirthDaySex;

    @NonNull
    public final AppCompatTextView ocrBirthDay;

    @NonNull
    public final AppCompatTextView ocrBirthDayTitle;

    /**
     * An edit field: getText returns an Editable with the current, possibly user-changed, content
     * rather than a value fixed by code.
     */
    @NonNull
    public final AppCompatEditText ocrFullName;

    @NonNull
    public final AppCompatTextView ocrFullNameTitle;

    @NonNull
    public final AppCompatTextView ocrDayOfIssue;

    /**
     * Also an edit field, like ocrFullName and ocrIDNumber; these three are the only
     * AppCompatEditText views in the binding.
     */
    @NonNull
    public final AppCompatEditText ocrIDAddress;

    @NonNull
    public final AppCompatTextView ocrIDAddressTitle;

    @NonNull
    public final AppCompatTextView ocrDayOfIssueTitle;

    @NonNull
    public final AppCompatEditText ocrIDNumber;

    /**
     * One of eight LinearLayouts named ocrView plus a value: birthday, day of issue, full name, ID
     * address, ID number, ID type, place of issue and sex.
     */
    @NonNull
    public final LinearLayout ocrViewBirthday;

    @NonNull
    public final LinearLayout ocrViewDayOfIssue;

    @NonNull
    public final LinearLayout ocrViewFullName;

    @NonNull
    public final LinearLayout ocrViewIDAddress;

    @NonNull
    public final LinearLayout ocrViewIDNumber;

    @NonNull
    public final LinearLayout ocrViewIDType;

    @NonNull
    public final LinearLayout ocrViewPlaceOfIssue;

    @NonNull
    public final LinearLayout ocrViewSex;

    /**
     * A LinearLayout here, as the field of the same name is in the card QR and selfie bindings.
     */
    @NonNull
    public final LinearLayout progressBarLayout;

    @NonNull
    public final LinearLayout ocrIDNumberDate;

    @NonNull
    public final AppCompatTextView titleTop;

    @NonNull
    public final LinearLayout viewOCR;

    @NonNull
    public final AppCompatButton submitButton;

    @NonNull
    public final AppCompatTextView ocrIDNumberTitle;

    /**
     * ocrIdType uses a lower-case d while ocrIDNumber and ocrIDAddress use ID; the names must be
     * written exactly as declared.
     */
    @NonNull
    public final AppCompatTextView ocrIdType;

    @NonNull
    public final AppCompatTextView ocrIdTypeTitle;

    @NonNull
    public final AppCompatTextView ocrPlaceOfIssue;

    @NonNull
    public final AppCompatTextView ocrPlaceOfIssueTitle;

    /**
     * The sex value is a plain AppCompatTextView, so its text is set through setText rather than
     * typed into an edit field.
     */
    @NonNull
    public final AppCompatTextView ocrSex;

    @NonNull
    public final AppCompatTextView ocrSexTitle;

    /**
     * Takes 32 views by position, in the order of their ids: 14 AppCompatTextViews, 12
     * LinearLayouts and 3 AppCompatEditTexts. Swapped arguments of one type still compile and bind
     * the wrong view.
     */
    public InputFormBinding(@NonNull ConstraintLayout rootView, @NonNull AppCompatImageButton backButton, @NonNull AppCompatButton submitButton, @NonNull AppCompatTextView ocrBirthDay, @NonNull LinearLayout ocrBirthDaySex, @NonNull AppCompatTextView ocrBirthDayTitle, @NonNull AppCompatTextView ocrDayOfIssue, @NonNull AppCompatTextView ocrDayOfIssueTitle, @NonNull AppCompatEditText ocrFullName, @NonNull AppCompatTextView ocrFullNameTitle, @NonNull AppCompatEditText ocrIDAddress, @NonNull AppCompatTextView ocrIDAddressTitle, @NonNull AppCompatEditText ocrIDNumber, @NonNull LinearLayout ocrIDNumberDate, @NonNull AppCompatTextView ocrIDNumberTitle, @NonNull AppCompatTextView ocrIdType, @NonNull AppCompatTextView ocrIdTypeTitle, @NonNull AppCompatTextView ocrPlaceOfIssue, @NonNull AppCompatTextView ocrPlaceOfIssueTitle, @NonNull AppCompatTextView ocrSex, @NonNull AppCompatTextView ocrSexTitle, @NonNull LinearLayout ocrViewBirthday, @NonNull LinearLayout ocrViewDayOfIssue, @NonNull LinearLayout ocrViewFullName, @NonNull LinearLayout ocrViewIDAddress, @NonNull LinearLayout ocrViewIDNumber, @NonNull LinearLayout ocrViewIDType, @NonNull LinearLayout ocrViewPlaceOfIssue, @NonNull LinearLayout ocrViewSex, @NonNull LinearLayout progressBarLayout, @NonNull AppCompatTextView titleTop, @NonNull LinearLayout viewOCR) {
        // Assignments follow a different order than the parameters; that is harmless because each
        // final field is set by name exactly once, and Java refuses to compile the class if any
        // final field is left unassigned.
        this.rootView = rootView;
        this.backButton = backButton;
        this.submitButton = submitButton;
        this.ocrBirthDay = ocrBirthDay;
        this.ocrBirthDaySex = ocrBirthDaySex;
        this.ocrBirthDayTitle = ocrBirthDayTitle;
        this.ocrFullNameTitle = ocrFullNameTitle;
        this.ocrDayOfIssue = ocrDayOfIssue;
        this.ocrFullName = ocrFullName;
        this.ocrIDAddressTitle = ocrIDAddressTitle;
        this.ocrIDAddress = ocrIDAddress;
        this.ocrDayOfIssueTitle = ocrDayOfIssueTitle;
        this.ocrIDNumber = ocrIDNumber;
        this.ocrViewBirthday = ocrViewBirthday;
        this.titleTop = titleTop;
        this.ocrIDNumberTitle = ocrIDNumberTitle;
        this.ocrIdType = ocrIdType;
        this.ocrIdTypeTitle = ocrIdTypeTitle;
        this.ocrPlaceOfIssue = ocrPlaceOfIssue;
        this.ocrPlaceOfIssueTitle = ocrPlaceOfIssueTitle;
        this.ocrSex = ocrSex;
        this.ocrViewDayOfIssue = ocrViewDayOfIssue;
        this.ocrViewFullName = ocrViewFullName;
        this.ocrViewIDAddress = ocrViewIDAddress;
        this.ocrViewIDNumber = ocrViewIDNumber;
        this.ocrViewIDType = ocrViewIDType;
        this.ocrViewPlaceOfIssue = ocrViewPlaceOfIssue;
        this.ocrViewSex = ocrViewSex;
        this.progressBarLayout = progressBarLayout;
        this.ocrIDNumberDate = ocrIDNumberDate;
        this.ocrSexTitle = ocrSexTitle;
        this.viewOCR = viewOCR;
    }

    /**
     * Returns rootView, the ConstraintLayout passed first, widened to View as ViewBinding
     * requires.
     */
    @Override
    @NonNull
    public View getRoot() {
        return rootView;
    }
}
