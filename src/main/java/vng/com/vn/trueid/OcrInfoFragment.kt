/*
 * Shows the personal details read from an ID card in an editable form, checks them, and starts
 * verification with the edited values. onCreateView binds every required view into one
 * InputFormBinding held in binding, and every other method reaches it through binding!!, so they
 * only work after that step. onViewCreated wires listeners, theme and fonts. It then either fills
 * the form from SessionState.person or, when none is stored, shows a progress dialog and requests
 * a front-ID scan with an OcrResultHandler that holds this fragment. The sex menu and the date
 * pickers write straight into their text views, and sexIndex remembers the chosen sex. On submit,
 * validateAndSubmit stops at the first blank field, builds a new Person from the form plus fields
 * kept from personLocal, stores it in SessionState.person, and passes it to
 * VerificationFlow.steps.startVerification, whose callbacks either end the flow through viewModel
 * or show the error.
 */
package vng.com.vn.trueid

import android.annotation.SuppressLint
import android.app.DatePickerDialog
import android.content.Context
import android.os.Bundle
import android.text.InputFilter
import android.text.Spanned
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.DatePicker
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatImageButton
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.PopupMenu
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.viewbinding.ViewBindings

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date

import vng.com.vn.trueid.models.Person
import vng.com.vn.trueid.models.TrueError
import vng.com.vn.trueid.models.VerificationResult
import vng.com.vn.trueid.utils.Helpers

/**
 * Overrides setupListeners, applyThemeAsync, onCreateView and onViewCreated, and uses
 * hostActivity, viewModel, tryClick, setupStepBar and getStatusBarHeight through
 * BaseVerifyFragment.
 */
internal class OcrInfoFragment : BaseVerifyFragment() {
    companion object

    /**
     * Assigned only in onCreateView and never cleared here; every other method dereferences it
     * with !!, so calling them before onCreateView has bound the views throws a
     * NullPointerException.
     */
    private var binding: InputFormBinding? = null
    /**
     * -1 means no sex chosen, 0 male and 1 female; fillForm and onSexMenuItemSelected set it, and
     * validateAndSubmit maps it back to a gender string, keeping personLocal.gender for -1.
     */
    private var sexIndex = -1

    /**
     * Characters rejected by specialCharFilter; the filter tests inserted text as a substring of
     * this string, so the order of characters matters for multi-character input.
     */
    private val idSpecialChars = "~#^|$%&*!@-+_();,."
    /**
     * Passes InputFilter's arguments unchanged to filterSpecialChars.
     */
    private val specialCharFilter: InputFilter =
            InputFilter { source, start, end, dest, dstart, dend ->
                filterSpecialChars(
                        source,
                        start,
                        end,
                        dest,
                        dstart,
                        dend
                )
            }

    // Drops the typed text when it is one of the disallowed special characters
    private fun filterSpecialChars(
            source: CharSequence?,
            start: Int,
            end: Int,
            dest: Spanned?,
            dstart: Int,
            dend: Int
    ): CharSequence? {
        source?.let {
            // The whole inserted text is tested as a substring, so "#" or "()" is dropped, while a
            // paste such as "An#" is not a substring and passes unchanged; an empty source, as on
            // deletion, also matches, but returning "" there inserts nothing anyway.
            if (idSpecialChars.contains(it.toString())) {
                return ""
            }
        }

        // null tells the field to accept the source as typed.
        return null
    }

    private fun onBackClick(view: View) {
        // Only viewModel.abort() is called; the form's current contents are not written to
        // SessionState here.
        viewModel.abort()
    }

    private fun onContinueClick(view: View) {
        validateAndSubmit()
    }

    private fun hideKeyboardOnTouch(view: View, event: MotionEvent?): Boolean {
        event?.let {
            // Only a drag hides the keyboard; a plain tap on the form leaves it open.
            if (it.action == MotionEvent.ACTION_MOVE) {
                // Obtain InputMethodManager
                val imm =
                        hostActivity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                // Hide the soft keyboard if it is shown
                if (imm.isAcceptingText) {
                    // Flag 0 puts no condition on how the keyboard was opened before hiding it.
                    imm.hideSoftInputFromWindow(view.windowToken, 0)
                }
            }
        }
        // Returning false leaves the touch unconsumed, so the form and its children still
        // receive it.
        return false
    }

    private fun onSexClick(it: View) {
        // The tap lands on the ocrViewSex container, but the menu is anchored to, and writes into,
        // the ocrSex text view.
        binding!!.let { v -> showSexMenu(v.ocrSex) }
    }

    private fun onBirthDayClick(it: View) {
        binding!!.let {
            // true caps the birth-date picker at 14 years before today.
            showDatePicker(
                    it.ocrBirthDay,
                    it.ocrBirthDay.text.toString(),
                    true)
        }
    }

    private fun onDayOfIssueClick(it: View) {
        binding!!.let {
            // false leaves the day-of-issue picker capped only at today.
            showDatePicker(
                    it.ocrDayOfIssue,
                    it.ocrDayOfIssue.text.toString(),
                    false)
        }
    }

    private fun onDatePicked(view: TextView, datePicker: DatePicker, year: Int, month: Int, day: Int) {
        val time = Calendar.getInstance()
        // DatePicker months are zero-based; hour and minute are zeroed, though only the date parts
        // are read below.
        time.set(year, month, day, 0, 0)
        // Writes dd/MM/yyyy with the month shifted to one-based, e.g. year 1990, month 0, day 5
        // gives "05/01/1990", the form that showDatePicker and formatDateText parse.
        view.text = "${String.format("%02d", time[Calendar.DAY_OF_MONTH])}/${String.format("%02d", time[Calendar.MONTH] + 1)}/${time[Calendar.YEAR]}"
    }

    private fun applyThemeToViews(v: InputFormBinding) {
        val theme = ThemeHolder.theme
        // Hands the close icon, its "close_color" path name and theme.closeColor to
        // ViewUtils.setVectorPathColor for the back button.
        ViewUtils.setVectorPathColor(
                v.backButton,
                hostActivity,
                R.drawable.true_ic_close,
                "close_color",
                theme.closeColor)

        with(v) {
            with(backButton) {
                // Only the top padding uses getStatusBarHeight(); the other three sides use
                // theme.defaultSpacing.
                setPadding(
                        theme.defaultSpacing,
                        getStatusBarHeight(),
                        theme.defaultSpacing,
                        theme.defaultSpacing)
            }

            titleTop.setTextColor(theme.titleColor)

            with (viewOCR) {
                // The form container uses fixed 20 dp spacing rather than theme values.
                ViewUtils.setTopMargin(this, Helpers.dpToPx(20))
                setPadding(Helpers.dpToPx(20), 0, Helpers.dpToPx(20), Helpers.dpToPx(20))
            }

            ocrViewIDType.background = createInputDrawable()
            // The ID type and place-of-issue rows are drawn at 40% opacity, and neither gets a
            // click listener in setupListeners, unlike the sex and date rows.
            ocrViewIDType.alpha = .4f
            with (ocrViewIDType) {
                ViewUtils.setTopMargin(this, Helpers.dpToPx(8))
            }

            ocrIdTypeTitle.setTextColor(theme.titleTextColor)
            ocrIdType.setTextColor(theme.textColor)

            ocrFullNameTitle.setTextColor(theme.titleTextColor)
            ocrViewFullName.background = createInputDrawable()
            ocrFullName.setTextColor(theme.textColor)

            ocrViewBirthday.background = createInputDrawable()
            ocrBirthDayTitle.setTextColor(theme.titleTextColor)
            ocrBirthDay.setTextColor(theme.textColor)

            ocrViewSex.background = createInputDrawable()
            ocrSexTitle.setTextColor(theme.titleTextColor)
            ocrSex.setTextColor(theme.textColor)
            with (ocrBirthDaySex) {
                ViewUtils.setTopMargin(this, Helpers.dpToPx(8))
            }

            ocrViewIDAddress.background = createInputDrawable()
            ocrIDAddressTitle.setTextColor(theme.titleTextColor)
            ocrIDAddress.setTextColor(theme.textColor)
            with (ocrViewIDAddress) {
                ViewUtils.setTopMargin(this, Helpers.dpToPx(8))
            }

            ocrViewIDNumber.background = createInputDrawable()
            ocrIDNumberTitle.setTextColor(theme.titleTextColor)
            ocrIDNumber.setTextColor(theme.textColor)

            ocrViewDayOfIssue.background = createInputDrawable()
            ocrDayOfIssueTitle.setTextColor(theme.titleTextColor)
            ocrDayOfIssue.setTextColor(theme.textColor)
            with (ocrIDNumberDate) {
                ViewUtils.setTopMargin(this, Helpers.dpToPx(8))
            }

            ocrViewPlaceOfIssue.background = createInputDrawable()
            ocrPlaceOfIssueTitle.setTextColor(theme.titleTextColor)
            ocrPlaceOfIssue.setTextColor(theme.textColor)
            ocrViewPlaceOfIssue.alpha = .4f
            with (ocrViewPlaceOfIssue) {
                ViewUtils.setTopMargin(this, Helpers.dpToPx(8))
            }

            // Only the submit button gets the filled drawable; each input row gets
            // createInputDrawable().
            submitButton.background = createFilledDrawable()
            submitButton.setTextColor(theme.textButtonColor)

            with (submitButton) {
                ViewUtils.setMargins(
                        this,
                        theme.defaultSpacing,
                        0,
                        theme.defaultSpacing,
                        theme.buttonMarginBottom)
            }

            root.setBackgroundColor(theme.backgroundColor)
        }
    }


    /**
     * Assigned in onViewCreated's else branch; validateAndSubmit reads gender, origin, due date
     * and the location fields from it, so it must be assigned before a submit, because reading an
     * unassigned lateinit throws UninitializedPropertyAccessException.
     */
    lateinit var personLocal: Person

    private fun fillForm(v: InputFormBinding, person: Person) {
        v.let {
            // This popup is inflated only to read the sex labels from R.menu.true_list_sex and is
            // never shown.
            val popup = PopupMenu(hostActivity, it.ocrSex)
            popup.inflate(R.menu.true_list_sex)

            val gender = person.gender
            // A gender of "UNKNOWN" in any case leaves ocrSex blank and sexIndex unchanged. Any
            // other value that isn't "male" maps to index 1, so "Male" gives 0 while "Female" or
            // "X" gives 1. This relies on the menu listing the male item first and the female item
            // second, matching onSexMenuItemSelected.
            if (gender.toUpperCase() != "UNKNOWN") {
                sexIndex = if (gender.toLowerCase() != "male") 1 else 0
                it.ocrSex.text =
                        popup.menu.getItem(sexIndex).toString()
            }

            it.ocrFullName.setText(person.fullname)
            it.ocrIDNumber.setText(person.idNumber)
            // Empty dates are skipped; non-empty ones go through formatDateText, whose parse
            // errors are not caught there and propagate out of fillForm.
            if(person.dob.isNotEmpty()){
                formatDateText(
                        it.ocrBirthDay,
                        person.dob)
            }

            if(person.doi.isNotEmpty()){
                formatDateText(
                        it.ocrDayOfIssue,
                        person.doi)
            }

            it.ocrIDAddress.setText(person.address)
            // ocrIdType is filled from SessionState.token, not from the person.
            it.ocrIdType.text = SessionState.token

            it.ocrPlaceOfIssue.text = person.givenPlace
        }
    }

    @SuppressLint("SetTextI18n")
    private fun showDatePicker(view: TextView, dsc: String, max14YearsAgo: Boolean) {
        // Defaults to today; these stay in effect when dsc is empty or unparseable, or when the
        // parsed year is 100 or less.
        var year: Int = Calendar.getInstance().get(Calendar.YEAR)
        var month: Int = Calendar.getInstance().get(Calendar.MONTH)
        var day: Int = Calendar.getInstance().get(Calendar.DAY_OF_MONTH)
        try {
            val sdf = SimpleDateFormat("dd/MM/yyyy")
            val oldTime = Calendar.getInstance()
            // Throws ParseException on text such as an empty field; the catch below only logs it.
            val mDate = sdf.parse(dsc)
            oldTime.time = mDate
            if (oldTime.get(Calendar.YEAR) > 100) {
                year = oldTime.get(Calendar.YEAR)
                month = oldTime.get(Calendar.MONTH)
                day = oldTime.get(Calendar.DAY_OF_MONTH)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        // Uses the Holo dialog style and sends the chosen date to onDatePicked, which writes it
        // back into view.
        val mDatePicker = DatePickerDialog(hostActivity, android.R.style.Theme_Holo_Dialog, DatePickerDialog.OnDateSetListener { datePicker, y, m, d ->
            onDatePicked(view, datePicker, y, m, d)
        }, year, month, day)

        // Dates after now can't be picked for either field.
        mDatePicker.datePicker.maxDate = Date().time

        val datePicker = mDatePicker.datePicker
        // For birth dates the cap moves back 14 years, e.g. a picker opened in year Y allows
        // nothing later than the same day in Y - 14.
        if (max14YearsAgo) {
            val cal = Calendar.getInstance()
            cal.time = Date()
            cal.add(Calendar.YEAR, -14)
            datePicker.maxDate = cal.timeInMillis
        }

        mDatePicker.show()
    }

    private fun showSexMenu(view: AppCompatTextView) {
        val popup = PopupMenu(hostActivity, view)

        //inflating menu from xml resource
        popup.inflate(R.menu.true_list_sex)

        // Checks the item whose title matches the current text, ignoring case, so reopening the
        // menu marks the current choice; the loop stops at the first match, and blank text checks
        // nothing.
        for (i in 0 until popup.menu.size()) {
            val item = popup.menu.getItem(i)
            if (item.title.toString().equals(view.text.toString(), true)) {
                popup.menu.findItem(item.itemId).isChecked = true
                break
            }
        }

        //adding click listener
        popup.setOnMenuItemClickListener { clicked -> onSexMenuItemSelected(view, clicked) }

        popup.show()
    }

    /**
     * Both known items copy their title into the text view, flip the item's checked state and set
     * sexIndex; every branch returns false, so the click is reported as not consumed.
     */
    private fun onSexMenuItemSelected(textView: AppCompatTextView,item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.sort_male -> {
                textView.text = item.title
                item.isChecked = !item.isChecked
                sexIndex = 0
                false
            }
            R.id.sort_female -> {
                textView.text = item.title
                item.isChecked = !item.isChecked
                sexIndex = 1
                false
            }
            else -> false
        }
    }

    /**
     * Sets the inline error, focuses the field and repeats the message as a long toast;
     * validateAndSubmit then asks for the keyboard on this field.
     */
    private fun showFullNameError(v: InputFormBinding) {
        v.ocrFullName.error = (hostActivity.getString(R.string.true_ocr_empty_field))
        v.ocrFullName.requestFocus()
        Toast.makeText(
                hostActivity,
                hostActivity.getString(R.string.true_ocr_empty_field),
                Toast.LENGTH_LONG
        ).show()
    }

    /**
     * The birth-date view gets the error and toast but no focus, and no keyboard follows, because
     * its value comes from the date picker.
     */
    private fun showBirthDayError(v: InputFormBinding) {
        v.ocrBirthDay.error = (hostActivity.getString(R.string.true_ocr_empty_field))
        Toast.makeText(
                hostActivity,
                hostActivity.getString(R.string.true_ocr_empty_field),
                Toast.LENGTH_LONG
        ).show()
    }

    /**
     * Only the inline error is set here, with no toast and no focus, unlike the other checks.
     */
    private fun showSexError(v: InputFormBinding) {
        v.ocrSex.error = (hostActivity.getString(R.string.true_ocr_empty_field))
    }

    /**
     * Same steps as showFullNameError, for the address field, with focus requested before the
     * error is set.
     */
    private fun showIdAddressError(v: InputFormBinding) {
        v.ocrIDAddress.requestFocus()
        v.ocrIDAddress.error = (hostActivity.getString(R.string.true_ocr_empty_field))
        Toast.makeText(
                hostActivity,
                hostActivity.getString(R.string.true_ocr_empty_field),
                Toast.LENGTH_LONG
        ).show()
    }

    /**
     * Same steps as showIdNumberError's siblings: focus, inline error, then a long toast.
     */
    private fun showIdNumberError(v: InputFormBinding) {
        v.ocrIDNumber.requestFocus()
        v.ocrIDNumber.error = (hostActivity.getString(R.string.true_ocr_empty_field))
        Toast.makeText(
                hostActivity,
                hostActivity.getString(R.string.true_ocr_empty_field),
                Toast.LENGTH_LONG
        ).show()
    }

    /**
     * Like showBirthDayError: error and toast only, since this value also comes from the date
     * picker.
     */
    private fun showDayOfIssueError(v: InputFormBinding) {
        v.ocrDayOfIssue.error = (hostActivity.getString(R.string.true_ocr_empty_field))
        Toast.makeText(
                hostActivity,
                hostActivity.getString(R.string.true_ocr_empty_field),
                Toast.LENGTH_LONG
        ).show()
    }

    // Rewrites a dd/MM/yyyy date into the same zero-padded form
    private fun formatDateText(view: TextView, dsc: String) {
        var year: Int =  Calendar.getInstance().get(Calendar.YEAR)
        var month: Int = Calendar.getInstance().get(Calendar.MONTH)
        var day: Int = Calendar.getInstance().get(Calendar.DAY_OF_MONTH)

        // SimpleDateFormat is lenient by default, so "5/1/1990" is normalised to "05/01/1990" and
        // an out-of-range "32/01/1990" rolls over to "01/02/1990".
        val sdf = SimpleDateFormat("dd/MM/yyyy")
        val oldTime = Calendar.getInstance()
        // parse sits outside the try, so an unparseable string throws out of this method to
        // fillForm.
        val mDate = sdf.parse(dsc)
        oldTime.time = mDate
        try {
            if (oldTime.get(Calendar.YEAR) > 100) {
                year = oldTime.get(Calendar.YEAR)
                month = oldTime.get(Calendar.MONTH)
                day = oldTime.get(Calendar.DAY_OF_MONTH)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        // The text is rebuilt from the parsed date in oldTime, with day and one-based month
        // zero-padded to two digits.
        view.text = "${String.format("%02d", oldTime[Calendar.DAY_OF_MONTH])}/${String.format("%02d", oldTime[Calendar.MONTH] + 1)}/${oldTime[Calendar.YEAR]}"
    }

    private fun validateAndSubmit() {

        // Returns at once when tryClick(1000L) reports true, so this click submits nothing.
        if (tryClick(1000L)) return

        binding!!.let {
            // Fields are checked in screen order: full name, birth date, sex, address, ID number,
            // day of issue. The first blank one, where whitespace counts as blank, shows its error
            // and ends the submit.
            if (it.ocrFullName.text.toString().trim().isEmpty()) {
                // Called from a click on the UI thread, runOnUiThread runs the error display at
                // once, before the keyboard request below.
                hostActivity.runOnUiThread {
                    showFullNameError(it)
                }
                val lManager =
                        hostActivity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                lManager.showSoftInput(it.ocrFullName, InputMethodManager.SHOW_IMPLICIT)
                return
            }

            if (it.ocrBirthDay.text.toString().trim().isEmpty()) {
                hostActivity.runOnUiThread {
                    showBirthDayError(it)
                }
                return
            }

            if (it.ocrSex.text.toString().trim().isEmpty()) {
                hostActivity.runOnUiThread {
                    showSexError(it)
                }
                return
            }

            if (it.ocrIDAddress.text.toString().trim().isEmpty()) {
                hostActivity.runOnUiThread {
                    showIdAddressError(it)
                }
                val lManager =
                        hostActivity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                lManager.showSoftInput(it.ocrIDAddress, InputMethodManager.SHOW_IMPLICIT)
                return
            }

            if (it.ocrIDNumber.text.toString().trim().isEmpty()) {
                hostActivity.runOnUiThread {
                    showIdNumberError(it)
                }
                val lManager =
                        hostActivity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                lManager.showSoftInput(it.ocrIDNumber, InputMethodManager.SHOW_IMPLICIT)
                return
            }

            if (it.ocrDayOfIssue.text.toString().trim().isEmpty()) {
                hostActivity.runOnUiThread {
                    showDayOfIssueError(it)
                }
                return
            }

            // Only the form fields come from the screen. Origin, due date and the six origin and
            // address location fields are carried over from personLocal unchanged, a null
            // ocrSessionId becomes an empty string, and the two dates are passed untrimmed.
            val person = Person(
                                it.ocrIDNumber.text.toString().trim(),
                    SessionState.retryCount,
                    when (sexIndex) {
                        -1 -> {
                            // With no sex picked, the gender personLocal arrived with is kept as
                            // is.
                            personLocal.gender
                        }
                        0 -> {
                            "MALE"
                        }
                        else -> {
                            "FEMALE"
                        }
                    },
                it.ocrBirthDay.text.toString(),
                it.ocrFullName.text.toString().trim(),
                it.ocrIDAddress.text.toString().trim(),
                it.ocrDayOfIssue.text.toString(),
                it.ocrPlaceOfIssue.text.toString().trim(),
                    personLocal.origin,
                    personLocal.dueDate,

                    personLocal.idOriginWard,
                    personLocal.idOriginDistrict,
                    personLocal.idOriginProvince,

                    personLocal.idAddressProvince,
                    personLocal.idAddressDistrict,
                    personLocal.idAddressWard,

                    SessionState.ocrSessionId ?: "")

            // Stored before verification starts, so a recreated fragment takes onViewCreated's
            // else branch and shows these edited values.
            SessionState.person = (person)

            LoadingDialogUtil.showProgressDialog(hostActivity)
            VerificationFlow.steps.startVerification(object : ScanListener {
                override fun onCompletion(verificationResult: VerificationResult) {
                    // lastError is reset to Success before the result is handed to
                    // viewModel.finishEkyc.
                    SessionState.lastError = TrueError.Success
                    viewModel.finishEkyc(verificationResult)
                }

                override fun onError(error: TrueError) {
                    SessionState.lastError = error
                    // Codes above 400 end the flow with no result: 401 finishes, while 400 only
                    // shows the toast and leaves the form open for another submit. lastError holds
                    // the error in both cases.
                    if (error.code> 400) {
                        Toast.makeText(hostActivity, error.message, Toast.LENGTH_LONG).show()
                        viewModel.finishEkyc()

                    } else {
                    Toast.makeText(hostActivity, error.message, Toast.LENGTH_LONG).show()
                    }
                }
            }, person)
        }
    }

    /**
     * Can be called from any thread: binding is read on the caller's thread and fillForm is posted
     * to the UI thread.
     */
    fun displayPerson(person: Person) {
        binding!!.let {
            hostActivity.runOnUiThread {
                fillForm(it, person)
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Listeners and theme are applied before any data is shown, and fonts are applied to the
        // bound views right after.
        setupListeners()
        applyThemeAsync()

        binding!!.let{  ViewUtils.applyCustomFont(it.titleTop)
            ViewUtils.applyCustomFont(it.ocrIdTypeTitle)
            ViewUtils.applyCustomFont(it.ocrIdType)
            ViewUtils.applyCustomFont(it.ocrFullName)
            ViewUtils.applyCustomFont(it.ocrFullNameTitle)
            ViewUtils.applyCustomFont(it.ocrSexTitle)
            ViewUtils.applyCustomFont(it.ocrSex)
            ViewUtils.applyCustomFont(it.ocrBirthDay)
            ViewUtils.applyCustomFont(it.ocrBirthDayTitle)
            ViewUtils.applyCustomFont(it.ocrIDNumber)
            ViewUtils.applyCustomFont(it.ocrIDNumberTitle)
            ViewUtils.applyCustomFont(it.ocrIDAddressTitle)
            ViewUtils.applyCustomFont(it.ocrIDAddress)
            ViewUtils.applyCustomFont(it.ocrIdTypeTitle)
            ViewUtils.applyCustomFont(it.ocrDayOfIssue)
            ViewUtils.applyCustomFont(it.ocrDayOfIssueTitle)
            ViewUtils.applyCustomFont(it.ocrPlaceOfIssue)
            ViewUtils.applyCustomFont(it.ocrPlaceOfIssueTitle)
            ViewUtils.applyCustomFont(it.submitButton)
        }


        // Without a stored person, the form stays empty behind a progress dialog while the scan
        // request, given an OcrResultHandler built on this fragment, is made.
        if (SessionState.person == null) {
            LoadingDialogUtil.showProgressDialog(hostActivity)
            TrueIdClient.api.scanFrontId(OcrResultHandler(this))
        } else {
            // copy() gives personLocal its own object, unaffected when validateAndSubmit later
            // assigns a new Person to SessionState.person.
            personLocal = SessionState.person!!.copy()
            displayPerson(personLocal)
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun setupListeners() {
        binding!!.let {
            it.backButton.setOnClickListener { view -> onBackClick(view) }
            it.submitButton.setOnClickListener { view -> onContinueClick(view) }

            // Touches on the form container go to hideKeyboardOnTouch, which never consumes them.
            it.viewOCR.setOnTouchListener(
                    object : View.OnTouchListener {
                        override fun onTouch(view: View, event: MotionEvent?): Boolean {
                            return hideKeyboardOnTouch(view, event)
                        }
                    }
            )

            // setFilters replaces the field's whole filter array, so any filter declared on
            // ocrFullName in the layout is dropped; no other field gets the special-character
            // filter.
            it.ocrFullName.setFilters(arrayOf(specialCharFilter))

            // The sex row reacts on its container, while the date pickers open on taps on the date
            // text views themselves.
            it.ocrViewSex.setOnClickListener { view -> onSexClick(view) }
            it.ocrBirthDay.setOnClickListener { view -> onBirthDayClick(view) }
            it.ocrDayOfIssue.setOnClickListener { view -> onDayOfIssueClick(view) }

            // setupStepBar receives the step bar container and the "EDITOCR" string.
            setupStepBar(it.progressBarLayout, "EDITOCR")
        }
    }

    override fun applyThemeAsync() {
        binding!!.let {
            // When called on the UI thread, as from onViewCreated, runOnUiThread runs
            // applyThemeToViews at once rather than later.
            hostActivity.runOnUiThread {
                applyThemeToViews(it)
            }
        }
    }

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.trueid_fragment_ocr_info, container, false)
        // id of the view being looked up; named in the error when it is missing
        var id = R.id.btnBack
        // Labelled do-while(false). Each lookup first assigns id, then either binds the view or
        // breaks out with id still naming the missing one. E.g. without R.id.ocrSex in the layout,
        // the loop leaves at that lookup and the exception names ocrSex's resource.
        bind@ do {
            val btnBack = ViewBindings.findChildViewById<AppCompatImageButton>(view, id) ?: break@bind
            id = R.id.btnContinue
            val btnContinue = ViewBindings.findChildViewById<AppCompatButton>(view, id) ?: break@bind
            id = R.id.ocrBirthDay
            val ocrBirthDay = ViewBindings.findChildViewById<AppCompatTextView>(view, id) ?: break@bind
            id = R.id.ocrBirthDaySex
            val ocrBirthDaySex = ViewBindings.findChildViewById<LinearLayout>(view, id) ?: break@bind
            id = R.id.ocrBirthDayTitle
            val ocrBirthDayTitle = ViewBindings.findChildViewById<AppCompatTextView>(view, id) ?: break@bind
            id = R.id.ocrDayOfIssue
            val ocrDayOfIssue = ViewBindings.findChildViewById<AppCompatTextView>(view, id) ?: break@bind
            id = R.id.ocrDayOfIssueTitle
            val ocrDayOfIssueTitle = ViewBindings.findChildViewById<AppCompatTextView>(view, id) ?: break@bind
            id = R.id.ocrFullName
            val ocrFullName = ViewBindings.findChildViewById<AppCompatEditText>(view, id) ?: break@bind
            id = R.id.ocrFullNameTitle
            val ocrFullNameTitle = ViewBindings.findChildViewById<AppCompatTextView>(view, id) ?: break@bind
            id = R.id.ocrIDAddress
            val ocrIDAddress = ViewBindings.findChildViewById<AppCompatEditText>(view, id) ?: break@bind
            id = R.id.ocrIDAddressTitle
            val ocrIDAddressTitle = ViewBindings.findChildViewById<AppCompatTextView>(view, id) ?: break@bind
            id = R.id.ocrIDNumber
            val ocrIDNumber = ViewBindings.findChildViewById<AppCompatEditText>(view, id) ?: break@bind
            id = R.id.ocrIDNumberDate
            val ocrIDNumberDate = ViewBindings.findChildViewById<LinearLayout>(view, id) ?: break@bind
            id = R.id.ocrIDNumberTitle
            val ocrIDNumberTitle = ViewBindings.findChildViewById<AppCompatTextView>(view, id) ?: break@bind
            id = R.id.ocrIdType
            val ocrIdType = ViewBindings.findChildViewById<AppCompatTextView>(view, id) ?: break@bind
            id = R.id.ocrIdTypeTitle
            val ocrIdTypeTitle = ViewBindings.findChildViewById<AppCompatTextView>(view, id) ?: break@bind
            id = R.id.ocrPlaceOfIssue
            val ocrPlaceOfIssue = ViewBindings.findChildViewById<AppCompatTextView>(view, id) ?: break@bind
            id = R.id.ocrPlaceOfIssueTitle
            val ocrPlaceOfIssueTitle = ViewBindings.findChildViewById<AppCompatTextView>(view, id) ?: break@bind
            id = R.id.ocrSex
            val ocrSex = ViewBindings.findChildViewById<AppCompatTextView>(view, id) ?: break@bind
            id = R.id.ocrSexTitle
            val ocrSexTitle = ViewBindings.findChildViewById<AppCompatTextView>(view, id) ?: break@bind
            id = R.id.ocrViewBirthday
            val ocrViewBirthday = ViewBindings.findChildViewById<LinearLayout>(view, id) ?: break@bind
            id = R.id.ocrViewDayOfIssue
            val ocrViewDayOfIssue = ViewBindings.findChildViewById<LinearLayout>(view, id) ?: break@bind
            id = R.id.ocrViewFullName
            val ocrViewFullName = ViewBindings.findChildViewById<LinearLayout>(view, id) ?: break@bind
            id = R.id.ocrViewIDAddress
            val ocrViewIDAddress = ViewBindings.findChildViewById<LinearLayout>(view, id) ?: break@bind
            id = R.id.ocrViewIDNumber
            val ocrViewIDNumber = ViewBindings.findChildViewById<LinearLayout>(view, id) ?: break@bind
            id = R.id.ocrViewIDType
            val ocrViewIDType = ViewBindings.findChildViewById<LinearLayout>(view, id) ?: break@bind
            id = R.id.ocrViewPlaceOfIssue
            val ocrViewPlaceOfIssue = ViewBindings.findChildViewById<LinearLayout>(view, id) ?: break@bind
            id = R.id.ocrViewSex
            val ocrViewSex = ViewBindings.findChildViewById<LinearLayout>(view, id) ?: break@bind
            id = R.id.progressBarLayout
            val progressBarLayout = ViewBindings.findChildViewById<LinearLayout>(view, id) ?: break@bind
            id = R.id.titleTop
            val titleTop = ViewBindings.findChildViewById<AppCompatTextView>(view, id) ?: break@bind
            id = R.id.viewOCR
            val viewOCR = ViewBindings.findChildViewById<LinearLayout>(view, id) ?: break@bind

            // The layout's root must be a ConstraintLayout, or this cast throws
            // ClassCastException.
            val root = view as ConstraintLayout
            binding = InputFormBinding(root, btnBack, btnContinue, ocrBirthDay, ocrBirthDaySex, ocrBirthDayTitle,
                    ocrDayOfIssue, ocrDayOfIssueTitle, ocrFullName, ocrFullNameTitle, ocrIDAddress, ocrIDAddressTitle,
                    ocrIDNumber, ocrIDNumberDate, ocrIDNumberTitle, ocrIdType, ocrIdTypeTitle, ocrPlaceOfIssue,
                    ocrPlaceOfIssueTitle, ocrSex, ocrSexTitle, ocrViewBirthday, ocrViewDayOfIssue, ocrViewFullName,
                    ocrViewIDAddress, ocrViewIDNumber, ocrViewIDType, ocrViewPlaceOfIssue, ocrViewSex,
                    progressBarLayout, titleTop, viewOCR)
            // Returning inside the loop skips the throw below; only a break reaches it.
            return binding!!.root
        } while (false)
        // getResourceName turns the failing ID into its full resource name for the message.
        val resourceName = view.resources.getResourceName(id)
        throw NullPointerException("Missing required view with ID: " + resourceName)
    }
}
