/*
 * Steps through an ordered verification flow and delivers its final result. screenList holds the
 * step names in order and currentScreen the active one. goToNextScreen moves to the next step and
 * publishes its name through screenLiveData. When the list runs out, or on abort or a counted
 * security error, finishEkyc hands the result to whichever TrueID listener is set up and then
 * posts "FINISH". Once isCallbackSent is true, later finishEkyc calls skip the listener but still
 * post "FINISH".
 */
package vng.com.vn.trueid

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import vng.com.vn.trueid.models.SecurityEx
import vng.com.vn.trueid.models.TrueError
import vng.com.vn.trueid.models.VerificationResult
import vng.com.vn.trueid.utils.Helpers

class EkycViewModel : ViewModel() {

    /**
     * Carries the name of the screen to show, with "FINISH" marking the end; postValue lets any
     * thread set it.
     */
    val screenLiveData = MutableLiveData<String>()

    val progressLiveData = MutableLiveData<Int>()

    /**
     * Starts empty, so indexOf gives -1 and the first advance picks screenList[0].
     */
    var currentScreen = ""

    var screenList = ArrayList<String>()

    companion object {
        var screenCounter = 0
    }

    var isCallbackSent = false

    /**
     * Set next screen
     */
    fun goToNextScreen() {
        // Example: with [FRONT, BACK, SCANQR, SCANNFC] and BACK current, index 1 gives nextStep 2
        // (SCANQR). That step is skipped, then SCANNFC is skipped, and nextStep 4 equals the size,
        // so the flow finishes.
        val index = screenList.indexOf(currentScreen)
        val nextStep = index + 1
        Helpers.logError("nextStep arrayScreen.size : $screenList.size index:$index  nextStep:$nextStep currScreen:$currentScreen")

        if (nextStep == screenList.size) {
            // scan done
            Helpers.logError("nextStep == arrayScreen.size stopEkyc")
            finishEkyc(null)
        } else {
            // next scan step

            currentScreen = screenList[nextStep]
            // When the list also has FRONT, SCANQR and SCANNFC are skipped unless retryCount is
            // exactly 5. The recursive call returns before posting, so only the last screen
            // reached is published.
            if (SessionState.retryCount != 5) {
                if (screenList.contains("FRONT")) {
                    if (currentScreen == "SCANQR") {
                        goToNextScreen()
                        return
                    }
                    if (currentScreen == "SCANNFC") {
                        goToNextScreen()
                        return
                    }
                }
            }
            screenLiveData.postValue(currentScreen)
        }
        // This runs after finishEkyc on the final step, so finishEkyc still sees lastError when it
        // builds the result.
        SessionState.lastError = null

    }


    fun abort() {
        // The reset runs first, so the result finishEkyc builds comes from the cleared state.
        SessionState.reset()
        finishEkyc(null)
    }


    // Notify state for security error
    fun onSecurityError(error: SecurityEx) {
        Helpers.logDebug("stateScreen " + screenLiveData.value);
        // Errors are ignored once "FINISH" is the observed value or security is disabled.
        // Simulator-lock errors count only when TrueID locks simulators.
        if (screenLiveData.value == "FINISH" || TrueID.isDisableSecurity()) return
        if (error == SecurityEx.LOCK_SIMULATOR) {
            if (!TrueID.isLockSimulator()) return
        }
        SessionState.lastError = TrueError(error.code, error.toString())
        finishEkyc(null)
    }

    // Close screen and return user result
    fun finishEkyc(result: VerificationResult? = null) {
        synchronized(isCallbackSent) {
            result?.let { SessionState.verificationResult = it }
            if (!isCallbackSent) {
                Helpers.logError("Call  onCompletion stopEkyc isSendCallback ")
                if (TrueID.isInitListener()) {
                    val trueIDListenter = TrueID.listener
                    if (trueIDListenter != null) {
                        trueIDListenter.completion(
                            SessionState.verificationResult ?: SessionState.buildResult()
                        )
                    }
                } else {
                    if (TrueID.isInitNFCListener()) {
                        val trueNFCListener = TrueID.nfcListener
                        if (trueNFCListener != null) {
                            trueNFCListener.completion(SessionState.buildNfcResult())
                        }
                    }
                }

                isCallbackSent = true
            }
        }
        screenLiveData.postValue("FINISH")

    }


}
